<#import "/email/common/layout.ftl" as l>
<@l.mail berater=true>
<p>bitte öffnen Sie diesen Link auf Ihrem Smartphone, um Fotos<#if ($SessionName!"")?has_content> zum Vorgang „${$SessionName?html}“</#if> aufzunehmen:</p>
<@l.link href=($SignAppLink!"") text="Fotos aufnehmen"/>
<#if ($PairingCode!"")?has_content><p>Code: <b>${$PairingCode}</b></p></#if>
</@l.mail>
