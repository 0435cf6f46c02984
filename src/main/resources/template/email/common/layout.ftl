<#-- Gemeinsamer Rahmen der Mails: Kopfbild, Anrede, Anmerkung, Gruß und Impressum. -->
<#function shown v><#return v?has_content && v != "$hidden"></#function>

<#macro mail berater=false>
<div style="font-family:Arial,Helvetica,sans-serif;font-size:14px;line-height:1.4;color:#222222;max-width:800px">
<#if ($MailHeaderImage!"")?has_content><img src="${$MailHeaderImage}" alt="" style="display:block;max-width:100%;border:0"></#if>
<#assign salutation = berater?then($TextSalutationBerater!"", $TextSalutation!"")>
<#if shown(salutation)><p>${salutation?html}</p></#if>
<#nested>
<#if !berater && shown($TextNote!"")><p style="white-space:pre-wrap">${$TextNote?html}</p></#if>
<p>Mit freundlichen Grüßen<br>
<#if !berater && ($BeraterName!"")?has_content>${$BeraterName?html}<#if ($BeraterHasEMail!false) && ($BeraterEMail!"")?has_content><br><a href="mailto:${$BeraterEMail}">${$BeraterEMail?html}</a></#if><#else>Ihr inSign-System</#if></p>
<#if ($Imprint!"")?has_content><p style="font-size:11px;color:#777777">${$Imprint}</p></#if>
</div>
</#macro>

<#macro link href text>
<#if href?has_content><p><a href="${href}" style="display:inline-block;padding:8px 16px;background:#0a5ca8;color:#ffffff;text-decoration:none;border-radius:3px">${text}</a><br>
<span style="font-size:12px;color:#555555">Falls der Knopf nicht funktioniert: ${href}</span></p></#if>
</#macro>

<#-- Die Dokumente: als Link, als Anhang oder gar nicht ($IncludeNothing). -->
<#macro docs>
<#if $IncludeNothing!false>
<#elseif ($DownloadAsLink!false) && ($DownloadLink!"")?has_content>
<p>Die Dokumente können Sie über diesen Link herunterladen:</p>
<@link href=$DownloadLink text="Dokumente herunterladen"/>
<#else>
<p>Die Dokumente finden Sie im Anhang dieser E-Mail<#if $ZipAttachments!false> als ZIP-Datei</#if>.</p>
</#if>
<#if !($IncludeNothing!false) && ($Password!"")?has_content && (($ZipAttachments!false) || ($DownloadAsLink!false))>
<p><#if $PasswortMuendlich!false>Das Passwort zum Öffnen teilt Ihnen Ihr Berater persönlich mit.<#else>Das Passwort zum Öffnen erhalten Sie in einer separaten Nachricht.</#if></p>
</#if>
</#macro>

<#-- Empfangsbestätigung bei Pflichtunterlagen -->
<#macro bestaetigung>
<#if $BestaetigungRequired!false>
<#if ($BestaetigungAsLink!false) && ($Bestaetigungslink!"")?has_content>
<p>Bitte bestätigen Sie uns den Empfang über diesen Link:</p>
<@link href=$Bestaetigungslink text="Empfang bestätigen"/>
<#else>
<p>Mit dem Herunterladen der Dokumente bestätigen Sie den Empfang.</p>
</#if>
</#if>
</#macro>

<#-- Passwort-Mail -->
<#macro password what>
<p>das Passwort ${what} lautet:</p>
<p style="font-size:18px;font-family:monospace"><b>${($Password!"")?html}</b></p>
<p>Bitte geben Sie es nicht weiter.</p>
</#macro>
