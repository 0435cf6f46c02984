<#import "/email/common/layout.ftl" as l>
<@l.mail berater=true>
<p><#if ($KundeName!"")?has_content>${$KundeName?html}<#else>Ihr Kunde</#if> hat die Unterschrift im Vorgang „${($SessionName!"")?html}“ am ${$DateTime!} abgebrochen. Der Vorgang liegt wieder bei Ihnen.</p>
<#if ($RootUrl!"")?has_content><p><a href="${$RootUrl}">${$RootUrl}</a></p></#if>
</@l.mail>
