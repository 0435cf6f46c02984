/*
 * Shared base for the showcase demos that load one PDF into a new signing session. Every subclass
 * is limited to ROLE_INSIGN_GROUP_INTERESSENT and listed only under the PRAXIS view. startHelper
 * first calls createConfigureHelper to build the configuration, then has the API create the
 * session and redirects the browser to that session's start URL.
 */
package de.is2.sign.demo.demosessions.is2.praxisbeispieleShowcase;

import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.aufrufer.model.demosessions.DemoSession;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import java.io.IOException;

import org.springframework.web.servlet.view.RedirectView;

public abstract class PraxisDemos extends DemoSession {

	@Override
	public String[] getSecurityGroups() {
		return new String[] { "ROLE_INSIGN_GROUP_INTERESSENT" };
	}

	public Views[] getViews() {
		return new Views[] { Views.PRAXIS };
	}

	protected RedirectView startHelper(String callbackURL, final String pfad,
			final boolean enableFormEditing)
			throws Exception {

		InSignConfigurationData cfg = createConfigureHelper(callbackURL, pfad,
				enableFormEditing);
		// The session is created before its start URL is requested. The false flag uses that URL
		// as it is, without the servlet context path in front.
		return new RedirectView(api.createStartURL(api.createSession(cfg)).toString(), false);
	}


	public InSignConfigurationData createConfigureHelper(String callbackURL,
			final String pfad, final boolean enableFormEditing) throws IOException {
		// Upload and extern are switched on and aushaendigenPflicht is switched off for the whole
		// session, and the display name comes from getHeadline.
		InSignConfigurationData configData = InSignConfigurationBuilder.createSessionConfiguration();
		final JSONConfigureSession cfg = configData.getConfigureSession();
		cfg.setUploadEnabled(true);
		cfg.setAushaendigenPflicht(false);
		cfg.setExternEnabled(true);
		cfg.setDisplayname(getHeadline());

		// The document name is looked up under the message key demo.<getName()>.dokname, so each
		// subclass gets its own entry, for example demo.X.dokname for a demo named X.
		final JSONConfigureDocument createDok = api.createDok(configData, false, true, messages.getMessage("demo." + getName() + ".dokname"), pfad);
		// The flag is set on the document object returned by createDok.
		createDok.setAllowFormEditing(enableFormEditing);
		cfg.setCallbackURL(callbackURL);

		return configData;
	}
}
