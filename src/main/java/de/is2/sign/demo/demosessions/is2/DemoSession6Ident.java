/*
 * Identification variant of the QES base flow. The base builds the session and its QES test
 * person, and this class adds a single Antrag PDF through the hook and reports type "ident" with
 * order 230.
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
public class DemoSession6Ident extends DemoSessionQESBasis {
    @Override
    protected void beforeFeedInSign(InSignConfigurationData cfg) throws IOException {
        api.createDok(cfg, false, true, "Antrag", "demosessions/is2/Antrag.pdf");
    }

    @Override
    protected String getType() {
        return "ident";
    }

    @Override
    public int getOrder() {
        return 230;
    }
}
