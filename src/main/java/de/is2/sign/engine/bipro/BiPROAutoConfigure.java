/*
 * Reads the signature field configurations that the injected DocumentReaderBIPRO262 finds in a
 * document and merges them into the document's own configurations. Existing values win field by
 * field, except that position is taken over for "api" sourced entries. After merging, the
 * document's configurations are checked against the session when signing is role based. Each
 * configuration needs a role that some enabled primary or secondary signing channel may sign. The
 * allowed channels and roles come from merging optional request values over the mutable session
 * config. The singleton keeps no per-call state; the only field is the reader.
 */
package de.is2.sign.engine.bipro;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.service.rest.json.JSONSignConfig;
import de.is2.sign.service.rest.json.JSONSignatureRoleConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Qualifier("biPROAutoConfigure")
public class BiPROAutoConfigure {

    /**
     * Reader used for all document inspection. It can also be replaced through setBiproreader.
     */
    @Autowired
    @Qualifier("documentReaderBIPRO262")
    private DocumentReaderBIPRO262 biproreader;

    /**
     * Returns true only when the reader found at least one field configuration, but the document
     * is changed and validated either way. A SignatureReadException from validation propagates
     * even when nothing was found. A DocumentStoreException inside the loop stops merging the
     * remaining fields, is only logged, and validation still runs on whatever was added so far.
     */
    public boolean autoConfigureBiPRO262Document(Document doc, Session session) throws IOException, DocumentStoreException, SignatureReadException {
        doc.setHasSignedSignatureFields(biproreader.hasSignedSignatureFields(doc));
        // A document that already carries signed signature fields must not have its form content
        // edited any more.
        if (doc.isHasSignedSignatureFields()) {
            doc.setAllowFormEditing(false);
        }

        // The session flags decide whether hidden signature fields are reported and whether the
        // reader works in role-based mode.
        List<SignatureConfig> signatureConfigs = biproreader.findBiPRO262SignatureConfigs(doc, session.getSessionConfigMutable().isShowHiddenSignatures(), session.getSessionConfigMutable().isSignatureRoleBased());
        if (signatureConfigs.size() > 0) {
            try {
                for (SignatureConfig bpfield : signatureConfigs) {
                    // Existing configurations are matched by the field reference of the reader's
                    // position, so both sources must agree on that reference to be merged.
                    SignatureConfig cfg = doc.getSignatureConfig(bpfield.getPosition().getFieldref());
                    if (cfg == null) {
                        cfg = bpfield;
                    } else {
                        // The old entry is merged only if it could be removed first. If removal
                        // fails, cfg stays the unmerged existing entry and is added back as it
                        // was.
                        if (cfg != null && bpfield != null && doc.removeSignatureConfig(cfg)) {
                            cfg = mergeSignatureConfigField(cfg, bpfield);
                        }
                    }
                    //Qualifizierte elektronischen Unterschrift gesondert behandeln
                    if(QESData.QES_SIGNATURE_ID.equals(cfg.getId())) {
                        cfg.setVisibility("HIDDEN");
                    }
                    // Adds either the new reader entry or the merged replacement for the removed
                    // one.
                    doc.addSignatureConfig(cfg);
                }
                // Serialization errors here are not caught by the DocumentStoreException handler
                // and leave the method as IOException.
                Log.jlog.info("new Signatureconfigs " + new ObjectMapper().writeValueAsString(doc.getSignatureConfigMap()));
            } catch (DocumentStoreException e) {
                Log.jlog.debug("Error reading bipro fields", e);
            }
        }
        /* Validate Field */
        validateRoleBaseSignatureFields(doc, session, null, null);

        if (signatureConfigs.size() > 0) {
            return true;
        }
        return false;
    }
    /**
     * Does nothing unless the session is role based. Otherwise it throws on the first
     * configuration that lacks a role or that no enabled channel can sign. The second exception
     * argument is a message key.
     */
    public void validateRoleBaseSignatureFields(Document doc, Session session, JSONSignConfig signaturePossibilities, JSONSignatureRoleConfig singleUserRoleBasedSignatures) throws SignatureReadException {
        /*RoleBased Signature Field Test*/
        if (session.getSessionConfigMutable().isSignatureRoleBased()) {
            for (SignatureConfig cfg : doc.getSignatureConfigMap()) {
                if (StringUtils.isEmpty(cfg.getRole())) {
                    throw new SignatureReadException("No techrole found for field " + cfg.getId(), "upload.error.sigconfigfailed.norolefound");
                }
                // Passing null for the primary flag lets either the primary or the secondary path
                // make the field signable.
                if(!canRoleBasedSignatureBeSignedInSingleUserMode(cfg, session, signaturePossibilities, singleUserRoleBasedSignatures, null)) {
                    throw new SignatureReadException("No sign possibility for field " + cfg.getId() + " with techrole " + cfg.getRole(), "upload.error.sigconfigfailed.nosignpossibility");
                }
            }
        }
    }

