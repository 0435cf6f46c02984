/*
 * Serializable response data telling the app what message to show, whether it may keep running,
 * whether an update exists, and possibly a newer config.
 */
package de.is2.signcentral.service.appconfig.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;

import lombok.Data;

@Data
public class JSONAppConfigResult implements Serializable{

    private static final long serialVersionUID = 1L;
    
    @DocumentedType("Meldung die dem User angezeigt werden muss")
    private String message;
    
    /**
     * Being a primitive boolean, it is false unless set, which means an app must lock itself.
     */
    @DocumentedType("Darf die App in dieser Version weiter benutzt werden? im Fall false muss die App gesperrt werden.")
    private boolean appStillUseable;
    
    @DocumentedType("Ist einer neuere Version der App verfügbar?")
    private boolean newAppVersionAvailable;
    
    @DocumentedType("User-Realm")
    private String userrealm;
    
    @DocumentedType("Config. Leer falls die übermittelte Konfig bereits aktuell ist.")
    private JSONAppConfig config;

}
