/*
 * Serializable holder for a versioned list of config records; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package de.is2.signcentral.service.appconfig.rest.json;

import de.is2.signcentral.service.DocumentedType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

@Data
public class JSONAppConfig implements Serializable{
    private static final long serialVersionUID = 1L;

    @NotEmpty
    @DocumentedType("Version dieser Config")
    private String configVersion;
    
    /**
     * Starts as an empty list, so a new instance never yields null here until a setter replaces
     * it.
     */
    @DocumentedType("Liste der Config Records")
    private List<JSONAppConfigRecord> records = new ArrayList<>();
    
}
