package de.is2.sign.qes.impl.idnow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Reply of the IDnow login; its token authorises the later API calls.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class QESIDnowLoginResult {
	/**
	 * Only this token is read; unknown reply fields are dropped by the annotation.
	 */
	private String authToken;
}
