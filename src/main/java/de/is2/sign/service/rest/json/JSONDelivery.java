/*
 * Summary of one handover. Null collections and fields are dropped from the JSON, while
 * abschliesen, being a primitive, is always written, false included.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Eine Aushändigung von Dokumenten einer Session (Zusammenfassung).
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@DocumentedType("Aushändigung von Dokumenten")
public class JSONDelivery implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Wurde der Vorgang mit der Aushändigung abgeschlossen?")
	private boolean abschliesen;

	/**
	 * docids, email and typen are separate collections; this class does not pair their entries
	 * with each other.
	 */
	@DocumentedType("IDs der ausgehändigten Dokumente")
	private Collection<String> docids;

	@DocumentedType("E-Mail-Adressen, an die ausgehändigt wurde")
	private Collection<String> email;

	@DocumentedType("Arten der Aushändigung")
	private Collection<String> typen;

	@DocumentedType("Zeitpunkt der Aushändigung")
	private Date timestamp;

	@DocumentedType("IP-Adresse des Users bei der Aushändigung")
	private String userIP;
}
