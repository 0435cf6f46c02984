package de.is2.sign.eventhandler.longtimeevents;

import de.is2.sign.cronjobs.ReschedulingCronJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This Job schedules the {@link ReminderEventJob} doit method with the
 * cron expression from the property delay.reminder.cronexpression.
 */
@Component
@Scope("singleton")
public class ReminderEventCronJob extends ReschedulingCronJob {

    /**
     * Read once at startup; the base class reschedules with this expression.
     */
    @Value("${delay.reminder.cronexpression}")
    private String cronExpression;
    @Autowired
    private ReminderEventJob job;

    /**
     * @see de.is2.sign.cronjobs.ReschedulingCronJob#getTargetObject() getTargetObject
     */
    @Override
    protected Object getTargetObject() {
        return job;
    }

    /**
     * @see de.is2.sign.cronjobs.ReschedulingCronJob#getCronExpression() getCronExpression
     */
    @Override
    protected String getCronExpression() {
        return cronExpression;
    }

    /**
     * @see de.is2.sign.cronjobs.ReschedulingCronJob#getTargetMethod() getTargetMethod
     */
    @Override
    protected String getTargetMethod() {
        // Method name invoked by reflection on the job; renaming doit breaks the schedule.
        return "doit";
    }
}
