/*
 * Serializable holder for one app configuration record; Lombok's Data generates getters, setters,
 * equals, hashCode and toString, and DocumentedType carries each field's German description. Every
 * field is an object type, so any of them, displayOrder included, may be null.
 */
package de.is2.signcentral.service.appconfig.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;

import lombok.Data;

/**
 * Ein Eintrag der App-Config: ein inSign-Server, den die App in bestimmten Versionen nutzen darf.
 */
@Data
public class JSONAppConfigRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    @DocumentedType("ID des Eintrags")
    private String id;

    @DocumentedType("Anzeigename des Servers")
    private String displayName;

    @DocumentedType("Reihenfolge der Anzeige")
    private Integer displayOrder;

    @DocumentedType("URL des inSign-Servers")
    private String serverURL;

    @DocumentedType("Kleinste App-Version, die diesen Eintrag nutzt")
    private String appMinVersion;

    @DocumentedType("Größte App-Version, die diesen Eintrag nutzt")
    private String appMaxVersion;

    @DocumentedType("Schnittstellenversion des Servers")
    private String interfaceVersion;

    @DocumentedType("Prefix der Pairing-Codes dieses Servers")
    private String prefix;

    @DocumentedType("Herkunft des Eintrags")
    private String source;
}
