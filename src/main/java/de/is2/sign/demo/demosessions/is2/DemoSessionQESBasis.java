/*
 * A shared start flow for the QES and identification demos, written as a template method. start
 * builds a session configuration with the headline, upload and callback URL, and attaches a QES
 * configuration filled with fixed test person data and the subclass's getType. It then calls
 * beforeFeedInSign so the subclass can add documents or signature fields, and only after that
 * creates the session. The browser goes straight to the returned start URL without a context
 * prefix.
 */
package de.is2.sign.demo.demosessions.is2;

import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONQESConfig;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.view.RedirectView;

public abstract class DemoSessionQESBasis extends Demos {

    @Override
    public RedirectView start(final String callbackURL) throws Exception {

        InSignConfigurationData configData = InSignConfigurationBuilder.createSessionConfiguration();
        JSONConfigureSession cfg = configData.getConfigureSession();

        cfg.setDisplayname(getHeadline());
        cfg.setUploadEnabled(true);
        cfg.setCallbackURL(callbackURL);

        // test person data for the QES
        final JSONQESConfig qesConfig = new JSONQESConfig();
        qesConfig.setType(getType());
        qesConfig.setUsername("<qes-username>");
        qesConfig.setPassword("<qes-password>");
        qesConfig.setBirthday(getTestDate());
        qesConfig.setCity("Musterstatt");
        qesConfig.setCountry("DE");
        qesConfig.setFirstNames("X-MANUALTEST-HAPPYPATH");
        qesConfig.setLastNames("Mustermann");
        qesConfig.setGender("male");
        // retrieve additional parameter from 'current' http request!
        final String extra = RequestService.getCurrentHttpRequest().getParameter("extra");
        if (StringUtils.isNotBlank(extra)) {
            // the additional parameter is passed to InSign as mobile phone
            qesConfig.setMobilePhone(extra);
        } else {
            qesConfig.setMobilePhone(null);
        }

        qesConfig.setNationality("DE");
        qesConfig.setPlaceOfBirth("Musterhausen");
        qesConfig.setStreet("Musterstraße");
        qesConfig.setStreetNumber("50");
        qesConfig.setZipCode("123456");
        // The QES configuration is attached before the hook runs, so beforeFeedInSign already sees
        // it complete and may still change it.
        cfg.setQesConfig(qesConfig);

        // insert test documents
        beforeFeedInSign(configData);

        // create session
        return new RedirectView(api.createStartURL(api.createSession(configData)).toString(), false);
    }

    protected Date getTestDate() {
        Calendar cal = Calendar.getInstance();
        // clear() resets every field, including the time of day and milliseconds; without it, the
        // result would carry the current clock time. The zone is set before set(), so 2 January
        // 1980 is read as midnight UTC.
        cal.clear();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(1980, Calendar.JANUARY, 2);
        return cal.getTime();
    }

    /**
     * Supports additional InSign configuration after base settings are set.
     */
    protected abstract void beforeFeedInSign(InSignConfigurationData cfg) throws IOException;

    /**
     * 
     * @return 'qes' or 'ident'
     */
    protected abstract String getType();
}
