<#import "/email/common/layout.ftl" as l>
<@l.mail>
<@l.password what="für Ihre Dokumente zum Vorgang „${($SessionName!\"\")?html}“"/>
</@l.mail>
