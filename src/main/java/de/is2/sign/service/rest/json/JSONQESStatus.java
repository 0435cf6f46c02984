/*
 * Reports where a session stands in a QES or video identification: the process type, the provider,
 * whether the session is currently in it, and the link that starts it at the provider.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand der QES / Video-Identifikation einer Session, aus dem gespeicherten QES-Container
 * übernommen.
 */
@Data
@DocumentedType("Status der QES / Video-Identifikation")
public class JSONQESStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Art des Vorgangs: 'qes' oder 'ident'")
	private String type;

	@DocumentedType("Verwendeter QES-Anbieter")
	private String provider;

	@DocumentedType("Die Session befindet sich in der QES / Identifikation")
	private Boolean inQes;

	@DocumentedType("Link zum Start der QES / Identifikation beim Anbieter")
	private String qesStartLink;
}
