/*
 * A demo entry with order 200 that creates no signing session itself. start never uses the
 * callback URL and redirects, relative to the application context, to the local session
 * configuration page.
 */
package de.is2.sign.demo.demosessions.is2;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.view.RedirectView;

@Component
@Scope("prototype")
public class DemoSession1KonfigurationUeberSchnittstelle extends Demos {

	@Override
	public RedirectView start(final String callbackURL) {
		return new RedirectView("/start/sessionKonfigurieren", true);
	}

	@Override
	public int getOrder() {
		return 200;
	}
}
