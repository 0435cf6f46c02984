/*
 * Renders the "signapp" view, filling the model with the translated messages as one JSON string,
 * language settings, global configuration flags, a public key in PEM form and, when a session can
 * be found, settings taken from that session. The session comes from the sessionid parameter or,
 * if that is absent, from a pairing code looked up in the mobile pairing store. Exceptions thrown
 * by the handler go to the base service's exception handling.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.security.RSAEncryptionUtil;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignMobilePairingService;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.PairingCode;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.utils.KeystoreUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class InSignAppViewController {

    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    @Autowired
    @Qualifier("sessionConfigImmutable")
    private ISessionConfigImmutable sessionConfigImmutable;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("inSignMobilePairingService")
    protected InSignMobilePairingService mobilePairingService;

    @Autowired
    private RSAEncryptionUtil encutil;

    @Autowired
    @Qualifier("keystoreUtils")
    private KeystoreUtils keyutils;

    @RequestMapping(value = "/signapp", method = RequestMethod.GET)
    @Secured({"CONTENT_OWNER", "CONTENT_ALLOWNULLSESSION"})
    public String signapp(@RequestParam(value = "sessionid", required = false) Session session, @RequestParam(value = "code", required = false) String code, ModelMap model, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The code is handed back to the view only when given; without one the model has no "code"
        // attribute at all.
        if (code != null)
            model.addAttribute("code", code);

        Map<String, String> messages = baseservice.messages(request).getMessages();
        ObjectMapper mapper = new ObjectMapper();
        // The message map is serialised here, so the view gets a single JSON string rather than a
        // map.
        model.addAttribute("messages", mapper.writeValueAsString(messages));

        // A pairing code is consulted only when no sessionid was sent; an unknown code leaves
        // session null, and the session-based attributes below are then skipped or defaulted.
        if (code != null && session == null) {
            PairingCode pairingCode = mobilePairingService.getPairingStore().getPairingCode(code, false);
            if (pairingCode != null) {
                session = baseservice.getSession(pairingCode.getSessionID());
            }
        }

        if (session != null) {
            // A null PhotoApplosEnabled counts as false; the null check keeps the Boolean from
            // being unboxed while null.
            model.addAttribute("fotoApplos", session.getSessionConfigMutable().getPhotoApplosEnabled() != null && session.getSessionConfigMutable().getPhotoApplosEnabled());
        }

        baseservice.addModelLanguage(null, model, request);

        model.addAttribute("devMode", this.sessionConfigImmutable.isDevMode());
        model.addAttribute("unpairOnLock", this.sessionConfigImmutable.isUnpairOnLock());
        model.addAttribute("isNoGPS", this.sessionConfigImmutable.isNoGPS());
        model.addAttribute("touchDevices", this.sessionConfigImmutable.getTouchDevices());
        model.addAttribute("applos", true);
        // All carriage returns and line feeds are stripped from the PEM text, so the key reaches
        // the view as one line.
        model.addAttribute("checkkey", keyutils.writeKeyToPem(encutil.getEncryptionCertificateBiometricData().getPublic()).replaceAll("[\\r\\n]", ""));
        // Without a session the analytics ID is an empty string, not null.
        model.addAttribute("analyticsid", session != null ? session.getSessionConfigMutable().getGoogleAnalyticsID() : "");
        return "signapp";
    }

    /**
     * Catches any exception from this controller's handlers and lets the base service write the
     * error response.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setMobilePairingService(InSignMobilePairingService mobilePairingService) {
        this.mobilePairingService = mobilePairingService;
    }

    public InSignMobilePairingService getMobilePairingService() {
        return mobilePairingService;
    }

}
