/*
 * Serializable request data sent by an app: platform and app version must be non-empty under bean
 * validation, while the current config version and the device filter fields may be absent.
 */
package de.is2.signcentral.service.appconfig.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

@Data
public class JSONAppConfigInput implements Serializable {
    
    private static final long serialVersionUID = 1L;

    @NotEmpty
    @DocumentedType("App Platform android/ios")
    private String platform;
    
    @NotEmpty
    @DocumentedType("Version der App. Durch diese Angabe ermittelt der Service welche Schnittstellen (zu Insign) die App supported")
    private String appVersion;
    
    @DocumentedType("Version der aktuell in der App vorliegenden Config, leer falls der Client noch keine Konfig hat.")
    private String configVersion;
    
    @DocumentedType("IMEI des Endgerätes für eventuelle Filter. Optional.")
    private String userIMEI;
    
    @DocumentedType("Telefonnummer des Endgerätes für eventuelle Filter. Optional.")
    private String userPhoneNumber;
    
    @DocumentedType("Frei eingebbare ID für eventuelle Filter. Optional.")
    private String userRealm;
    
    /**
     * Also has no constraint, so validation accepts a request that omits it.
     */
    @DocumentedType("Betriebsystem Version")
    private String osVersion;
}
