<#import "/email/common/layout.ftl" as l>
<@l.mail berater=true>
<p>bitte öffnen Sie diesen Link auf Ihrem Smartphone oder Tablet, um es mit dem Vorgang<#if ($SessionName!"")?has_content> „${$SessionName?html}“</#if> zu verbinden und dort unterschreiben zu lassen:</p>
<@l.link href=($SignAppLink!"") text="SignApp öffnen"/>
<#if ($PairingCode!"")?has_content><p>Code: <b>${$PairingCode}</b></p></#if>
</@l.mail>
