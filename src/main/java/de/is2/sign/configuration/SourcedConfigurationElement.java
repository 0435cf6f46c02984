package de.is2.sign.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A property value as one configuration source (e.g. {@code classpath:insign.properties}) holds it.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SourcedConfigurationElement extends ConfigurationElement {

	private static final long serialVersionUID = 1L;

	/** the location the value was read from */
	private String source;

	/**
	 * Tag, description and default value keep their "" defaults. Elements that differ only in
	 * source are not equal.
	 */
	public SourcedConfigurationElement(String source, String key, String value) {
		setKey(key);
		setValue(value);
		this.source = source;
	}
}
