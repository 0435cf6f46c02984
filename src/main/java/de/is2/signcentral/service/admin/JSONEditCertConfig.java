package de.is2.signcentral.service.admin;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Das Zertifikat, dessen Einträge verändert werden sollen
 */
@Data
public class JSONEditCertConfig implements Serializable {

    /**
     * Lombok generates accessors, equals and hashCode; changing fields changes the serialized
     * form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Die ID des zu bearbeitenden Eintrags
     */
    @DocumentedType("Die ID des zu bearbeitenden Eintrags")
    private String id;
    
    /**
     * Die zu bearbeitenden Zertifikat-Einträge
     */
    @DocumentedType("Die zu bearbeitenden Zertifikat-Einträge")
    private List<JSONEditCertConfigElement> elements;
    
    /**
     * Neue Zertifikate
     */
    @DocumentedType("Neue Zertifikate")
    private List<byte[]> newCert;
}
