<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>Ihr Berater hat den Vorgang „${($SessionName!"")?html}“ zurückgeholt. Der Link aus unserer früheren E-Mail ist nicht mehr gültig; Sie müssen nichts weiter tun.</p>
</@l.mail>
