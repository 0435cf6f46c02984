/*
 * Prototype-scoped demo session that starts a signing session on the PDF at
 * demosessions/is2/Maklervollmacht.pdf with form editing switched on, using the base class helper;
 * it sits in the top,left group with order value 30.
 */
package de.is2.sign.demo.demosessions.is2.praxisbeispieleShowcase;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Component
@Scope("prototype")
@SessionAttributes("sessionid")
public class DemoSessionPraxisMakler extends PraxisDemos {

	public DemoSessionPraxisMakler() {
	}

	public String getUIGrouping() {
		return "top,left";
	}

	@Override
	public RedirectView start(String callbackURL) throws Exception {
		return startHelper(callbackURL, "demosessions/is2/Maklervollmacht.pdf",
				true);
	}

	public int getOrder() {
		return 30;
	}

}
