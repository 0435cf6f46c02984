/*
 * String-to-String map whose entries each transport adapter sends as URL query parameters.
 */
package de.is2.insign.javapi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InSignTransportFormData extends HashMap<String, String> implements Map<String, String>, Serializable {

	private static final long serialVersionUID = 1L;

}
