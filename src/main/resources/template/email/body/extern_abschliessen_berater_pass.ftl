<#import "/email/common/layout.ftl" as l>
<@l.mail berater=true>
<@l.password what="für die Dokumente zum Vorgang „${($SessionName!\"\")?html}“"/>
</@l.mail>
