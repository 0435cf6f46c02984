package de.is2.sign.configuration;

import de.is2.properties.resolver.LocationResolver;
import de.is2.sign.service.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Reads the configuration from its property files: the default file {@value #DEFAULT_LOCATION}
 * (every key with its default value) and the external file of {@link LocationResolver} (the values the
 * admin changed), the latter overriding the former.
 * <p>
 * The default file also describes the keys: a comment line starting with {@code ##} names the tag of
 * the keys below it (e.g. {@code ## User-Interface}), and the {@code #} comment lines directly above a
 * key are its description.
 * <p>
 * ZooKeeper as a further source is used only when {@value #ZOOKEEPER_SETTING} is set; this build
 * carries no ZooKeeper client, so such a setting is reported and ZooKeeper stays off.
 */
@Component("basicIO")
public class BasicIO implements ConfigurationIO, ResourceLoaderAware {

	public static final String DEFAULT_LOCATION = "classpath:insign.properties";
	public static final String ZOOKEEPER_SETTING = "zookeeper.connect";

	@Autowired
	@Qualifier("locationResolver")
	private LocationResolver locationResolver;

	private ResourceLoader resourceLoader = new DefaultResourceLoader();

	private String defaultLocation = DEFAULT_LOCATION;

	/**
	 * @return the locations of the sources, lowest precedence first
	 */
	public List<String> getLocations() {
		// The order is the precedence: readProperties lets the external file override the default
		// file, and getMetaData lists the default value before the external one.
		return Arrays.asList(defaultLocation, getExternalLocation());
	}

	public String getExternalLocation() {
		return locationResolver.getExternalLocation();
	}

	@Override
	public Properties readProperties() throws IOException {
		Properties merged = new Properties();
		for (String location : getLocations()) {
			merged.putAll(read(location));
		}
		return merged;
	}

	@Override
	public Map<String, List<SourcedConfigurationElement>> getMetaData() throws IOException {
		Map<String, List<SourcedConfigurationElement>> result = new LinkedHashMap<>();
		for (String location : getLocations()) {
			for (Map.Entry<Object, Object> entry : read(location).entrySet()) {
				String key = (String) entry.getKey();
				// A key held by both files gets two entries, default file first; keys are ordered
				// by the first source that holds them.
				if (!result.containsKey(key)) {
					result.put(key, new ArrayList<SourcedConfigurationElement>());
				}
				result.get(key).add(new SourcedConfigurationElement(location, key, (String) entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * @return the properties of one location; empty when it does not exist
	 */
	public Properties read(String location) throws IOException {
		Properties props = new Properties();
		Resource resource = resourceLoader.getResource(location);
		// A missing file is not an error, so without an external file only the defaults apply.
		if (resource.exists()) {
			try (InputStream in = resource.getInputStream()) {
				props.load(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			}
		}
		return props;
	}

	/**
	 * @return the keys of the default file, in file order, with tag, description and default value
	 */
	public List<ConfigurationElement> readDefaults() throws IOException {
		List<ConfigurationElement> result = new ArrayList<>();
		Resource resource = resourceLoader.getResource(defaultLocation);
		if (!resource.exists()) {
			Log.jlog.error("Default configuration " + defaultLocation + " not found");
			return result;
		}
		// Values come from a real Properties load, so escapes and continued lines are decoded
		// there; the scan below only finds keys and their comments.
		Properties values = read(defaultLocation);
		String tag = "";
		StringBuilder description = new StringBuilder();
		boolean continued = false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), StandardCharsets.ISO_8859_1))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				boolean wasContinued = continued;
				// A line following a continuation belongs to that value and is skipped, though it
				// may itself continue. Comment lines never continue.
				continued = !trimmed.startsWith("#") && !trimmed.startsWith("!") && endsWithContinuation(trimmed);
				if (wasContinued) {
					continue;
				}
				if (trimmed.isEmpty()) {
					// A blank line drops the pending description, so comments separated from a key
					// by a blank line do not describe it.
					description.setLength(0);
				} else if (trimmed.startsWith("##")) {
					// Strips these characters from both ends only, so "## User-Interface" and "##
					// [ User-Interface ] ==" both give "User-Interface".
					tag = StringUtils.strip(trimmed, "#!-=[] \t");
					description.setLength(0);
				} else if (trimmed.startsWith("#") || trimmed.startsWith("!")) {
					description.append(description.length() > 0 ? " " : "").append(StringUtils.strip(trimmed.substring(1)));
				} else {
					Properties single = new Properties();
					// Parsing the line as Properties yields the key with its escapes removed,
					// matching the key the values were loaded under.
					single.load(new StringReader(trimmed));
					for (String key : single.stringPropertyNames()) {
						// Before the first ## line, the tag is the key up to its first dot:
						// "mail.host" gives "mail", and a key without a dot gives itself.
						String elementTag = tag.isEmpty() ? StringUtils.substringBefore(key, ".") : tag;
						result.add(new ConfigurationElement(key, elementTag, description.toString(), values.getProperty(key, ""), null));
					}
					description.setLength(0);
				}
			}
		}
		return result;
	}

	private static boolean endsWithContinuation(String line) {
		// Only an odd run of trailing backslashes continues a line: "a\\" ends in an escaped
		// backslash, while "a\" and "a\\\" continue.
		int backslashes = line.length() - StringUtils.stripEnd(line, "\\").length();
		return backslashes % 2 == 1;
	}

	/**
	 * @return whether ZooKeeper is a configuration source
	 */
	public boolean isZookeeperEnabled() {
		// Always returns false; the system property only produces a warning, which is logged on
		// every call.
		String setting = System.getProperty(ZOOKEEPER_SETTING);
		if (StringUtils.isNotBlank(setting)) {
			Log.jlog.warn(ZOOKEEPER_SETTING + " is set, but this build has no ZooKeeper client: ZooKeeper stays off");
		}
		return false;
	}

	public String getDefaultLocation() {
		return defaultLocation;
	}

	public void setDefaultLocation(String defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	public void setLocationResolver(LocationResolver locationResolver) {
		this.locationResolver = locationResolver;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
}
