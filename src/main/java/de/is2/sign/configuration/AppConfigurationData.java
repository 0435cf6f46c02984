package de.is2.sign.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The configuration as the admin configuration editor edits it. The elements are those of the
 * {@link AppConfiguration}, so values bound from the editor form are the ones
 * {@link AppConfiguration#savePropertyList()} writes.
 */
@Data
@NoArgsConstructor
public class AppConfigurationData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so a form bound through the no-argument constructor has a
	 * list to add elements to.
	 */
	private List<ConfigurationElement> configurationElement = new ArrayList<>();

	public AppConfigurationData(AppConfiguration appConfiguration) {
		this.configurationElement = appConfiguration.getConfigurationElement();
	}
}
