<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>anbei erhalten Sie Ihre Unterlagen zum Vorgang „${($SessionName!"")?html}“.</p>
<@l.docs/>
<@l.bestaetigung/>
</@l.mail>
