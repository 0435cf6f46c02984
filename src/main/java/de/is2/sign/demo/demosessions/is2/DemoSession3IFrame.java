/*
 * Starts a signing session meant to be shown embedded. It builds a session configuration titled
 * with the inherited headline, enables upload, adds two demo PDFs through the inherited api,
 * creates the session and fetches its start URL. The browser is then redirected, relative to the
 * application context, to the local embedded page, which receives that start URL as the
 * urlToInSignSession query parameter. Its order value is 210.
 */
package de.is2.sign.demo.demosessions.is2;

import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.view.RedirectView;

@Component
@Scope("prototype")
public class DemoSession3IFrame extends Demos {

    @Override
    public RedirectView start(String callbackURL) throws Exception {

        final InSignConfigurationData configData = InSignConfigurationBuilder.createSessionConfiguration();

        final JSONConfigureSession cfg = configData.getConfigureSession();

        cfg.setDisplayname(getHeadline());
        cfg.setUploadEnabled(true);

        api.createDok(configData, false, true, "Antrag BU", "demosessions/is2/Antrag Nürnberger BU.pdf");
        api.createDok(configData, false, true, "Einheitsantrag KV", "demosessions/is2/Antrag KV.pdf");

        String createSession = api.createStartURL(api.createSession(configData)).toString();

        return new RedirectView("/start/embedded?urlToInSignSession=" + createSession, true);
    }

    @Override
    public int getOrder() {
        return 210;
    }
}
