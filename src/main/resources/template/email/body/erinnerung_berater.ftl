<#import "/email/common/layout.ftl" as l>
<@l.mail berater=true>
<p>der Vorgang „${($SessionName!"")?html}“<#if ($KundeName!"")?has_content> für ${$KundeName?html}</#if> ist noch offen (zuletzt bearbeitet am ${$DateTime!}).</p>
<#if ($RootUrl!"")?has_content><p>Bitte schließen Sie ihn ab: <a href="${$RootUrl}">${$RootUrl}</a></p></#if>
</@l.mail>