    /**
     * Fills each null property of the existing cfg from the reader's bpfield and mutates and
     * returns cfg itself. Non-null values in cfg are kept, so for example an existing role "kunde"
     * is not replaced by a reader role "berater". Position and source follow the separate rules
     * below.
     */
    private SignatureConfig mergeSignatureConfigField(SignatureConfig cfg, SignatureConfig bpfield) {

        // Position is also replaced when cfg came from the API, even if it already has one.
        // Example: cfg source "api" with a position and bpfield with a position gives bpfield's
        // position.
        if ((cfg.getPosition() == null || "api".equals(cfg.getSource())) && bpfield.getPosition() != null) {
            cfg.setPosition(bpfield.getPosition());
        }

        if (cfg.getRole() == null && bpfield.getRole() != null) {
            cfg.setRole(bpfield.getRole());
        }

        if (cfg.getDisplayname() == null && bpfield.getDisplayname() != null) {
            cfg.setDisplayname(bpfield.getDisplayname());
        }

        if (cfg.getAnrede() == null && bpfield.getAnrede() != null) {
            cfg.setAnrede(bpfield.getAnrede());
        }

        if (cfg.getVorname() == null && bpfield.getVorname() != null) {
            cfg.setVorname(bpfield.getVorname());
        }

        if (cfg.getNachname() == null && bpfield.getNachname() != null) {
            cfg.setNachname(bpfield.getNachname());
        }

        if (cfg.getGebdat() == null && bpfield.getGebdat() != null) {
            cfg.setGebdat(bpfield.getGebdat());
        }

        if (cfg.getOrt() == null && bpfield.getOrt() != null) {
            cfg.setOrt(bpfield.getOrt());
        }

        if (cfg.getPosindex() == null && bpfield.getPosindex() != null) {
            cfg.setPosindex(bpfield.getPosindex());
        }

        if (cfg.getRequired() == null && bpfield.getRequired() != null) {
            cfg.setRequired(bpfield.getRequired());
        }

        if (cfg.getVersion() == null && bpfield.getVersion() != null) {
            cfg.setVersion(bpfield.getVersion());
        }
        if (cfg.getShowdate() == null && bpfield.getShowdate() != null) {
            cfg.setShowdate(bpfield.getShowdate());
        }
        if (cfg.getShowlocation() == null && bpfield.getShowlocation() != null) {
            cfg.setShowlocation(bpfield.getShowlocation());
        }
        if (cfg.getShowtext() == null && bpfield.getShowtext() != null) {
            cfg.setShowtext(bpfield.getShowtext());
        }
        if (cfg.getMisc() == null && bpfield.getMisc() != null) {
            cfg.setMisc(bpfield.getMisc());
        }
        if (cfg.getSignatureexists() == null && bpfield.getSignatureexists() != null) {
            cfg.setSignatureexists(bpfield.getSignatureexists());
        }
        if (cfg.getAppendonly() == null && bpfield.getAppendonly() != null) {
            cfg.setAppendonly(bpfield.getAppendonly());
        }
        if (cfg.getTechid() == null && bpfield.getTechid() != null) {
            cfg.setTechid(bpfield.getTechid());
        }

        if (cfg.getFont() == null && bpfield.getFont() != null) {
            cfg.setFont(bpfield.getFont());
        }
        if (cfg.getMaxlen() == null && bpfield.getMaxlen() != null) {
            cfg.setMaxlen(bpfield.getMaxlen());
        }
        if (cfg.getExactlen() == null && bpfield.getExactlen() != null) {
            cfg.setExactlen(bpfield.getExactlen());
        }
        if (cfg.getScript() == null && bpfield.getScript() != null) {
            cfg.setScript(bpfield.getScript());
        }

        if (cfg.getBackgroundcolor() == null && bpfield.getBackgroundcolor() != null) {
            cfg.setBackgroundcolor(bpfield.getBackgroundcolor());
        }

        if (cfg.getBordercolor() == null && bpfield.getBordercolor() != null) {
            cfg.setBordercolor(bpfield.getBordercolor());
        }
        if (cfg.getBordersize() == null && bpfield.getBordersize() != null) {
            cfg.setBordersize(bpfield.getBordersize());
        }
        if (cfg.getBorderstyle() == null && bpfield.getBorderstyle() != null) {
            cfg.setBorderstyle(bpfield.getBorderstyle());
        }
        if (cfg.getQuickinfo() == null && bpfield.getQuickinfo() != null) {
            cfg.setQuickinfo(bpfield.getQuickinfo());
        }
        if (cfg.getVisibility() == null && bpfield.getVisibility() != null) {
            cfg.setVisibility(bpfield.getVisibility());
        }
        if (cfg.getTextcolor() == null && bpfield.getTextcolor() != null) {
            cfg.setTextcolor(bpfield.getTextcolor());
        }

        if (cfg.getTextalign() == null && bpfield.getTextalign() != null) {
            cfg.setTextalign(bpfield.getTextalign());
        }

        if (cfg.getSize() == null && bpfield.getSize() != null) {
            cfg.setSize(bpfield.getSize());
        }

        /*Origin can be API and will be overwrite from BIPRO Configuration.*/
        if ("api".equals(cfg.getSource()) && "pdf".equals(bpfield.getSource())) {
            cfg.setSource("pdf");
        }

        return cfg;
    }

