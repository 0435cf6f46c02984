<#import "/email/common/layout.ftl" as l>
<@l.mail>
<@l.password what="für den Vorgang „${($SessionName!\"\")?html}“"/>
<p>Den Link zu den Dokumenten haben Sie in einer separaten E-Mail erhalten.</p>
</@l.mail>
