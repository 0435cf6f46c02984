/*
 * Enumerates the placeholder names that mail text templates may use, each wrapped as ${...}, for
 * example ${$Date}. The leading $ is part of each Java identifier, so a constant's name() already
 * includes it and the placeholder reads ${$Name}. The German DocumentedType texts describe what
 * each placeholder stands for: names, subject and salutation texts, links, date values, and yes/no
 * switches that decide what a mail contains.
 */
package de.is2.sign.service.rest.json;

@DocumentedType(value = "Variablen die in den Mailtexten verwendet werden können. Diese sind zu kapseln in ${}, z.B. ${$Date}")
public enum TemplateVar {
    @DocumentedType(value = "Transaktionsnummer") $TAN,
    @DocumentedType(value = "PairingCode") $PairingCode,
    @DocumentedType(value = "Passwort") $Password,
    @DocumentedType(value = "Voller Name des Kunden") $KundeName,
    @DocumentedType(value = "E-Mail Adressen der Kunden") $KundenEmails,
    @DocumentedType(value = "Voller Name des Beraters") $BeraterName,
    @DocumentedType(value = "Benutzerkennung des Beraters") $BeraterID,
    @DocumentedType(value = "E-Mail Adresse des Beraters") $BeraterEMail,
    @DocumentedType(value = "Vorgangsbezeichnung") $SessionName,
    @DocumentedType(value = "Basisverzeichnis der Anwendung") $RootUrl,
    @DocumentedType(value = "Link für Download der Dokumente") $DownloadLink,
    @DocumentedType(value = "Link für SignApp") $SignAppLink,
    @DocumentedType(value = "Link für Zugriff durch extern") $ExternAccessLink,
    /**
     * The example in the annotation is day.month.year, so 1 January 2016 appears as 01.01.2016,
     * and it points to dateFormat for the pattern itself.
     */
    @DocumentedType(value = "Datum \"01.01.2016\" -> dateFormat") $Date,
    @DocumentedType(value = "Datum mit Zeit \"01.01.2016, 13:45\" -> dateTimeFormat") $DateTime,
    @DocumentedType(value = "Betreff, überschreibbar aus Benutzereingabe") $TextSubject,
    @DocumentedType(value = "Anrede, überschreibbar aus Benutzereingabe") $TextSalutation,
    @DocumentedType(value = "Anrede für Berater") $TextSalutationBerater,
    @DocumentedType(value = "Persönliche Anmerkung, Default: Nicht vorhanden")  $TextNote,
    @DocumentedType(value = "Impressum (Footer, für Rechtliches)") $Imprint,
    /**
     * From here on, several constants are described as questions or switches (has, required, as
     * link, include nothing) rather than as text to insert.
     */
    @DocumentedType(value = "Hat der Berater eine Mailadresse") $BeraterHasEMail,
    @DocumentedType(value = "Anhang mit PW verschlüsseln und als Zip versenden") $ZipAttachments,
    @DocumentedType(value = " Bestaetigungslink für Aushändigung") $Bestaetigungslink,
    @DocumentedType(value = "Bestaetigungslink für Aushändigung aktivieren") $BestaetigungAsLink,
    /**
     * Its description makes the choice between confirming receipt by link or by download depend on
     * whether $Bestaetigungslink is set.
     */
    @DocumentedType(value = "Empfangsbestätigung erforderlich (durch linkoder download, je nachdem ob $Bestaetigungslink gesetzt ist)") $BestaetigungRequired,
    @DocumentedType(value = "Soll das Template den Link enthalten (vs.MailAttachment)") $DownloadAsLink,
    @DocumentedType(value = "Sonderfall ExternAbschluss (weder Attachment noch DL-Link)") $IncludeNothing,
    @DocumentedType(value = "Link zum Start des QES Prozesses") $QESStartLink,
    @DocumentedType(value = "Login für Online-Beratung nötig?") $ExternLoginRequired,
    @DocumentedType(value = "Wurde das Passwort mündlich mitgeteilt?") $PasswortMuendlich,
    /**
     * These four constants carry no DocumentedType text, unlike the others.
     */
    $Locale,
    $MessageSource,
    $MailHeaderImage,
    $TemplateID,
    @DocumentedType(value = "Sollen die Dokumente beim Beenden des externen Modus an den Berater gesendet werden?") $WithDocuments,
    @DocumentedType(value = "Link zur Passwortänderung") $PasswordChangeLink,
    @DocumentedType(value = "Benutzerdefinierte Styles und Skripten") $UserStyles
    ;
}
