<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>vielen Dank für Ihre Unterschrift. Anbei erhalten Sie die unterschriebenen Dokumente zum Vorgang „${($SessionName!"")?html}“ vom ${$Date!}.</p>
<@l.docs/>
<@l.bestaetigung/>
</@l.mail>
