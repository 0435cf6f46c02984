/*
 * Request body for checking whether a session user is paired. Both strings are @NotEmpty, so Bean
 * Validation rejects null or an empty string for either field.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Für den Input beim Check, ob Session User gepaired ist.
 */
@Data
@NoArgsConstructor
public class JSONCheckTokenInput implements Serializable {

  private static final long serialVersionUID = 1L;
  
    @NotEmpty
    @DocumentedType("Pairing Token welches das Gerät beim Pairing erhalten hat.")
    private String pairingToken;
    
    @NotEmpty
    @DocumentedType("UserID welches das Gerät beim Pairing erhalten hat.")
    private String userID;
}
