package de.is2.properties.resolver;

import de.is2.sign.util.ServletHelper;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Resolves configuration locations: {@code #webappname#} becomes the name of the web application
 * (see {@link ServletHelper}), and when the environment variable or system property
 * {@code INSIGN_CONFIG_LOCATION} is not empty, absolute {@code file:} locations are placed below that
 * directory (as the embedded launcher sets it: empty means the locations stay as they are).
 */
@Component("locationResolver")
public class LocationResolver implements ServletContextAware {

	public static final String INSIGN_CONFIG_LOCATION = "INSIGN_CONFIG_LOCATION";

	private static final String FILE_PREFIX = "file:";
	private static final String DEFAULT_NAME = "insign";

	private final ServletHelper servletHelper = new ServletHelper();

	/** the location of the external (admin-editable) configuration, unresolved */
	private String externalLocation = "file:/etc/conf/#webappname#/insign.properties";

	/**
	 * @return the location with {@code #webappname#} and {@code INSIGN_CONFIG_LOCATION} applied
	 */
	public String process(String location) {
		// A null location stays null.
		if (location == null) {
			return null;
		}
		// without a servlet context (e.g. before the web application started) the name is "insign"
		String result = servletHelper.getServletContext() != null ? servletHelper.process(location, DEFAULT_NAME)
				: location.replace(servletHelper.getPlaceholder(), DEFAULT_NAME);
		String root = getConfigRoot();
		// Only absolute file: locations (file:/...) are moved. Relative file: locations and other
		// prefixes such as classpath: stay unchanged.
		if (StringUtils.isNotEmpty(root) && result.startsWith(FILE_PREFIX + "/")) {
			// Example: root C:\conf\ becomes C:/conf, and file:/etc/conf/insign/insign.properties
			// becomes file:C:/conf/etc/conf/insign/insign.properties.
			result = FILE_PREFIX + StringUtils.removeEnd(root.replace('\\', '/'), "/") + result.substring(FILE_PREFIX.length());
		}
		return result;
	}

	/**
	 * @return the value of {@code INSIGN_CONFIG_LOCATION} (environment first, then system property), or
	 *         null
	 */
	public static String getConfigRoot() {
		// An environment variable that is set, even to an empty value, hides the system property.
		// Empty then means no relocation.
		String root = System.getenv(INSIGN_CONFIG_LOCATION);
		return root != null ? root : System.getProperty(INSIGN_CONFIG_LOCATION);
	}

	/**
	 * @return the resolved location of the external configuration file
	 */
	public String getExternalLocation() {
		// Resolved on every call, so a servlet context set later or a changed system property
		// takes effect.
		return process(externalLocation);
	}

	public void setExternalLocation(String externalLocation) {
		this.externalLocation = externalLocation;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		servletHelper.setServletContext(servletContext);
	}
}
