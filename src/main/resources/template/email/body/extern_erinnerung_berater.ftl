<#import "/email/common/layout.ftl" as l>
<@l.mail berater=true>
<p>der Vorgang „${($SessionName!"")?html}“<#if ($KundeName!"")?has_content> von ${$KundeName?html}</#if> wurde noch nicht abgeschlossen (Stand ${$DateTime!}).</p>
<#if ($RootUrl!"")?has_content><p>Sie finden ihn in Ihrer Vorgangsliste: <a href="${$RootUrl}">${$RootUrl}</a></p></#if>
</@l.mail>
