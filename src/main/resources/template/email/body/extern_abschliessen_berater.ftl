<#import "/email/common/layout.ftl" as l>
<@l.mail berater=true>
<p><#if ($KundeName!"")?has_content>${$KundeName?html}<#else>Ihr Kunde</#if> hat den Vorgang „${($SessionName!"")?html}“ am ${$DateTime!} abgeschlossen.</p>
<#if $WithDocuments!false><@l.docs/><#elseif ($RootUrl!"")?has_content><p>Sie finden den Vorgang in Ihrer Vorgangsliste: <a href="${$RootUrl}">${$RootUrl}</a></p></#if>
</@l.mail>
