package org.springframework.mail.javamail;

import de.is2.sign.service.Log;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.MailException;

/**
 * Do Nothing JavaMail sender
 * - this sender will send the emails to nowhere
 *
 */
public class JavaMailSenderDoNothingImpl extends JavaMailSenderImpl {


    /**
     * Discards every message and logs a warning for each batch.
     */
    @Override
    protected void doSend(MimeMessage[] mimeMessages, Object[] originalMessages) throws MailException {
        // dont send a email
        Log.jlog.warn("JavaMailSender wurde auf JavaMailSenderDoNothingImpl gesetzt. Es werden keine Mails verschickt!");

    }
}