    /**
     * Delegates directly to the reader.
     */
    public ReadWriteAbility canReadOrWrite(Document doc) {
        return biproreader.canReadOrWrite(doc);
    }

    /**
     * isPrimaerunterschrift selects which paths are checked: null checks both, true checks only
     * the primary path, false checks only the secondary path. Each path also needs at least one
     * enabled channel in the merged possibilities. Example: false with appKundeSupport true and
     * role "kunde" gives true, while the same call with true gives false unless a primary channel
     * and role match.
     */
    public boolean canRoleBasedSignatureBeSignedInSingleUserMode(SignatureConfig cfg, @NotNull Session session, JSONSignConfig signaturePossibilities, JSONSignatureRoleConfig singleUserRoleBasedSignatures, Boolean isPrimaerunterschrift) {
        JSONSignConfig mergedSignaturePossibilities = mergeSignaturePossibilities(signaturePossibilities, session);
        JSONSignatureRoleConfig mergedSignatureRolesForSingleUserMode = mergeSingleUserRoleBasedSignaturePossibilities(singleUserRoleBasedSignatures, session);
        boolean isPrimaerUnterschriftGefragt = (isPrimaerunterschrift != null) ? isPrimaerunterschrift : true;
        boolean isSekundaerUnterschriftGefragt = (isPrimaerunterschrift != null) ? !isPrimaerunterschrift : true;
        return canRoleBasedSignatureBeSignedInSingleUserMode(cfg, mergedSignatureRolesForSingleUserMode.getRollenZuPrimaerUnterschrift(), mergedSignatureRolesForSingleUserMode.getRollenZuSekundaerUnterschrift(), isPrimaerUnterschriftGefragt && isPrimaerUnterschriftMoeglich(mergedSignaturePossibilities), isSekundaerUnterschriftGefragt && isSekundaerUnterschriftMoeglich(mergedSignaturePossibilities));
    }


