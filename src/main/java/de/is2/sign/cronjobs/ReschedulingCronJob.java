/*
 * Builds a Quartz job that calls a method chosen by the subclass on an object chosen by the
 * subclass, fires it on a cron schedule, and moves that schedule when properties are reloaded.
 * init runs as @PostConstruct, which Spring calls before the factory's own afterPropertiesSet, so
 * the job detail and cron expression are set before the trigger is built. propertiesRealoded later
 * reads that built trigger back through getObject and hands it to the scheduler of the injected
 * factory.
 */
package de.is2.sign.cronjobs;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.quartz.SchedulerException;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;

public abstract class ReschedulingCronJob extends CronTriggerFactoryBean
		implements PropertyReloadingWatcher {
	@Autowired
	private AutoDiscoverySchedulerFactoryBean schedulerFactory;

	@PostConstruct
	public void init() {
		MethodInvokingJobDetailFactoryBean detail = new MethodInvokingJobDetailFactoryBean();
		detail.setTargetObject(getTargetObject());
		detail.setTargetMethod(getTargetMethod());
		// Non-concurrent means a run that is still going delays the next firing instead of
		// overlapping it.
		detail.setConcurrent(false);
		detail.setName(getClass().getName());
		try {
			// afterPropertiesSet creates the JobDetail that getObject returns, so it must come
			// first; after a caught error only a log entry is written and setJobDetail still runs.
			detail.afterPropertiesSet();
		} catch (ClassNotFoundException e) {
			Log.jlog.error("ReschedulingCronJob initialisation failed", e);
		} catch (NoSuchMethodException e) {
			Log.jlog.error("ReschedulingCronJob initialisation failed", e);
		}
		setJobDetail(detail.getObject());
		setCronExpression(getCronExpression());
	}

	protected abstract String getTargetMethod();

	protected abstract Object getTargetObject();

	protected abstract String getCronExpression();

	@Override
	public void propertiesRealoded() {
		CronTriggerImpl cronTriggerImpl = (CronTriggerImpl) getObject();

		try {
			String msg = String.format("Rescheduling Job [%s] to [%s]",
					cronTriggerImpl.getKey(), getCronExpression());
			// The expression is read again so that a value changed by the reload takes effect; a
			// ParseException here skips the rescheduleJob call.
			cronTriggerImpl.setCronExpression(getCronExpression());
			Date ft = schedulerFactory.getScheduler().rescheduleJob(
					cronTriggerImpl.getKey(), cronTriggerImpl);
			// A null date from rescheduleJob is logged as an error.
			if (ft != null) {
				Log.jlog.info(msg
						+ ": Trigger next run will be at "
						+ new SimpleDateFormat("MM.dd.yyyy HH:mm:ss")
								.format(ft));
			} else {
				Log.jlog.error(msg + ": Trigger will never run!");
			}
		} catch (ParseException e) {
			Log.jlog.error(String.format(
					"Error parsing cron expression [%s].", getCronExpression()),
					e);
		} catch (SchedulerException e) {
			Log.jlog.error(
					String.format("Error rescheduling job [%s].",
							cronTriggerImpl.getKey()), e);
		}
	}
}
