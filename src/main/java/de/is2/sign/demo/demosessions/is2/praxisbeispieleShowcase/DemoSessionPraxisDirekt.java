/*
 * Demo session that creates no signing session of its own: start sends the browser to a fixed path
 * inside this application instead.
 */
package de.is2.sign.demo.demosessions.is2.praxisbeispieleShowcase;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Component
@Scope("prototype")
@SessionAttributes("sessionid")
public class DemoSessionPraxisDirekt extends PraxisDemos {

	public DemoSessionPraxisDirekt() {
	}

	public String getUIGrouping() {
		return "bottom";
	}

	@Override
	public RedirectView start(String callbackURL) throws Exception {
		// The true flag makes the path relative to the servlet context, so the application's
		// context path is put in front of it.
		return new RedirectView("/start/demo_Direktversicherung", true);
	}

	public int getOrder() {
		return 100;
	}

}
