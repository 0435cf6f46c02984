/*
 * Publishes a CORS configuration for all paths, built from comma-separated properties. On property
 * reload the same `CorsConfiguration` object is refilled, so the registered source sees the new
 * values. Credentials are always allowed and preflight results may be cached for an hour.
 */
package de.is2.servletfilter;

import de.is2.properties.internal.PropertyReloadingWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
public class CORSFilterSetup implements PropertyReloadingWatcher {

	private CorsConfiguration configuration;
	@Value("${cors.alloworigin}")
	private String allowOrigin;
	@Value("${cors.allowheaders}")
	private String allowHeaders;
	@Value("${cors.allowmethods}")
	private String allowMethods;
	@Value("${cors.exposedheaders}")
	private String exposedHeaders;

	@Bean(name = "insignCorsConfiguration")
	public CorsConfigurationSource corsConfigurationSource() {
		// Created once and reused so that reloads change the instance already registered with the
		// source.
		if (configuration == null) {
			configuration = new CorsConfiguration();
		}
		initCorsConfiguration();
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		source.registerCorsConfiguration("/**", configuration);
		return source;
	}

	/**
	 * A blank value gives an empty list. Otherwise the value is trimmed and split on commas with
	 * any surrounding spaces: " GET , POST" becomes [GET, POST].
	 */
	private List<String> list(String string) {
		if (StringUtils.isBlank(string)) {
			return new ArrayList<>();
		}
		return Arrays.asList(string.trim().split("\\s*,\\s*"));
	}

	@Override
	public void propertiesRealoded() {
		initCorsConfiguration();
	}

	private void initCorsConfiguration() {
		configuration.setAllowedMethods(list(allowMethods));
		configuration.setAllowedOrigins(list(allowOrigin));
		configuration.setAllowedHeaders(list(allowHeaders));
		configuration.setAllowCredentials(true);
		configuration.setExposedHeaders(list(exposedHeaders));
		// 3600 seconds, so browsers may reuse a preflight response for one hour.
		configuration.setMaxAge(3_600L);
	}

}
