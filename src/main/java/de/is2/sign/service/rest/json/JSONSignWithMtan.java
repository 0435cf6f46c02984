/*
 * Request body that submits an mTAN for one signature on one document. Lombok generates the
 * accessors, equality and toString, and bean validation rejects a null or empty value in any of
 * the three fields.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class JSONSignWithMtan implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only this field has a custom user-facing message; the two ID fields fall back to the
     * validator's default message.
     */
    @DocumentedType("MTAN")
    @NotEmpty(message = "Die MTAN konnte nicht gefunden werden. Bitte überprüfen Sie Ihre Eingabe.")
    private String mtan;

    @DocumentedType("Signatur-ID")
    @NotEmpty()
    private String signatureid;

    @DocumentedType("Dokument-ID")
    @NotEmpty
    private String docid;



}
