<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>anbei erhalten Sie die Pflichtunterlagen zum Vorgang „${($SessionName!"")?html}“. Bitte lesen Sie diese sorgfältig.</p>
<@l.docs/>
<@l.bestaetigung/>
</@l.mail>
