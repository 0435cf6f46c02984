/*
 * Lombok builds a serializable bean of four fields: @Data adds accessors, equals, hashCode and
 * toString, and @AllArgsConstructor adds a constructor taking all fields in declaration order.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class JSONSignaturePositionStatus implements Serializable{

    private static final long serialVersionUID = 1L;
    
    @DocumentedType(value = "Feld ID des Signaturfeldes", since = "3.5.12")
    private String fieldID;
    
    @NotNull
    @DocumentedType(value = "Positionsindex des Unterschiftsfeldes")
    private Integer positionIndex;
    
    @DocumentedType(value = "Signatur Quickinfo")
    private String quickInfo;
    
    @DocumentedType(value = "zugeordnete Rolle aus quickInfo")
    private String quickInfoParsedRole;
    
}
