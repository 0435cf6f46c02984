/*
 * Carries a request to send an Mtan by SMS for a given document and signature. All three
 * constraints sit in the default group, so one validation call checks them together.
 */
package de.is2.sign.service.rest.json;

import de.is2.sign.service.rest.validation.SMSList;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 *
 *  Versenden einer Mtan
 * <p/>
 *
 */
@Data
public class JSONSendMtan implements Serializable {

    private static final long serialVersionUID = 1L;

    @SMSList(message = "sms.list.error.msg")
    @DocumentedType("SMS-Telefonnummer des Empfängers der MTAN")
    private String recipientsms;

    @NotEmpty
    @DocumentedType("Dokument-ID")
    private String docid;
    
    @NotEmpty
    @DocumentedType("Signatur-ID")
    private String signatureid;

}
