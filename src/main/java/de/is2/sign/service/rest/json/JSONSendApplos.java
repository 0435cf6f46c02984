/*
 * Carries a request to pair a smartphone client through the Applos app, with optional mail and SMS
 * recipients and the function being paired. Only clienttype is checked in the default validation
 * group. The recipient and sender constraints reuse the Mail and SMS groups of JSONSendDocuments,
 * so they run only when validation asks for those groups. Lombok's @Data supplies accessors,
 * equals, hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import de.is2.sign.service.rest.validation.EmailList;
import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Versenden eines Dokuments bzw. einer Aufgabe für ein Smartphone mit der
 * Applosapp
 * <p/>
 *
 */
@Data
public class JSONSendApplos implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * The two lowercase function names; the function field itself has no constraint, so validation
     * accepts any string there.
     */
    public static final String sign = "sign";
    public static final String foto = "foto";

    /************* Mail-Daten *************/
    @EmailList(message = "email.list.error.msg", groups = {JSONSendDocuments.Mail.class})
    @DocumentedType("E-Mail-Adresse der Empfänger")
    private String recipient;

    @EmailList(message = "email.list.error.cc.msg", groups = {JSONSendDocuments.Mail.class})
    @DocumentedType("E-Mail-Adresse der CC-Empfänger")
    private String recipientcc;

    @EmailList(message = "email.list.error.bcc.msg", groups = {JSONSendDocuments.Mail.class})
    @DocumentedType("E-Mail-Adresse der BCC-Empfänger")
    private String recipientbcc;
    
    @SMSList(message = "sms.list.error.msg", groups = {JSONSendDocuments.SMS.class})
    @DocumentedType("SMS-Telefonnummer der Empfänger")
    private String recipientsms;

    @Email(message = "email.list.error.msg", groups = {JSONSendDocuments.Mail.class})
    @DocumentedType("Absender der E-Mail")
    private String sender;
    
    
    @DocumentedType("Pairing Code")
    private String pairingCode;
    
    @NotEmpty
    @DocumentedType("Typ des Clients: smartphone oder smartphonekunde")
    private String clienttype;
    
    @DocumentedType("Funktion für die gepaired wird. Sign oder Foto")
    private String function;
    
}
