package org.springframework.core.env;

import de.is2.properties.resolver.LocationResolver;
import de.is2.sign.service.Log;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.web.context.support.StandardServletEnvironment;

/**
 * Servlet environment that also holds the external inSign configuration
 * (file:/etc/conf/#webappname#/insign.properties, located as in ProfileFromPropertiesInitalizer), so
 * that {@link Environment#getProperty(String)} sees the configured values. It has the lowest
 * precedence and is read again when the file has changed.
 */
public class CustomServletEnvironment extends StandardServletEnvironment {

	public static final String INSIGN_PROPERTY_SOURCE_NAME = "insignProperties";

	@Override
	public void initPropertySources(ServletContext servletContext, ServletConfig servletConfig) {
		super.initPropertySources(servletContext, servletConfig);
		// Skips when the source is already present, so repeated initialisation adds no second
		// copy. Without a servlet context the webapp name in the location cannot be resolved.
		if (servletContext == null || getPropertySources().contains(INSIGN_PROPERTY_SOURCE_NAME)) {
			return;
		}
		LocationResolver locationResolver = new LocationResolver();
		locationResolver.setServletContext(servletContext);
		locationResolver.setExternalLocation("file:/etc/conf/#webappname#/insign.properties");
		Resource resource = new DefaultResourceLoader().getResource(locationResolver.getExternalLocation());
		// addLast gives the file the lowest precedence, so system properties, environment
		// variables and servlet parameters override it.
		getPropertySources().addLast(new FilePropertySource(INSIGN_PROPERTY_SOURCE_NAME, resource));
	}

	/**
	 * Properties of a file, read again when its modification time changes. A missing file has no
	 * properties.
	 */
	static class FilePropertySource extends PropertySource<Resource> {
		private Properties properties = new Properties();
		/**
		 * -1 never equals a checked time, which is 0 or a real timestamp, so the first lookup
		 * always loads.
		 */
		private long lastModified = -1;

		FilePropertySource(String name, Resource resource) {
			super(name, resource);
		}

		@Override
		public synchronized Object getProperty(String name) {
			long modified = 0;
			try {
				modified = getSource().exists() ? getSource().lastModified() : 0;
			} catch (IOException e) {
				// treated as missing
			}
			if (modified != lastModified) {
				lastModified = modified;
				properties = new Properties();
				// A time of 0 means missing, and the properties then stay empty.
				if (modified != 0) {
					try {
						properties = PropertiesLoaderUtils.loadProperties(getSource());
					} catch (IOException e) {
						Log.jlog.warn("Error reading " + getSource(), e);
					}
				}
			}
			return properties.getProperty(name);
		}
	}
}