    /**
     * A role without an allowed and enabled path is rejected, and a null role is always rejected.
     * For the primary path, the role list must contain "*" or the exact role, or the role must be
     * "berater" in any case. The secondary path works the same way with "kunde". The built-in
     * roles pass even when the lists are null, but only if their path is enabled.
     */
    protected boolean canRoleBasedSignatureBeSignedInSingleUserMode(SignatureConfig cfg, ArrayList<String> rollenZuPrimaerUnterschrift, ArrayList<String> rollenZuSekundaerUnterschrift, boolean primaerUnterschriftMoeglich, boolean sekundaerUnterschriftMoeglich) {
        String unterschriftsRolle = cfg.getRole();
        if(null == unterschriftsRolle) {
            return false;
        }
        if(primaerUnterschriftMoeglich && ((null != rollenZuPrimaerUnterschrift && (rollenZuPrimaerUnterschrift.contains("*") || rollenZuPrimaerUnterschrift.contains(unterschriftsRolle))) || "berater".equalsIgnoreCase(unterschriftsRolle))) {
            return true;
        }
        if(sekundaerUnterschriftMoeglich && ( (null != rollenZuSekundaerUnterschrift && (rollenZuSekundaerUnterschrift.contains("*") || rollenZuSekundaerUnterschrift.contains(unterschriftsRolle))) || "kunde".equalsIgnoreCase(unterschriftsRolle))) {
            return true;
        }
        return false;
    }


