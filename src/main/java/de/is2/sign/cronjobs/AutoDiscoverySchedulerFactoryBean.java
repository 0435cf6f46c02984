package de.is2.sign.cronjobs;

import de.is2.sign.service.Log;

import java.util.ArrayList;
import java.util.List;

import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.SchedulingException;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;

/**
 * Quartz scheduler that schedules every {@link ReschedulingCronJob} found in the application
 * context. The triggers are collected when the scheduler starts, after all singletons are built,
 * because the cron jobs themselves depend on this factory.
 */
@Component
public class AutoDiscoverySchedulerFactoryBean extends SchedulerFactoryBean {

	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);
		// Kept for start(), which looks up the jobs only when the scheduler starts.
		this.applicationContext = applicationContext;
	}

	@Override
	public void start() throws SchedulingException {
		List<Trigger> triggers = new ArrayList<>();
		for (ReschedulingCronJob job : applicationContext.getBeansOfType(ReschedulingCronJob.class).values()) {
			Trigger trigger = job.getObject();
			// A job without a trigger is logged and skipped; the other jobs are still scheduled.
			if (trigger != null) {
				Log.jlog.info("Scheduling job [" + trigger.getJobKey() + "] with trigger [" + trigger.getKey() + "]");
				triggers.add(trigger);
			} else {
				Log.jlog.error("No trigger for " + job.getClass().getName());
			}
		}
		// setTriggers must come before registerJobsAndTriggers, which registers the triggers set
		// on this factory; super.start() then runs only once they are in place.
		setTriggers(triggers.toArray(new Trigger[triggers.size()]));
		try {
			// triggers that are already scheduled are left as they are
			registerJobsAndTriggers();
		} catch (SchedulerException e) {
			throw new SchedulingException("Could not schedule the cron jobs", e);
		}
		super.start();
	}
}
