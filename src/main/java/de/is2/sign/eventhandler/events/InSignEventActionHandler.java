package de.is2.sign.eventhandler.events;

import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.extern.ExternLinkBuilder;
import de.is2.sign.mail.MailTemplate;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.MailData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.TemplateVar;
import de.is2.sign.service.rest.validation.EmailListValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to send reminder mails or to trigger reminder callbacks.<br>
 * This class is used by the {@link de.is2.sign.eventhandler.longtimeevents.ReminderEventJob}.
 */
@Component
public class InSignEventActionHandler {
    /**
     * Patterns passed to resolve(), which compiles them as regular expressions, so the '#' is
     * escaped; matching ignores case.
     */
    private final static String SESSIONNAME = "\\#SESSIONNAME\\#",
            BERATERNAME = "\\#BERATERNAME\\#", CUSTOMERNAME = "\\#CUSTOMERNAME\\#";

    @Autowired
    private UserAccessor userAccessor;
    @Autowired
    private ExternLinkBuilder externLinkBuilder;
    @Autowired
    private MailingEngine mailingengine;
    @Autowired
    private MailTemplate mailTemplate;
    @Autowired
    private ServerSideCallback serverSideCallback;

    /**
     * Sends the reminder mails for the given session.<br>
     * For an external reminder the mail goes to every unfinished external user with the
     * lowest order number. If no receiver address is configured, the address of the
     * external user is used. If there is no address at all, no mail is sent.
     *
     * @param kind
     *            Is that a reminder for an external user ("extern"), to session owner ("session")
     *            or receiver of an session completion ("reminderDone").
     * @param email
     *            The receivers email address.
     * @param sessionInfo
     *            The actual session.
     * @param request
     *            The session http request.
     * @param session
     *            The session
     */
    public void sendEmail(String kind, String email, SessionInfo sessionInfo, HttpServletRequest request,
            Session session) {
        // Attributes are shared by every external user mailed below; only the access link entry is
        // overwritten per user.
        Map<String, Object> mailTextAttributes;
        String recipient = "";
        int lowestActiveOrderNumber;

        // Empty configured address falls back to the session's external receiver or the owner's
        // address; never null afterwards.
        recipient = resolveMailAdressPlaceholder(email, kind, sessionInfo);
        mailTextAttributes = new HashMap<String, Object>();
        MailData maildata = session.getMaildata();
        mailTemplate.addMailProperties(mailTextAttributes, session, request);

        if (kind.equals("extern")) {

            Set<ExternUser> externUserList = session.getExternUserList();

            //find the lowest order number among the external users that have not finished yet
            lowestActiveOrderNumber = externUserList.size() + 1; //greater than any order number
            for (ExternUser user : externUserList) {
                // A null finished flag counts as unfinished.
                if (user.getVorgangfertig() != null && user.getVorgangfertig())
                    continue;
                if (lowestActiveOrderNumber <= user.getOrderNumber())
                    continue;
                lowestActiveOrderNumber = user.getOrderNumber();
            }

            // Several unfinished users can share the lowest order number; each of them gets a
            // mail.
            for (ExternUser eu : externUserList) {
                if (eu.getVorgangfertig() != null && eu.getVorgangfertig())
                    continue;
                if (eu.getOrderNumber() != lowestActiveOrderNumber)
                    continue;

                // Only skips when both the configured address and the user's own address are
                // blank; one bad user does not stop the others.
                if (StringUtils.isBlank(recipient) && StringUtils.isBlank(eu.getRecipient())) {
                    //if there is also no unique mail address that is bad.
                    Log.jlog.error("Reminder Job: E-Mail address for session " + sessionInfo.getSessionid()
                            + " is invalid or empty.");
                    continue;
                }

                // A configured address wins over the user's own address, so then every matching
                // user's mail goes to that same address with that user's access link.
                String rec = (StringUtils.isBlank(recipient)) ? eu.getRecipient() : recipient;

                // The link carries this user's token, so it must be set before each send.
                mailTextAttributes.put(TemplateVar.$ExternAccessLink.name(), externLinkBuilder.buildLink(eu.getToken(),session.getSessionConfigMutable().isExternLoginRequired()));
                send(rec, sessionInfo, maildata, MailTemplate.MailTemplates.TEMPLATE_EXTERN_ERINNERUNG_KUNDE, mailTextAttributes);
            }
        } else if (kind.equals("session")) {
            send(recipient, sessionInfo, maildata, MailTemplate.MailTemplates.TEMPLATE_ERINNERUNG_BERATER, mailTextAttributes);

        } else if (kind.equals("reminderDone")) {
            send(recipient, sessionInfo, maildata, MailTemplate.MailTemplates.TEMPLATE_EXTERN_ERINNERUNG_BERATER, mailTextAttributes);
        }
    }

