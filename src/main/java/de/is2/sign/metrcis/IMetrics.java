package de.is2.sign.metrcis;

/**
 * Records operational events (mails, SMS, application start and stop) for the admin metrics view.
 */
public interface IMetrics {

	void eventPositive(MetricsEvent event, long payloadsize);

	/**
	 * Counterpart of eventPositive for an event that failed, with its cause.
	 */
	void eventFailure(MetricsEvent event, long payloadsize, Throwable exp);
}
