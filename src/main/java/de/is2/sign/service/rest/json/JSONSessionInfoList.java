/*
 * Wraps a collection of session infos as one JSON result. Jackson omits the collection when it is
 * null, so a missing list and an empty list produce different JSON.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@DocumentedType("eine Liste von JSONSessionInfo")
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper=false)
public class JSONSessionInfoList extends JSONBasicResult {

	private static final long serialVersionUID = 1L;
	
	@DocumentedType("Eine Liste von Informationen der Session")
	private Collection<JSONSessionInfo> sessionInfos;

}
