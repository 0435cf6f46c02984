/*
 * QES variant of the base flow with order 240. Its hook adds an insurance application PDF and a
 * SEPA mandate PDF before the base creates the session. getType reports "qes", which the base
 * copies into the QES configuration.
 */
package de.is2.sign.demo.demosessions.is2;

import de.is2.insign.javapi.InSignConfigurationData;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.SessionAttributes;

@Component
@Scope("prototype")
@SessionAttributes({
        "sessionid"
})
public class DemoSession6QES extends DemoSessionQESBasis {
    @Override
    protected void beforeFeedInSign(InSignConfigurationData cfg) throws IOException {
        api.createDok(cfg, false, true, "Insurance Application",
                "demosessions/is2/Insurance Application.pdf");
        api.createDok(cfg, false, true, "SEPA Mandate", "demosessions/is2/SEPA mandate.pdf");
    }

    @Override
    protected String getType() {
        return "qes";
    }

    @Override
    public int getOrder() {
        return 240;
    }
}
