/*
 * Carries a request to send documents by mail or SMS, along with mail text parts, delivery flags,
 * QES data and client info. Constraints are split into the Mail and SMS groups declared at the
 * end, so a validator checks only the channel it is asked for and ignores the other channel's
 * fields.
 */
package de.is2.sign.service.rest.json;

import de.is2.sign.service.rest.validation.EmailList;
import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

@Data
public class JSONSendDocuments implements Serializable {

    private static final long serialVersionUID = 1L;

    /************* SMS-Daten *************/
    @NotNull(message = "not.empty.send.fertig.msg", groups = {SMS.class})
    @DocumentedType("Dokumente beim Abschluss der Session")
    private Boolean sendFertig;

    @NotNull(message = "not.empty.send.mustberead.msg", groups = {SMS.class})
    @DocumentedType("Nur Pflicht-Dokumente versenden")
    private Boolean sendMustberead;

    /************* Mail-Daten *************/
    @NotEmpty(message = "email.list.not.empty.msg", groups = {Mail.class})
    @EmailList(message = "email.list.customer.not.empty.msg", groups = {Mail.class})
    @DocumentedType("Emailadresse des Empfängers")
    private String recipient;

    @EmailList(message = "email.list.error.cc.msg", groups = {Mail.class})
    @DocumentedType("Emailadresse der CC Empfängers")
    private String recipientcc;

    @EmailList(message = "email.list.error.bcc.msg", groups = {Mail.class})
    @DocumentedType("Emailadresse der BCC Empfängers")
    private String recipientbcc;

    @SMSList(message = "sms.list.error.msg", groups = {SMS.class})
    @NotEmpty(message = "error.sms.recipient.empty", groups = {SMS.class})
    @DocumentedType("SMS-Telefonnummer des Empfängers")
    private String recipientsms;

    @Email(message = "email.list.error.msg", groups = {Mail.class})
    @DocumentedType("Absender der Email")
    private String sender;

    @DocumentedType("Betreff der Email")
    private String subject;
    
    @DocumentedType("Inhalt der Email")
    @Deprecated
    private String text;

    @DocumentedType("Anrede der Email")
    private String salutation;
    
    @DocumentedType("Persönliche Anmerkung in der Email")
    private String note;
    
    /**
     * Primitive flags default to false when a request leaves them out.
     */
    @DocumentedType("Wurde auch auf Papier ausgehändigt")
    private boolean papier;
    
    @DocumentedType("Wurde auch als Datei ausgehändigt")
    private boolean datei;

    @DocumentedType("Dokument und Kennwort als SMS")
    private boolean smsonly;
    
    @DocumentedType("QES Email Typ")
    private String qesMailType;
    
    @DocumentedType("QES Start Link")
    private String qesStartLink;
    
    private JSONClientInfo clientInfo;
    
    @DocumentedType("Vorgangsname")
    private String vorgangName;
    
    @DocumentedType("Kundenname")
    private String customerName;
    

    /**
     * Marker interfaces that serve as validation group identifiers; JSONSendApplos also refers to
     * them.
     */
    public interface Mail {
    }

    public interface SMS {
    }
}
