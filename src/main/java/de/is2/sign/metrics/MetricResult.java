package de.is2.sign.metrics;

import de.is2.sign.metrcis.MetricsEvent;
import de.is2.sign.metrcis.MetricsEventType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of metric records of one event and outcome in a time range; built by the criteria
 * query in {@link MetricsDAO#getCounts} (constructor order: count, event, type).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricResult {
	/**
	 * Boxed Long matches the type of a JPA count expression passed to this constructor.
	 */
	private Long count;
	private MetricsEvent event;
	private MetricsEventType type;
}
