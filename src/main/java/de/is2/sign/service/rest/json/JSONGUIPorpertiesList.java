/*
 * Response with a list of GUI property results next to the inherited error code and message;
 * equality includes the inherited fields.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Liste der GUI-Eigenschaften, die pro Session gesetzt werden können.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Liste der GUI-Eigenschaften")
public class JSONGUIPorpertiesList extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("GUI-Eigenschaften")
	private List<JSONGuiPropertiesResult> propertiesResultList;
}
