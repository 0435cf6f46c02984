<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>vielen Dank, Sie haben den Vorgang „${($SessionName!"")?html}“ am ${$DateTime!} abgeschlossen.</p>
<@l.docs/>
</@l.mail>
