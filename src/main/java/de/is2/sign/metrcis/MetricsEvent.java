package de.is2.sign.metrcis;

/**
 * Kinds of measured events. Stored by ordinal, so new values go at the end.
 */
public enum MetricsEvent {
	/**
	 * Reordering or removing a constant changes what already stored ordinals mean.
	 */
	EMAIL, SMS, APPSTART, APPSHUTDOWN
}
