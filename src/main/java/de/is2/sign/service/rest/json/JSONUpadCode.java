/*
 * Pairs a code with a URL, both marked non-empty for Bean Validation. Unlike its neighbours it is
 * not Serializable, and it relies on the implicit default constructor.
 */
package de.is2.sign.service.rest.json;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class JSONUpadCode{
	
	@NotEmpty
	@DocumentedType("sessionid")
	private String code;
	
	@NotEmpty
	@DocumentedType("inSign URL")
	private String insignURL;

	public String getCode() {
		return code;
	}

	public String getInsignURL() {
		return insignURL;
	}	
	
	public void setCode(String code) {
		this.code = code;
	}

	public void setInsignURL(String insignURL) {
		this.insignURL = insignURL;
	}
}
