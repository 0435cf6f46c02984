package de.is2;

/**
 * The version of the application, from the manifest of the built web application
 * ({@code Implementation-Version}) or the system property {@code project.version}.
 */
public final class Version {

	/**
	 * Fixed at class load, so the cache-busting suffix stays the same until the application
	 * restarts.
	 */
	private static final long STARTED = System.currentTimeMillis();

	private Version() {
	}

	/**
	 * @return the application version, or an empty string when none is known (development)
	 */
	public static String getAppVersion() {
		String version = Version.class.getPackage().getImplementationVersion();
		if (version == null || version.trim().isEmpty()) {
			version = System.getProperty("project.version", "");
		}
		return version.trim();
	}

	/**
	 * @return a version string for URLs of static resources: the application version, with the start
	 *         time added for development and snapshot builds so browsers reload changed files
	 */
	public static String getCacheBustingAppVersion() {
		String version = getAppVersion();
		if (version.isEmpty() || version.endsWith("SNAPSHOT")) {
			// The start time is written in base 36. A snapshot "1.2-SNAPSHOT" started at 1000 ms
			// gives "1.2-SNAPSHOT-rs", and an unknown version gives just "rs".
			version = version + (version.isEmpty() ? "" : "-") + Long.toString(STARTED, 36);
		}
		// Everything but letters, digits, dot, underscore and hyphen is dropped so the value fits
		// a URL unescaped; "1.2 beta+3" gives "1.2beta3".
		return version.replaceAll("[^A-Za-z0-9._-]", "");
	}
}
