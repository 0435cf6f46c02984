package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.MailData;

import org.springframework.stereotype.Component;

/**
 * Creates the mail data of a new or loaded session, with the default recipients of the
 * configuration.
 */
@Component("mailDataFactory")
public class MailDataFactory {

	/**
	 * A new MailData is built on every call, and init takes its defaults from the given config.
	 */
	public MailData createMailData(ISessionConfigImmutable sessionConfig) {
		MailData mailData = new MailData();
		mailData.init(sessionConfig);
		return mailData;
	}
}
