<#import "/email/common/layout.ftl" as l>
<@l.mail>
<p>für den Vorgang „${($SessionName!"")?html}“ ist eine qualifizierte elektronische Signatur nötig. Bitte starten Sie sie über diesen Link:</p>
<@l.link href=($QESStartLink!"") text="Signatur starten"/>
</@l.mail>
