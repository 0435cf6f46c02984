package de.is2.sign.eventhandler.longtimeevents;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.eventhandler.events.InSignEventActionHandler;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionSearchFilter;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job for email or callback reminders.<br>
 * The job is invoked by the {@link ReminderEventCronJob} and investigates unfinished sessions whose
 * last modification date is older than the delay time.<br>
 * There is a configurable delay time for sessions with an external user ({@link #externTimeInDays})
 * and for the other sessions ({@link #sessionTimeInDays}).
 * <p>
 * Example: Session modification date is equal to April, 11. If the delay time is seven days,
 * then the reminder will be triggered if the actual date is equal or after April, 18.
 * <p>
 * Further it is configurable:
 * <li> if a reminder has to be an email (how=&quot;email&quot;) or a callback (how=&quot;callback&quot;),
 * <li> which address is the reminder receiver (email=&lt;reminder receiver&gt;),
 * <li> if a session is reminded only once (once),
 * <li> the used callback url (callback=&lt;callback url&gt;, the url follows the last part after a comma).
 */
@Component
@Scope("singleton")
public class ReminderEventJob implements PropertyReloadingWatcher {

    @Value("${extern.delay.reminder}")
    private boolean externReminder;
    @Value("${extern.delay.reminder.time}")
    private Integer externTimeInDays;
    @Value("${extern.delay.reminder.how}")
    private String externHow;
    @Value("${extern.delay.reminder.email}")
    private String externEmail;
    @Value("${extern.delay.reminder.callback}")
    private String externCallback;
    @Value("${session.delay.reminder}")
    private boolean sessionReminder;
    @Value("${session.delay.reminder.time}")
    private Integer sessionTimeInDays;
    @Value("${session.delay.reminder.how}")
    private String sessionHow;
    @Value("${session.delay.reminder.email}")
    private String sessionEmail;
    @Value("${session.delay.reminder.callback}")
    private String sessionCallback;
    @Value("${delay.reminder.once}")
    private boolean remindeOnce;

    @Autowired
    private ISessionDAO sessionDAO;
    @Autowired
    @Qualifier("sessionAccessor")
    private SessionAccessor sessionAccessor;

    @Autowired
    private InSignEventActionHandler actionHandler;
    @Autowired
    private ServerSideCallback serverSideCallback;
    
    /**
     * Callback events are enabled only when the reminder is on and a callback url is set; rerun on
     * property reload.
     */
    @PostConstruct
    public void init() {
    	boolean enableExternCallbackEvent = externReminder && (externCallback != null) && !"".equals(externCallback);
    	boolean enablesessionCallbackEvent = sessionReminder && (sessionCallback != null) && !"".equals(sessionCallback);
    	serverSideCallback.enableOrDisableEventID(ServerSideCallBackEventIDs.EXTERNREMINDER, enableExternCallbackEvent);
    	serverSideCallback.enableOrDisableEventID(ServerSideCallBackEventIDs.SESSIONREMINDER, enablesessionCallbackEvent);
    }

    /**
     * Investigate unfinished sessions with older update date as the delay times.
     *
     * @throws Exception
     */
    @Transactional
    public void doit() throws Exception {

        // With both reminders off the job does nothing and writes no log.
        if (externReminder || sessionReminder) {

            Log.jlog.info("Reminder cron job start externReminder=" + externReminder + " sessionReminder=" + sessionReminder);

            SessionSearchFilter filter = new SessionSearchFilter();
            filter.setWithoutDeleted(true);
            filter.setWithoutCompleted(true);
            filter.setWithDocs(false);
            // With once set, the filter should exclude sessions already reminded; otherwise a
            // session is reminded on every run past its due date.
            filter.setNeedsToRemind(remindeOnce);

            Collection<SessionInfo> sessionInfos = sessionDAO.findSessions(filter);

            Log.jlog.debug("Reminder Job: traversing " + sessionInfos.size() + " sessions");

            for (SessionInfo sessionInfo : sessionInfos) {

                // Formatting and parsing back with the date format drops the time of day, so
                // comparisons are by calendar day in the default locale and time zone.
                String strnow = DateFormat.getDateInstance().format(new Date());
                Date now = DateFormat.getDateInstance().parse(strnow);

                long modifiedTime = sessionInfo.getModified().getTime();

                if (Log.jlog.isDebugEnabled()) {
                    Log.jlog.debug("Reminder Job: checking unfinished session " + sessionInfo.getSessionid() + " last modification " +
                            DateFormat.getDateInstance().format(new Date(modifiedTime)));
                }

                // The long cast below keeps days times milliseconds from overflowing int; 30 days
                // are 2,592,000,000 ms, beyond int range.
                final int oneDayInMilliseconds = 1000 * 60 * 60 * 24;
                String strRemindeDate;
                Date remindeDate;

                // Sessions with an external user never fall through to the session reminder, even
                // when the external reminder is not due yet.
                if (externReminder && (sessionInfo.getExtern() == true)) {

                    // Example: modified April 11 at 15:00 with 7 days gives April 18 00:00 after
                    // truncation, so the reminder fires from April 18 on.
                    strRemindeDate = DateFormat.getDateInstance().format(new Date(modifiedTime + (long) oneDayInMilliseconds * externTimeInDays));
                    remindeDate = DateFormat.getDateInstance().parse(strRemindeDate);
                    // was last update before days to remind?
                    if (now.after(remindeDate) || now.equals(remindeDate)) {

                        if (externHow.equals("email")) {
                            Session session = sessionAccessor
                                    .loadSession(sessionInfo.getSessionid(), null, null);
                            actionHandler.sendEmail("extern", externEmail, sessionInfo,
                                    null, session);
                            // The owner is also mailed that the external user was reminded, using
                            // the session address setting.
                            actionHandler.sendEmail("reminderDone", sessionEmail,
                                    sessionInfo, null, session);
                            // Marked as reminded only after mails were attempted; failed sends
                            // were swallowed, so the flag is set anyway.
                            session.setDidReminder(true);
                            sessionAccessor.saveSession(session.getId());
                        } else
                            if (externHow.equals("callback")) {
                                // trigger extern reminder
                                actionHandler.doCallback(
                                        "extern",
                                        externCallback,
                                        sessionInfo.getSessionid());
                                // Recorded directly via the DAO, without loading the full session.
                                sessionDAO.setDidReminderForSession(sessionInfo
                                        .getSessionid());
                            }
                    }
                } else
                    if (sessionReminder) {
                        strRemindeDate = DateFormat.getDateInstance().format(new Date(modifiedTime + (long) oneDayInMilliseconds * sessionTimeInDays));
                        remindeDate = DateFormat.getDateInstance().parse(strRemindeDate);

                        // was last update before days to remind?
                        if (now.after(remindeDate) || now.equals(remindeDate)) {

                            if (sessionHow.equals("email")) {
                                Session session = sessionAccessor.loadSession(sessionInfo.getSessionid(), null, null);
                                actionHandler
                                        .sendEmail("session", sessionEmail,
                                                sessionInfo, null, session);
                                session.setDidReminder(true);
                                sessionAccessor.saveSession(session.getId());
                            } else
                                if (sessionHow.equals("callback")) {
                                    actionHandler
                                            .doCallback("session",
                                                    sessionCallback,
                                                    sessionInfo.getSessionid());
                                    sessionDAO.setDidReminderForSession(sessionInfo.getSessionid());
                                }
                        }
                    }
            }

            Log.jlog.info("Reminder cron job stop");
        }
    }

    /**
     * If the properties are reloaded the init method must invoked to set the new configuration.
     */
    @Override
    public void propertiesRealoded() {
        // Only the callback events are refreshed; injected field values are not changed by this
        // call.
        init();
    }
}
