/*
 * Pairs a 1-based page number with that page's aspect ratio. Both are boxed and can therefore be
 * null.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Seitenverhältnis einer Seite eines Dokuments.
 */
@Data
@DocumentedType("Seitenverhältnis einer Seite")
public class JSONPageRatio implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Seitennummer, beginnend mit 1")
	private Integer page;

	@DocumentedType("Seitenverhältnis der Seite")
	private Float ratio;
}
