/*
 * Serializable wrapper for a list of session ids, which validation rejects if null or empty.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
@DocumentedType(value = "Liste von Sessionids")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JSONSessionIDList implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	@DocumentedType(value = "Liste von sessionids")
	private List<String> sessionids;

}
