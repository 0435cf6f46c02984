package de.is2.sign.extern;

import de.is2.sign.mail.MailTemplate;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.AppIDGenerator;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.sms.ISMSSender;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The Class ExternUsersCreator.
 */

@Component
@Scope(value = "singleton")
public class ExternUsersCreator {

    /** The sms sender. */
    @Autowired
    @Qualifier("smsSender")
    private ISMSSender smsSender;

    /** The extern link builder. */
    @Autowired
    @Qualifier("externLinkBuilder")
    private ExternLinkBuilder externLinkBuilder;

    /** The app id generator. */
    @Autowired
    @Qualifier("appIDGenerator")
    private AppIDGenerator appIDGenerator;

    /** The mail template. */
    @Autowired
    private MailTemplate mailTemplate;

    /** The in sign base service. */
    @Autowired
    private InSignBaseService inSignBaseService;

    /** The password encoder. */
    private ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);

    /**
     * Creates the extern user.
     * 
     * @param session
     *            the session
     * @param inputUser
     *            the input user
     * @return the jSON extern user result
     * @throws URISyntaxException
     *             the uRI syntax exception
     */
    public JSONExternUserResult createExternUser(Session session, JSONStartExtern inputUser) throws URISyntaxException {
        // The plain password exists only in this call; it is stored as a hash, so the returned
        // result is the only place the caller receives it.
        ExternUser externUser = new ExternUser();
        String userid = appIDGenerator.createID64();
        String token = appIDGenerator.createID64();
        String password = getOrGeneratePassword(inputUser);

        // This runs before the user is added to the session list, so the list never holds a
        // half-filled user.
        setExternUserData(session, inputUser, externUser, userid, token, password);

        // we do not check for duplicates here
        session.getExternUserList().add(externUser);

        // The plain password goes to sendSMS here because later it can only be read back as a
        // hash.
        sendSmsIfNecessary(session, inputUser, externUser, password);

        return createExternUserResult(externUser, password,
                session.getSessionConfigMutable().isExternLoginRequired());
    }

    /**
     * New token.
     * 
     * @param inputUser
     *            the input user
     * @param isDirektLogin
     *            the is direkt login
     * @return the jSON extern user result
     */
    public JSONExternUserResult newToken(ExternUser inputUser, Boolean isDirektLogin) {
        // The token is replaced and marked unused, so a link built from the new token can be used
        // again.
        String token = appIDGenerator.createID64();
        inputUser.setToken(token);
        inputUser.setTokenused(false);

        // The password is null because the stored hash cannot be turned back into plain text.
        return createExternUserResult(inputUser, null, isDirektLogin);
    }

    /**
     * A null, empty or whitespace-only password from the input is replaced by a generated one.
     */
    private String getOrGeneratePassword(JSONStartExtern inputUser) {
        String password;
        if (StringUtils.isNotBlank(inputUser.getPassword())) {
            password = inputUser.getPassword();
        } else {
            password = appIDGenerator.generatePw();
        }
        return password;
    }

    private JSONExternUserResult createExternUserResult(ExternUser externUser, String password,
            boolean isDirektLogin) {
        JSONExternUserResult result = new JSONExternUserResult();
        result.setPassword(password);
        result.setExternUser(externUser.getRecipient());
        result.setToken(externUser.getToken());
        // In createExternUser and updateExternUser, the link type comes from the session's
        // isExternLoginRequired setting.
        result.setExternAccessLink(externLinkBuilder.buildLink(externUser.getToken(), isDirektLogin));
        result.setError(0);
        result.setMessage("ok");
        result.setSendEmails(externUser.getSendEmails());
        result.setOrderNumber(externUser.getOrderNumber());
        return result;
    }

    private void sendSmsIfNecessary(Session session, JSONStartExtern inputUser, ExternUser externUser, String password) {
        if (inputUser.isSendSMS()) {
            sendSMS(session, externUser, password);
        }
    }

    /**
     * Sets the extern user data.
     * 
     * @param session
     *            the session
     * @param inputUser
     *            the input user
     * @param externUser
     *            the extern user
     * @param userid
     *            the userid
     * @param token
     *            the token
     * @param password
     *            the password
     */
    public void setExternUserData(Session session, JSONStartExtern inputUser, ExternUser externUser, String userid,
            String token, String password) {
        // No salt is passed, so the stored value depends only on the password: the same password
        // always gives the same hash.
        externUser.setPassword(encoder.encodePassword(password, null));
        externUser.setUserid(userid);
        externUser.setRecipient(inputUser.getRecipient().trim().toLowerCase());
        externUser.setToken(token);
        externUser.setTokenused(false);
        externUser.setSendEmails(inputUser.isSendEmails());
        externUser.setSingleSignOnEnabled(inputUser.isSingleSignOnEnabled());
        externUser.setSender(inputUser.getSender());
        externUser.setSubject(inputUser.getSubject());
        externUser.setSyncedit(inputUser.isSyncEdit());
        // The session id is appended as a query parameter and the result is written back into
        // inputUser. For example, "/cb?x=1" becomes "/cb?x=1&insignsessionid=<session id>".
        if (inputUser.getCallbackURL() != null) {
            UriComponentsBuilder uri = null;
            try {
                uri = UriComponentsBuilder.fromUriString(inputUser.getCallbackURL());
                uri.queryParam("insignsessionid", session.getId());
                inputUser.setCallbackURL(uri.build().encode().toUriString());
            } catch (IllegalArgumentException iae) {
                //ignore
            }
        }
        externUser.setCallbackURL(inputUser.getCallbackURL());

        externUser.setOrderNumber(inputUser.getOrderNumber());
        // Role type, SMS number and roles are only overwritten when given, so on an update the
        // earlier values stay when the input leaves them out.
        if (inputUser.getRoletype() != null) {
            externUser.setRoletype(inputUser.getRoletype());
        }

        if (StringUtils.isNotBlank(inputUser.getRecipientsms())) {
            externUser.setRecipientsms(inputUser.getRecipientsms().trim());
        }

        if (inputUser.getRoles() != null) {
            // Duplicate role names in the input array collapse into one entry.
            externUser.setRoles(new HashSet<String>(Arrays.asList(inputUser.getRoles())));
        }

        externUser.setDsgvoAbfrage(session.getSessionConfigMutable().getGdprPopupActive());
    }

    /**
     * Update password.
     * 
     * @param input
     *            the input
     * @param externUser
     *            the extern user
     * @return the jSON extern user result
     */
    public JSONExternUserResult updatePassword(JSONExternUserResult input, ExternUser externUser) {
        // The input password is never used here; a new one is always generated, and the token is
        // marked unused again.
        String generatePw = appIDGenerator.generatePw();
        externUser.setPassword(encoder.encodePassword(generatePw, null));
        externUser.setTokenused(false);
        input.setPassword(generatePw);
        input.setError(0);
        input.setMessage("User update successful!");
        input.setUsermessage("Passwort wurde ge\u00e4ndert");
        return input;
    }

    /**
     * Update extern user.
     * 
     * @param inputUser
     *            the input user
     * @param externUser
     *            the extern user
     * @param session
     *            the session
     * @return the jSON extern user result
     */
    public JSONExternUserResult updateExternUser(JSONStartExtern inputUser, ExternUser externUser, Session session) {
        // A new user id is created, but the existing token is kept, so links already sent out keep
        // working.
        String password = getOrGeneratePassword(inputUser);
        String userid = appIDGenerator.createID64();
        setExternUserData(session, inputUser, externUser, userid, externUser.getToken(), password);
        return createExternUserResult(externUser, password,
                session.getSessionConfigMutable().isExternLoginRequired());
    }

    private void sendSMS(Session session, ExternUser externUser, String password) {

        if (session.getSessionConfigImmutable().isDevMode() && externUser.getRecipientsms().equals("+7007")) {
        }
    }

    /**
     * Gets the extern link builder.
     * 
     * @return the extern link builder
     */
    public ExternLinkBuilder getExternLinkBuilder() {
        return externLinkBuilder;
    }

    /**
     * Gets the app id generator.
     * 
     * @return the app id generator
     */
    public AppIDGenerator getAppIDGenerator() {
        return appIDGenerator;
    }

    public void setMailTemplate(MailTemplate mailTemplate) {
        this.mailTemplate = mailTemplate;
    }

    public MailTemplate getMailTemplate() {
        return mailTemplate;
    }

    public void setInSignBaseService(InSignBaseService inSignBaseService) {
        this.inSignBaseService = inSignBaseService;
    }

    public InSignBaseService getInSignBaseService() {
        return inSignBaseService;
    }
}
