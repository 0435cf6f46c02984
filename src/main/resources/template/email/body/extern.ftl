<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>bitte prüfen und unterschreiben Sie die Dokumente zum Vorgang „${($SessionName!"")?html}“ online.</p>
<@l.link href=($ExternAccessLink!"") text="Dokumente öffnen"/>
<#if $ExternLoginRequired!false>
<p><#if $PasswortMuendlich!false>Das Passwort für die Anmeldung teilt Ihnen Ihr Berater persönlich mit.<#else>Das Passwort für die Anmeldung erhalten Sie in einer separaten Nachricht.</#if></p>
</#if>
<p>Der Link ist nur für Sie bestimmt.</p>
</@l.mail>
