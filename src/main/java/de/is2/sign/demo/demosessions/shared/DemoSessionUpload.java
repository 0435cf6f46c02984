/*
 * Demo session that opens a signing session with no document in it and uploading switched on, so
 * the user can add files. Both start overloads build the same configuration: a display name taken
 * from the current local time, plus the browser callback URL used both as the normal callback and
 * as the completion callback. The two-argument form also sets a server-side callback URL. The API
 * then creates the session, and the browser goes to its start URL, used as it is and not
 * context-relative. The demo appears in the GALLERY and PRAXIS views for ROLE_INSIGN_USER.
 */
package de.is2.sign.demo.demosessions.shared;

import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.aufrufer.model.demosessions.DemoSession;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Component
@Scope("prototype")
@SessionAttributes("sessionid")
public class DemoSessionUpload extends DemoSession {

	public DemoSessionUpload() {
	}

	public String getUIGrouping() {
		return "top,left";
	}
	
	@Override
	public RedirectView start(String callbackURL) throws Exception {
		final InSignConfigurationData configData = InSignConfigurationBuilder.createSessionConfiguration();
		final JSONConfigureSession cfg = configData.getConfigureSession();
		// Date.toLocaleString formats with the JVM's default locale and time zone, so the wording
		// of the session name depends on the server settings.
		cfg.setDisplayname("Vorgang " + new Date().toLocaleString());
		cfg.setUploadEnabled(true);
		cfg.setCallbackURL(callbackURL);
		cfg.setCallbackURLForAbschliessen(callbackURL);
		return new RedirectView(api.createStartURL(api.createSession(configData)).toString(), false);
	}

	@Override
	public RedirectView start(String callbackURL, String serverSideCallback) throws Exception {
		final InSignConfigurationData configData = InSignConfigurationBuilder.createSessionConfiguration();
		final JSONConfigureSession cfg = configData.getConfigureSession();
		cfg.setDisplayname("Vorgang " + new Date().toLocaleString());
		cfg.setUploadEnabled(true);
		cfg.setCallbackURL(callbackURL);
		cfg.setCallbackURLForAbschliessen(callbackURL);
		// This is the only thing that sets this overload apart from the single-argument start.
		cfg.setServerSidecallbackURL(serverSideCallback);
		return new RedirectView(api
				.createStartURL(api.createSession(configData)).toString(), false);
	}

	@Override
	public String[] getSecurityGroups() {
		return new String[] { "ROLE_INSIGN_USER" };
	}
	
	public Views[] getViews() {
		return new Views[] { Views.GALLERY, Views.PRAXIS };
	}

	public int getOrder() {
		return 50;
	}
}
