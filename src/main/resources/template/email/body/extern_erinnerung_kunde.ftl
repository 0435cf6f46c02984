<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>wir möchten Sie daran erinnern, dass die Dokumente zum Vorgang „${($SessionName!"")?html}“ noch auf Ihre Unterschrift warten.</p>
<@l.link href=($ExternAccessLink!"") text="Dokumente öffnen"/>
</@l.mail>
