/*
 * Demo entry that creates no signing session. It redirects the browser to the URL that
 * api.createVorgangsverwaltungURL builds from the callback URL, and it is listed in the DEMOS,
 * GALLERY and PRAXIS views for ROLE_INSIGN_USER with order value 60.
 */
package de.is2.sign.demo.demosessions.shared;

import de.is2.sign.aufrufer.model.demosessions.DemoSession;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Component
@Scope("prototype")
@SessionAttributes("sessionid")
public class DemoSessionVorgangsverwaltung extends DemoSession {

	public DemoSessionVorgangsverwaltung() {
	}

	@Override
	public String getUIGrouping() {
		return "top,right";
	}

	@Override
	public RedirectView start(String callbackURL) throws Exception {
		// The false flag uses the returned URL as it is, without the servlet context path in front
		// of it.
		return new RedirectView(api.createVorgangsverwaltungURL(callbackURL)
				.toString(), false);
	}

	@Override
	public String[] getSecurityGroups() {
		return new String[] { "ROLE_INSIGN_USER" };
	}

	@Override
	public Views[] getViews() {
		return new Views[] { Views.DEMOS, Views.GALLERY, Views.PRAXIS };
	}

	@Override
	public int getOrder() {
		return 60;
	}

}
