<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>anbei erhalten Sie die Dokumente zum Vorgang „${($SessionName!"")?html}“ vom ${$Date!}.</p>
<p>Die Dokumente finden Sie im Anhang dieser E-Mail.</p>
</@l.mail>
