<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>bitte öffnen Sie diesen Link auf Ihrem Smartphone oder Tablet, um die Dokumente<#if ($SessionName!"")?has_content> zum Vorgang „${$SessionName?html}“</#if> mit der SignApp zu unterschreiben:</p>
<@l.link href=($SignAppLink!"") text="SignApp öffnen"/>
<#if ($PairingCode!"")?has_content><p>Ihr Code: <b>${$PairingCode}</b></p></#if>
</@l.mail>
