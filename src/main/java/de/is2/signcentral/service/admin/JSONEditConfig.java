package de.is2.signcentral.service.admin;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Diese Klasse beinhaltet die geänderten Config-Einträge, neu hinzugefügte Config-Einträge
 * und die zu ändernden Zertifikate.
 */
@Data
public class JSONEditConfig implements Serializable {

    /**
     * Either list may be null when nothing of that kind was sent.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Die zu bearbeitenden Config-Einträge
     */
    @DocumentedType("Die zu bearbeitenden Config-Einträge")
    private List<JSONEditConfigElement> elements;
    
    /**
     * Die zu ändernden Zertifikate
     */
    @DocumentedType("Die zuändernden Zertifikate")
    private List<JSONEditCertConfig> cert;
}