    /**
     * Null flags count as false, so the primary path is enabled only when at least one of the five
     * channel flags is Boolean.TRUE. The argument must not be null; the merged config passed in
     * never is.
     */
    protected static boolean isPrimaerUnterschriftMoeglich(JSONSignConfig signaturePossibilities) {
        if( !(BooleanUtils.isTrue(signaturePossibilities.getAppSupport()) ||
                BooleanUtils.isTrue(signaturePossibilities.getApplosPerEmail()) ||
                BooleanUtils.isTrue(signaturePossibilities.getApplosPerSms()) ||
                BooleanUtils.isTrue(signaturePossibilities.getUpadSupport()) ||
                BooleanUtils.isTrue(signaturePossibilities.getApplosPerTouch())))  {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rule as for the primary path, over the three customer channel flags.
     */
    protected static boolean isSekundaerUnterschriftMoeglich(JSONSignConfig signaturePossibilities) {
        if( !(BooleanUtils.isTrue(signaturePossibilities.getAppKundeSupport()) ||
                BooleanUtils.isTrue(signaturePossibilities.getApplosKundePerEmail()) ||
                BooleanUtils.isTrue(signaturePossibilities.getApplosKundePerSms()))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Never returns null. With no session every flag stays null, which disables both paths. For
     * the flags merged with toBooleanDefaultIfNull, a request value overrides the mutable session
     * value, and the result is always non-null.
     */
    private static JSONSignConfig mergeSignaturePossibilities(JSONSignConfig input, Session session) {
        JSONSignConfig mergedSignaturePossibillities = new JSONSignConfig();
        if(null == session) {
            Log.jlog.warn("no session found for merging signaturepossibilities. continue with empty signaturepossibility set.");
            return mergedSignaturePossibillities;
        }
        if(null == input) {
            input = new JSONSignConfig();
        }
        SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();
        ISessionConfigImmutable sessionConfigImmutable = session.getSessionConfigImmutable();
        /* values from the request take precedence over the mutable session config */
        /* upadSupport additionally falls back to the immutable session config if neither the request nor the mutable config sets it */
        mergedSignaturePossibillities.setUpadSupport(BooleanUtils.toBooleanDefaultIfNull(input.getUpadSupport(), BooleanUtils.toBooleanDefaultIfNull(sessionConfigMutable.getUpadSupport(), sessionConfigImmutable.isUpadSupport()) ));
        mergedSignaturePossibillities.setAppSupport(BooleanUtils.toBooleanDefaultIfNull(input.getAppSupport(), sessionConfigMutable.getAppSupport()));
        mergedSignaturePossibillities.setApplosPerEmail(BooleanUtils.toBooleanDefaultIfNull(input.getApplosPerEmail(), sessionConfigMutable.getApplosSupportSendPerMail()));
        mergedSignaturePossibillities.setApplosPerSms(BooleanUtils.toBooleanDefaultIfNull(input.getApplosPerSms(), sessionConfigMutable.getApplosSupportSendPerSms()));
        // Unlike the other flags, applosPerTouch is copied as is and stays null when neither the
        // request nor the mutable config sets it.
        mergedSignaturePossibillities.setApplosPerTouch(input.getApplosPerTouch() != null ? input.getApplosPerTouch() : sessionConfigMutable.getApplosPerTouch() != null ? sessionConfigMutable.getApplosPerTouch() : null);
        mergedSignaturePossibillities.setAppKundeSupport(BooleanUtils.toBooleanDefaultIfNull(input.getAppKundeSupport(), sessionConfigMutable.getAppKundeSupport()));
        mergedSignaturePossibillities.setApplosKundePerEmail(BooleanUtils.toBooleanDefaultIfNull(input.getApplosKundePerEmail(), sessionConfigMutable.getApplosKundeSupportSendPerMail()));
        mergedSignaturePossibillities.setApplosKundePerSms(BooleanUtils.toBooleanDefaultIfNull(input.getApplosKundePerSms(), sessionConfigMutable.getApplosKundeSupportSendPerSms()));
        return mergedSignaturePossibillities;
    }

    /**
     * The input null check runs before the session check, but with no session both lists stay
     * null, leaving only the built-in "berater" and "kunde" roles signable. A non-null request
     * list replaces the session list entirely rather than being added to it. Example: session
     * primary roles [a, b] and request [c] give [c].
     */
    public static JSONSignatureRoleConfig mergeSingleUserRoleBasedSignaturePossibilities(JSONSignatureRoleConfig input, Session session) {
        JSONSignatureRoleConfig mergedSignatureRolesForSingleUserMode = new JSONSignatureRoleConfig();
        if(null == input) {
            input = new JSONSignatureRoleConfig();
        }

        if(null == session) {
            Log.jlog.warn("no session found for merging signaturerolesforsingleusermode. continue with empty signaturerolesforsingleusermode set.");
            return mergedSignatureRolesForSingleUserMode;
        }
        SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();
        mergedSignatureRolesForSingleUserMode.setRollenZuPrimaerUnterschrift(sessionConfigMutable.getRollenZuPrimaerUnterschrift());
        mergedSignatureRolesForSingleUserMode.setRollenZuSekundaerUnterschrift(sessionConfigMutable.getRollenZuSekundaerUnterschrift());
        if(null != input.getRollenZuPrimaerUnterschrift()) {
            mergedSignatureRolesForSingleUserMode.setRollenZuPrimaerUnterschrift(input.getRollenZuPrimaerUnterschrift());
        }
        if(null != input.getRollenZuSekundaerUnterschrift()) {
            mergedSignatureRolesForSingleUserMode.setRollenZuSekundaerUnterschrift(input.getRollenZuSekundaerUnterschrift());
        }
        return mergedSignatureRolesForSingleUserMode;
    }

    /**
     * Replaces the reader used by every later call on this shared instance.
     */
    public void setBiproreader(DocumentReaderBIPRO262 biproreader) {
        this.biproreader = biproreader;
    }

    public DocumentReaderBIPRO262 getBiproreader() {
        return biproreader;
    }
}
