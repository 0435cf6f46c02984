/*
 * Groups several external recipients into one start request, with a flag for processing order and
 * a switch for existing users. Lombok supplies the accessors, equality, toString and both
 * constructors.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotEmpty;

@Getter @Setter @ToString @AllArgsConstructor @NoArgsConstructor @EqualsAndHashCode
public class JSONStartExternMultiuser implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@NotEmpty(message = "Die Liste darf nicht leer sein.")
	@DocumentedType("Liste der Empfänger")
	private List<JSONStartExtern> externUsers;

	@DocumentedType("Reihnfolge bei der Bearbeitung beachten?")
	private boolean inOrder;
	
	/**
	 * This is a Boolean wrapper, so it stays null when the JSON omits it, which is distinct from
	 * an explicit false.
	 */
	@DocumentedType("Bestehende Nutzer entfernen")
	private Boolean keepExisiting;

}
