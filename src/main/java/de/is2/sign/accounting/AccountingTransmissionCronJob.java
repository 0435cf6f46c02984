/*
 * Schedules AccountingTransmission by giving the base job the bean, the cron expression from the
 * accounting.transmission.cronexpression property, and the method name run.
 */
package de.is2.sign.accounting;

import de.is2.sign.cronjobs.ReschedulingCronJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * ReschedulingCronJob that runs the accounting transmission.
 * 
 */
@Component
public class AccountingTransmissionCronJob extends ReschedulingCronJob {

	@Value("${accounting.transmission.cronexpression}")
	private String cronExpression;
	@Autowired
	private AccountingTransmission accountingTransmission;

	
	@Override
	protected Object getTargetObject() {
		return accountingTransmission;
	}

	@Override
	protected String getCronExpression() {
		return cronExpression;
	}

	@Override
	protected String getTargetMethod() {
		// This is a plain string, so renaming AccountingTransmission.run does not update it.
		return "run";
	}

}
