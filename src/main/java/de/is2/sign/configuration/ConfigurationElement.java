package de.is2.sign.configuration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One configuration property as the admin configuration editor shows it: key, tag (group), description
 * and default value from the default properties file, and the value in effect.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationElement implements Serializable, Comparable<ConfigurationElement> {

	private static final long serialVersionUID = 1L;

	private String key;
	private String tag = "";
	private String description = "";
	private String defaultValue = "";
	private String value = "";

	/**
	 * Orders by key.
	 */
	@Override
	public int compareTo(ConfigurationElement other) {
		// String.valueOf turns a null key into "null", so null keys sort as that text instead of
		// throwing.
		return String.valueOf(key).compareTo(String.valueOf(other.key));
	}
}
