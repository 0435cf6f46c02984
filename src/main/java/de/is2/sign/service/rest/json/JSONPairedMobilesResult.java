/*
 * Result listing the paired mobile devices, alongside the inherited JSONBasicResult fields.
 */
package de.is2.sign.service.rest.json;

import java.util.ArrayList;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONPairedMobilesResult extends JSONBasicResult{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts as an empty ArrayList, so no devices gives an empty list rather than null.
	 */
	@DocumentedType("Liste der Geräte")
	@NotNull
    private Collection<JSONPairedMobileResult> mobiles = new ArrayList<>(); 
}
