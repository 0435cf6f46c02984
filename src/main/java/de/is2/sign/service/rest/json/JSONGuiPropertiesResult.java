/*
 * Carries one GUI property that can be set per session, as key, current value, default,
 * description and category. Lombok's @Data supplies the accessors, equals and toString, and fields
 * that are null are left out of the JSON.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Eine GUI-Eigenschaft, die pro Session gesetzt werden kann.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("GUI-Eigenschaft einer Session")
public class JSONGuiPropertiesResult implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Name der Eigenschaft")
	private String key;

	@DocumentedType("Wert der Eigenschaft")
	private String value;

	@DocumentedType("Default-Wert der Eigenschaft")
	private String defaultValue;

	@DocumentedType("Beschreibung der Eigenschaft")
	private String description;

	@DocumentedType("Kategorie der Eigenschaft")
	private String tag;
}
