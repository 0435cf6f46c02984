/*
 * QES variant with order 250 that defines its own signature fields as well as reporting type
 * "qes". The hook adds the Angebot PDF and then gives every document in the session configuration
 * two fields. One field uses the QESData QES signature ID as both its ID and its field reference,
 * and the other is a required ordinary field with ID "dummy".
 */
package de.is2.sign.demo.demosessions.is2;

import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.sign.service.model.QESData;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSignature;
import de.is2.sign.service.rest.json.JSONPagePosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.SessionAttributes;

@Component
@Scope("prototype")
@SessionAttributes({
        "sessionid"
})
public class DemoSession6QESoverAPI extends DemoSessionQESBasis {

    @Override
    protected void beforeFeedInSign(InSignConfigurationData cfg) throws IOException {
        api.createDok(cfg, false, true, "Angebot", "demosessions/is2/Angebot.pdf");
        // QES Sign field added to ALL Documents
        final Collection<JSONConfigureDocument> documents = cfg.getConfigureSession().getDocuments();
        // This loop runs after createDok, so the Angebot just added is included. Each document
        // gets its own new list holding both fields.
        for (JSONConfigureDocument doc : documents) {
            // demo - add a 'normal' sign field!
            final Collection<JSONConfigureSignature> signatures = new ArrayList<>();
            signatures.add(this.getQESSignField());
            signatures.add(this.getNormalSignField());
            doc.setSignatures(signatures);
        }
    }

    private JSONConfigureSignature getQESSignField() {
        JSONConfigureSignature signcfg = new JSONConfigureSignature();
        final JSONPagePosition position = new JSONPagePosition();
        position.setPage(0);
        // The box ends at 1.0 on both axes: x runs from 0.8 plus a width of 0.2, and y from 0.95
        // plus a height of 0.05.
        position.setX0(0.8);
        position.setY0(0.95);
        position.setW(0.2);
        position.setH(0.05);
        // we must set the fieldref property to QESData.QES_SIGNATURE_ID(!)
        position.setFieldref(QESData.QES_SIGNATURE_ID);
        signcfg.setPosition(position);
        signcfg.setId(QESData.QES_SIGNATURE_ID);
        return signcfg;
    }

    private JSONConfigureSignature getNormalSignField() {
        JSONConfigureSignature signcfg = new JSONConfigureSignature();
        final JSONPagePosition position = new JSONPagePosition();
        position.setPage(0);
        position.setX0(0.2);
        position.setY0(0.1);
        position.setW(0.3);
        position.setH(0.03);
        // Field reference and ID carry the same value, as with the QES field. The box spans x 0.2
        // to 0.5 and y 0.1 to 0.13.
        position.setFieldref("dummy");
        signcfg.setPosition(position);
        signcfg.setId("dummy");
        signcfg.setRequired(true);
        return signcfg;
    }

    @Override
    protected String getType() {
        return "qes";
    }

    @Override
    public int getOrder() {
        return 250;
    }
}
