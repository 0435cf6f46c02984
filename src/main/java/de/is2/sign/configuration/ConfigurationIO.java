package de.is2.sign.configuration;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the configuration from its sources.
 */
public interface ConfigurationIO {

	/**
	 * @return the properties in effect: all sources merged, later sources overriding earlier ones
	 */
	Properties readProperties() throws IOException;

	/**
	 * @return for each key, the values of all sources that hold it, in the order of the sources; the
	 *         last one is in effect
	 */
	Map<String, List<SourcedConfigurationElement>> getMetaData() throws IOException;
}
