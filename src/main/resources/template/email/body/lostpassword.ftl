<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>für Ihren Zugang wurde ein neues Passwort erstellt:</p>
<p style="font-size:18px;font-family:monospace"><b>${($Password!"")?html}</b></p>
<#if ($PasswordChangeLink!"")?has_content><p>Bitte ändern Sie es nach der Anmeldung:</p>
<@l.link href=$PasswordChangeLink text="Passwort ändern"/></#if>
</@l.mail>