    /**
     * Sends the given mail to the provided recipient.
     *
     * @param recipient
     * @param sessionInfo
     * @param maildata
     * @param template
     * @param mailTextAttributes
     * @see MailTemplate.MailTemplates
     */
    protected void send(String recipient,
            SessionInfo sessionInfo,
            MailData maildata,
            MailTemplate.MailTemplates template,
            Map<String, Object> mailTextAttributes) {
        String subject, text;

        try {
            // Invalid or blank addresses are only logged; nothing is thrown to the caller.
            if (new EmailListValidator().isValid(recipient, null)  && StringUtils.isNotBlank(recipient)) {
                Log.jlog.debug("Reminder Job: sendMail for extern: email=" + recipient);

                subject = mailTemplate.renderSubject(template, mailTextAttributes, maildata, null);
                text = mailTemplate.renderBody(template, mailTextAttributes, maildata);

                // Any failure while rendering or sending is caught below and logged, so one failed
                // mail does not abort the reminder job.
                mailingengine.sendmail(null, recipient, null, null, subject, text);

            } else {
                Log.jlog.warn("Reminder Job: E-Mail address " + recipient + " for session " + sessionInfo.getSessionid() + " is invalid or empty.");
            }
        } catch (Exception e) {
            Log.jlog.error("Error sending mail for reminder", e);
        }
    }

    /**
     * Triggers the server side callback for the reminder.
     *
     * @param kind
     *            Type of reminder ("extern" or "session")
     * @param callbackarg
     *            The callback configuration; if it contains a comma, the url is the part after it.
     * @param sessionid
     *            The sessions unique id.
     *
     */
    @SuppressWarnings("deprecation")
    public void doCallback(String kind, String callbackarg, String sessionid) {
        String callback;
        if (StringUtils.isBlank(callbackarg)) {
            throw new IllegalArgumentException("Callback is not defined!");
        }
        callback = callbackarg.trim().replaceAll(" ", "");

        String url;

        if (callback.contains(",")) {
            url = callback.substring(callback.indexOf(',') + 1, callback.length());
        } else {
            url = callback;
        }

        Log.jlog.debug("Reminder Job: doCallback for " + kind + ": url=" + url);

        ServerSideCallBackEventIDs eventID;
        // Any kind other than "extern", including null, is reported as a session reminder.
        if ("extern".equals(kind)) {
            eventID = ServerSideCallBackEventIDs.EXTERNREMINDER;
        } else {
            eventID = ServerSideCallBackEventIDs.SESSIONREMINDER;
        }

        serverSideCallback.doCallback(sessionid, url, eventID);
    }

    /**
     * Resolve the recipient placeholder replacement.
     *
     * @param toReplace
     *            The configured address; if empty, the default address for the kind is used
     * @param kind
     *            Is that a reminder for an external user ("extern"), to session owner ("session")
     *            or receiver of an session completion ("reminderDone").
     * @param sessionInfo
     *            The actual session.
     * @return The recipients mail address.
     */
    private String resolveMailAdressPlaceholder(String toReplace, String kind,
            SessionInfo sessionInfo) {
        String replaced = "";
        String custEmail = sessionInfo.getEmpfaengerExtern();
        // Looks up the owner for every kind, even when the result is not used.
        String beraterEmail = userAccessor.getUser(sessionInfo.getUser())
                .getEmail();
        if (kind.equals("extern")) {
            // Unknown kinds give an empty address. A null toReplace throws here.
            replaced = toReplace.trim().equals("") ? custEmail : toReplace;
        } else
            if (kind.equals("session") || kind.equals("reminderDone")) {
                replaced = toReplace.trim().equals("") ? beraterEmail : toReplace;
            }

        return replaced != null ? replaced : "";
    }

    /**
     * Resolve the text placeholder replacement.
     *
     * @param input
     *            The string to resolve
     * @param kind
     *            "extern" for a text to an external user, "subject" for a subject
     *            or <code>null</code>.
     * @param sessionInfo
     *            The actual session.
     * @return Resolved string.
     */
    private String resolveTextPlaceholder(String input, String kind,
            SessionInfo sessionInfo) {
        String output = "";
        String custname = sessionInfo.getDisplaycustomer();
        String beratername = userAccessor.getUser(sessionInfo.getUser())
                .getFullName();

        // For "extern" the customer name gets a leading space, so "Hallo#CUSTOMERNAME#" reads
        // "Hallo Meier" or "Hallo" when unknown.
        if (kind != null && kind.equals("extern")) {
            custname = (custname == null ? "" : " " + custname);
            output = resolve(input, custname, CUSTOMERNAME);
            beratername = (beratername == null ? "Ihr Berater" : beratername);
            output = resolve(output, beratername, BERATERNAME);
        } else
            if (kind != null && kind.equals("subject")) {
                output = resolve(input, sessionInfo.getDisplayname(),
                        SESSIONNAME);
                // Subjects only resolve the session name, so other placeholders stay in the text.
                return output;
            } else
                if (kind == null) {
                    // Any other non-null kind leaves output empty and then resolving the session
                    // name on an empty string still returns "".
                    beratername = beratername == null ? "" : (" " + beratername);
                    output = resolve(input, beratername, BERATERNAME);
                }
        output = resolve(output, sessionInfo.getDisplayname(), SESSIONNAME);
        return output;
    }

    /**
     * Replaces a text placeholder with the given text.
     *
     * @param input
     *            The string to resolve
     * @param replacement
     *            Text to replace sequence in the placeholder.
     * @param placeholder
     *            A sequence to replace when it occurs in the input.
     * @return An empty string if the input is blank, otherwise the input string
     *         where every placeholder is replaced by the replacement.
     */
    public String resolve(String input, String replacement, String placeholder) {
        // Blank input returns "", never null.
        if (StringUtils.isBlank(input)) {
            return "";
        }
        return Pattern.compile(placeholder, Pattern.CASE_INSENSITIVE
                | Pattern.UNICODE_CASE).matcher(input)
                    .replaceAll(Matcher.quoteReplacement(replacement));
    }

}
