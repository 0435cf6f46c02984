package de.is2.sign.metrcis;

/**
 * Outcome of a measured event. Stored by ordinal, so new values go at the end.
 */
public enum MetricsEventType {
	/**
	 * Swapping these two would turn stored successes into failures and back.
	 */
	Success, Failure
}
