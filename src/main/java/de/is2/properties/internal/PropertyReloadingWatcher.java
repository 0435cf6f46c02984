package de.is2.properties.internal;

/**
 * A bean that wants to know when the configuration was reloaded. Its {@code @Value} fields already
 * hold the new values when {@link #propertiesRealoded()} is called (see
 * {@code de.is2.sign.configuration.AppConfiguration#apply()}).
 */
public interface PropertyReloadingWatcher {

	/**
	 * Called after the configuration was reloaded, so the bean can rebuild what it derived from its
	 * properties.
	 */
	void propertiesRealoded();
}
