/*
 * Records success and failure events as Metric rows. Both public event methods pass their
 * arguments to event(), which stamps the current time, stores any throwable's stack trace as
 * bytes, and hands the row to the injected MetricsDAO. Errors while building or saving a metric
 * are only logged, so callers never see them. getUpTime reports the JVM's uptime in milliseconds
 * from the runtime MX bean.
 */
package de.is2.sign.metrics;

import de.is2.sign.metrcis.IMetrics;
import de.is2.sign.metrcis.Metric;
import de.is2.sign.metrcis.MetricsEvent;
import de.is2.sign.metrcis.MetricsEventType;
import de.is2.sign.service.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetricsCollector implements IMetrics {

	@Autowired
	private MetricsDAO dao;	
	
	protected void event(MetricsEvent event, MetricsEventType eventType, long payloadsize, Throwable exp) {
		try {
			Metric m = new Metric();
			m.setEvent(event);
			m.setEventtype(eventType);
			m.setPayloadsize(payloadsize);
			m.setTimestamp(new Date());

			if (exp != null) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					PrintStream writer = new PrintStream(bos);
					exp.printStackTrace(writer);
					writer.close();
					bos.close();
					// The bytes are read only after the PrintStream is closed, so any buffered
					// trace text has already been flushed into bos.
					m.setTrace(bos.toByteArray());
				} catch (IOException e) {
					Log.jlog.error(e);
				}
			}
			
			dao.save(m);
		} catch (Exception e) {
			Log.jlog.warn("Metrics generation failed:", e);
		}
	}

	@Override
	public void eventPositive(MetricsEvent event, long payloadsize) {
		event(event, MetricsEventType.Success, payloadsize, null);
	}

	@Override
	public void eventFailure(MetricsEvent event, long payloadsize, Throwable exp) {
	    event(event, MetricsEventType.Failure, payloadsize, exp);
	}

	public long getUpTime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

}
