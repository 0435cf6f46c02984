/*
 * Gathers all annotations shown for a document into JSONAnnotation objects, mostly through the
 * Dozer mapper. It draws on four sources: stored images, signature fields, form-field markers and
 * freely added annotations. getAnnotations concatenates these lists and sorts them with the
 * comparator built from the session's additional-values JSON. Which signatures appear depends on
 * the session mode and, for extern multi-user sessions, on the roles of the extern user found
 * through securityInfo. Signature images are returned as base64 PNG data URLs, rendered from
 * stroke lines when no bitmap is stored.
 */
package de.is2.sign.service.annotation;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.SignPadInfoMessage;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ImageAnnotationData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.utils.FormFieldUtils;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerBeanMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class AnnotationProcessor {

    @Autowired
    @Qualifier("securityInfo")
    private SecurityInfo securityInfo;
    
    @Autowired
    @Qualifier("dozerBeanMapper")
    private DozerBeanMapper beanMapper;

    @Autowired
    @Qualifier("documentParser")
    private DocumentParser documentParser;

    @Autowired
    @Qualifier("signature2Image")
    private Signature2Image signature2Image;

    @Autowired
    @Qualifier("documentAccessor")
    private DocumentAccessor documentAccessor;

    @Autowired
    @Qualifier("signPadInfoMessage")
    private SignPadInfoMessage signPadInfoMessage;

    @Autowired
    @Qualifier("formFieldUtils")
    private FormFieldUtils fieldUtils;

    @Value("${berater.timezone}")
    private String beraterTimezone;

    @Autowired
    private BiPROAutoConfigure biproautoconfig;

    @Autowired
    private AnnotationComparatorFactory annotationComparatorFactory;

    /**
     * Collections.sort is stable, so annotations with equal keys keep this insertion order:
     * images, then signatures, then form markers, then manual annotations.
     */
    public Collection<JSONAnnotation> getAnnotations(Session session, Document doc, String tan, final HttpServletRequest request) throws Exception {
        List<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();
        ret.addAll(getImageAnnotations(doc));
        ret.addAll(getSignatureAnnotations(session, doc, tan, request));
        ret.addAll(getAnnotationMarkers(doc));
        ret.addAll(getManuallyAddedAnnotations(doc));

        sort(session, doc, ret);

        return ret;
    }

    /**
     * Sorts the list in place. If the additional values cannot be parsed, the error is logged with
     * the document id and the list keeps its order.
     */
    public void sort(Session session, Document doc, List<JSONAnnotation> annotationList) {
        try {
            String additionalValues = session.getSessionConfigMutable().getAdditionalValues();
            HashMap valueMap = null;
            if (StringUtils.isNotBlank(additionalValues)) {
                // The additional values are a JSON object. Its top-level entries become the map
                // the comparator factory reads its order keys from.
                valueMap = new ObjectMapper().readValue(additionalValues, HashMap.class);
            } else {
                valueMap = new HashMap();
            }
            Collections.sort(annotationList, this.annotationComparatorFactory.create(valueMap, doc));
        } catch (Exception e) {
            Log.jlog.error("Error Parsing additionalValues " + doc.getId(), e);
        }
    }

    protected String convertnulltoempty(String wert) {
        return wert == null ? "" : wert;
    }

    /**
     * Runs two passes. The first covers every signature configuration. The second adds stored
     * signatures whose id had no configuration, which on original documents is the only source of
     * signature images. processedIDs keeps the second pass from adding a configured signature a
     * second time.
     */
    public Collection<JSONAnnotation> getSignatureAnnotations(Session session,Document doc, String tan, final HttpServletRequest request) throws Exception {
        Collection<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();
        Set<String> externUserRoles = findRolesforExternUser(session);
        final List<String> processedIDs = new ArrayList<String>();
        Iterator<SignatureConfig> it = doc.getSignatureConfigMap().iterator();
        while (it.hasNext()) {

            final SignatureConfig elem = it.next();
            // The id is recorded before the hidden check, so the stored data of a hidden
            // configured signature is also kept out of the second pass.
            processedIDs.add(elem.getId());
            if (false == fieldUtils.isHidden(elem)) {
                // In extern multi-user sessions, a signature is returned only when the current
                // extern user holds its role or extern role. With no matching extern user the role
                // set is null and no configured signature is returned.
                if (session.isMultipleUsers() && session.isExtern()) {
                    SignatureData signdata = doc.getSignature(elem.getId());
                    if (hasSignatureRole(externUserRoles, elem)) {
                        ret.add(createSignatureInfo(doc, tan, elem.getId(), elem, signdata, request, session));
                    } else {
                        Log.jlog.debug("ExternUser not in Role for Signature: " + elem.getId());
                    }
                } else {
                    JSONAnnotation annotation = createSignatureInfo(doc, tan, elem.getId(), elem, doc.getSignature(elem.getId()), request, session);
                    // In role-based sessions, the check with true decides "berater" first, the
                    // check with false then decides "kunde", and if neither passes the role stays
                    // as mapped.
                    if( session.getSessionConfigMutable().isSignatureRoleBased() ){
                        if( biproautoconfig.canRoleBasedSignatureBeSignedInSingleUserMode(elem, session, null, null, true ) ){
                            annotation.setRole("berater");
                        }else if( biproautoconfig.canRoleBasedSignatureBeSignedInSingleUserMode(elem, session, null, null, false ) ){
                            annotation.setRole("kunde");
                        }
                    }
                    ret.add(annotation);
                }
            }
        }

        //bei originaldokumenten werden keine SignatureConfigs angelegt, d.h. Bilderinformationen kommen nur aus den Signaturdaten
        Iterator<SignatureData> it2 = doc.getSignatureMap().iterator();
        while (it2.hasNext()) {
            SignatureData signdata = it2.next();
            SignatureConfig conf = doc.getSignatureConfig(signdata.getId());
            if (!processedIDs.contains(signdata.getId())) {
                JSONAnnotation anno = createSignatureInfo(doc, tan, signdata.getId(), null, signdata, request, session);
                if (conf != null) {
                    anno.setExternRole(conf.getExternRole());
                }
                ret.add(anno);
            }
        }

        return ret;
    }

    /**
     * Returns true on the first role equal to the configuration's role or extern role. A null role
     * set never matches.
     */
    private boolean hasSignatureRole(Set<String> externUserRoles, SignatureConfig elem) {
        if (externUserRoles != null) {
            Iterator<String> roles = externUserRoles.iterator();
            while (roles.hasNext()) {
                String next = roles.next();
                if (next.equals(elem.getRole()) || (next.equals(elem.getExternRole()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the extern token's user id against the session's extern users. If several users
     * share the id, the last one's roles win. Without an extern user the result is null.
     */
    private Set<String> findRolesforExternUser(Session session) {
        Set<String> roles = null;
        Set<ExternUser> externUserList = session.getExternUserList();
        if (securityInfo.getExternUSER() != null) {
            String userid = securityInfo.getExternUSER().getExternTokenData().getUserid();
            for (ExternUser user : externUserList) {
                if (userid.equals(user.getUserid())) {
                    roles = user.getRoles();
                }
            }
        }
        return roles;
    }

    /**
     * Builds one signature_marker annotation from an optional configuration and optional stored
     * data. The configuration supplies the mapped fields, the pad message text, transparency and
     * movability. Stored data fills in a missing position and the image. Any failure is logged and
     * rethrown wrapped, with its message appended.
     */
    protected JSONAnnotation createSignatureInfo(Document doc, String tan, String signatureId, final SignatureConfig config, final SignatureData data, final HttpServletRequest request, final Session session) throws Exception {
        try {
            JSONAnnotation ret = new JSONAnnotation();

            if (config != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                sdf.setTimeZone(TimeZone.getTimeZone(beraterTimezone));

                ret = beanMapper.map(config, JSONAnnotation.class);

                if (config.getPosition() != null) {
                    ret.setPosition(beanMapper.map(config.getPosition(), JSONPagePosition.class));
                }

                String nachname = convertnulltoempty(config.getNachname());
                String vorname = convertnulltoempty(config.getVorname());
                String displayname = convertnulltoempty(config.getDisplayname());

                // The pad message can span lines, and each newline becomes <br/> so the text
                // renders as HTML.
                String text = signPadInfoMessage.createMessage(
                        convertnulltoempty(vorname),
                        convertnulltoempty(nachname),
                        convertnulltoempty(displayname),
                        convertnulltoempty(tan),
                        request
                ).replaceAll("\n", "<br/>");
                ret.setText(text);

                if (config.getBackgroundcolor() == null) {
                    ret.setTransparent(true);
                }
                // Only signatures whose configuration source is "editor" can be moved. A signature
                // without a configuration is always movable.
                ret.setMoveable("editor".equals(config.getSource()));
            } else {
                ret.setMoveable(true);
            }

            ret.setId(signatureId);
            ret.setType("signature_marker");
            // A configured signature is required only if its flag is TRUE, so null counts as not
            // required. An unconfigured one is always required.
            ret.setRequired((config != null) ? BooleanUtils.isTrue(config.getRequired()) : true);
            // The configuration's posindex wins when it is set, then the data's, then 0. Example:
            // no config and data posindex 3 gives 3, and a config with null posindex and data with
            // 3 also gives 3.
            ret.setPosindex(config != null && config.getPosindex() != null ? (config.getPosindex() != null ? config.getPosindex().intValue() : 0) : (data != null ? (data.getPosindex() != null ? data.getPosindex().intValue() : 0) : 0));

            if (data != null) {
                // The stored position is used only when the configuration gave none, so a
                // configured position always takes precedence.
                if (ret.getPosition() == null && data.getPosition() != null) {
                    ret.setPosition(beanMapper.map(data.getPosition(), JSONPagePosition.class));
                }

                if (data.getSignatureBitmap() != null && data.getSignatureBitmap().length() > 0) {
                    // A stored bitmap that is already a PNG data URL is passed through unchanged,
                    // otherwise the data URL prefix is added to the raw base64.
                    if (data.getSignatureBitmap().startsWith("data:image/png;base64,")) {
                        ret.setSignatureBitmap(data.getSignatureBitmap());
                    } else {
                        ret.setSignatureBitmap("data:image/png;base64," + data.getSignatureBitmap());
                    }
                } else if (data.getLines() != null && data.getLines().size() > 0) {

                    Image image;
                    // Lines are rendered with the aspect ratio of the page the signature sits on,
                    // taken from the configured position first, then the stored one. With no
                    // position at all, 0.0 is passed for both arguments.
                    if (config != null && config.getPosition() != null) {
                        image = getSignature2Image().createSignatureImageAWT(data, getDocumentParser().getPageAspectRatio(doc, config.getPosition().getPage()), session.getSessionConfigMutable().getSignTimestampFormat());
                    } else if (data != null && data.getPosition() != null) {
                        image = getSignature2Image().createSignatureImageAWT(data, getDocumentParser().getPageAspectRatio(doc, data.getPosition().getPage()), session.getSessionConfigMutable().getSignTimestampFormat());
                    } else {
                        image = getSignature2Image().createSignatureImageAWT(data, 0.0, 0.0, session.getSessionConfigMutable().getSignTimestampFormat());
                    }

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    ImageIO.write((RenderedImage) image, "PNG", buffer);
                    buffer.flush();
                    ret.setSignatureBitmap("data:image/png;base64," + DatatypeConverter.printBase64Binary(buffer.toByteArray()));
                }
            }

            return ret;
        } catch (Exception e) {
            Log.jlog.error("Kann BIPRO Signaturfeld nicht erzeugen.", e);
            throw new Exception("Kann Signatur nicht erzeugen: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns nothing for documents that are not forms. Each field configuration yields one
     * marker: from its default text when the document has no value for it yet, or from the stored
     * annotation with the configuration mapped over it. The type is "annotation_marker_" plus the
     * field type, and fields without a background colour are transparent.
     */
    public Collection<JSONAnnotation> getAnnotationMarkers(Document doc) {
        Collection<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();

        if (doc.isFormular()) {
            Iterator<AnnotationConfiguration> it = doc.getAnnotationConfigMap().iterator();
            while (it.hasNext()) {
                final AnnotationConfiguration elem = it.next();
                if (!doc.hasAnnotation(elem.getId())) {
                    JSONAnnotation mappedelem = beanMapper.map(elem, JSONAnnotation.class);

                    mappedelem.setType("annotation_marker_" + elem.getType());
                    if (!elem.getType().endsWith("checkbox") && !elem.getType().endsWith("radio")) {
                        mappedelem.setText(elem.getDefaulttext());
                    } else {
                        // Checkbox and radio texts are normalised to "true" or "false" by
                        // mapCheckboxValue.
                        mappedelem.setText(mapCheckboxValue(elem.getDefaulttext(), elem));
                    }

                    if (elem.getBackgroundcolor() == null) {
                        mappedelem.setTransparent(true);
                    }

                    ret.add(mappedelem);
                } else {
                    AnnotationData annot = doc.getAnnotation(elem.getId());
                    JSONAnnotation mappedelem = beanMapper.map(annot, JSONAnnotation.class);
                    if (elem.getType().endsWith("combo")) {
                        // For combo fields the stored possible values are emptied before the
                        // configuration is mapped onto the same object.
                        mappedelem.setPossibleValues(new String[0]);
                    }

                    beanMapper.map(elem, mappedelem);

                    mappedelem.setType("annotation_marker_" + elem.getType());
                    if (!elem.getType().endsWith("checkbox") && !elem.getType().endsWith("radio")) {
                        mappedelem.setText(annot.getText());
                    } else {
                        mappedelem.setText(mapCheckboxValue(annot.getText(), elem));
                    }

                    if (elem.getBackgroundcolor() == null) {
                        mappedelem.setTransparent(true);
                    }

                    ret.add(mappedelem);
                }
            }
        }

        return ret;
    }

    /**
     * The number of possible values decides the rule. With none, "true" or "yes" ignoring case
     * gives true. With one, "true" ignoring case or an exact, case-sensitive match of that value
     * gives true. With more, only "true" ignoring case does. Example: values ["On"] with text "On"
     * gives "true", and with "on" gives "false".
     */
    protected String mapCheckboxValue(final String text, final AnnotationConfiguration cfg) {
        final String strYes = "Yes";
        final String strTrue = "true";
        final String strFalse = "false";

        int size = cfg.getPossibleValues().size();

        if (size == 0) {
            // switch
            if (!(text.equalsIgnoreCase(strTrue) || text.equalsIgnoreCase(strYes))) {
                return strFalse;
            }

            return strTrue;
        } else if (size == 1) {
            // checkbox
            if (!(text.equalsIgnoreCase(strTrue) || text.equals(cfg.getPossibleValues().get(0)))) {
                return strFalse;
            }

            return strTrue;
        }

        // radio
        if (!text.equalsIgnoreCase(strTrue)) {
            return strFalse;
        }

        return strTrue;
    }

    /**
     * Returns annotations that have no field configuration, since configured ones are produced by
     * getAnnotationMarkers. Iteration holds the annotation map's monitor, so code that changes the
     * map while synchronized on it waits. A missing type becomes "text", and these annotations are
     * never required.
     */
    public Collection<JSONAnnotation> getManuallyAddedAnnotations(Document doc) {
        Collection<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();
        synchronized (doc.getAnnotationMap()) {
            Iterator<AnnotationData> it = doc.getAnnotationMap().iterator();
            while (it.hasNext()) {
                final AnnotationData elem = it.next();

                //nur Annotation ohne AnnotationConfig werden bearbeitet
                if (!doc.hasAnnotationConfig(elem.getId())) {
                    JSONAnnotation mappedelem = beanMapper.map(elem, JSONAnnotation.class);
                    mappedelem.setPosition(beanMapper.map(elem.getPosition(), JSONPagePosition.class));

                    mappedelem.setType(elem.getType() != null ? "annotation_marker_" + elem.getType() : "text");
                    mappedelem.setRequired(false);

                    ret.add(mappedelem);
                }
            }
        }
        return ret;
    }

    /**
     * True only for BiPRO documents with at least one configured signature that has not been
     * signed yet.
     */
    public boolean hasSignaturMarkerAnnotations(Document doc) throws Exception {

        if (doc.isBiPRO()) {
            Iterator<SignatureConfig> it = doc.getSignatureConfigMap().iterator();
            while (it.hasNext()) {
                SignatureConfig elem = it.next();
                if (!doc.hasSignature(elem.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each stored image becomes an "image" annotation with its position mapped separately.
     */
    protected Collection<JSONAnnotation> getImageAnnotations(Document doc) {
        Collection<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();

        Iterator<ImageAnnotationData> it = doc.getImageMap().iterator();
        while (it.hasNext()) {
            ImageAnnotationData value = it.next();
            JSONAnnotation mappedelem = beanMapper.map(value, JSONAnnotation.class);
            mappedelem.setPosition(beanMapper.map(value.getPosition(), JSONPagePosition.class));

            mappedelem.setType("image");

            ret.add(mappedelem);
        }

        return ret;
    }

    /**
     * Lets the mapper be supplied directly instead of by Spring injection.
     */
    public void setBeanMapper(DozerBeanMapper beanMapper) {
        this.beanMapper = beanMapper;
    }

    public DozerBeanMapper getBeanMapper() {
        return beanMapper;
    }

    public void setDocumentParser(DocumentParser documentParser) {
        this.documentParser = documentParser;
    }

    /**
     * createSignatureInfo reaches the parser and the image renderer through these getters, so an
     * overriding getter changes how signature images are rendered.
     */
    public DocumentParser getDocumentParser() {
        return documentParser;
    }

    public void setSignature2Image(Signature2Image signature2Image) {
        this.signature2Image = signature2Image;
    }

    public Signature2Image getSignature2Image() {
        return signature2Image;
    }

    public void setDocumentAccessor(DocumentAccessor documentAccessor) {
        this.documentAccessor = documentAccessor;
    }

    public DocumentAccessor getDocumentAccessor() {
        return documentAccessor;
    }

    public void setSignPadInfoMessage(SignPadInfoMessage signPadInfoMessage) {
        this.signPadInfoMessage = signPadInfoMessage;
    }

    public SignPadInfoMessage getSignPadInfoMessage() {
        return signPadInfoMessage;
    }

    public void setFieldUtils(FormFieldUtils fieldUtils) {
        this.fieldUtils = fieldUtils;
    }

    public FormFieldUtils getFieldUtils() {
        return fieldUtils;
    }

    public void setBiproautoconfig(BiPROAutoConfigure biproautoconfig) {
        this.biproautoconfig = biproautoconfig;
    }

    public BiPROAutoConfigure getBiproautoconfig() {
        return biproautoconfig;
    }

    public void setAnnotationComparatorFactory(AnnotationComparatorFactory annotationComparatorFactory) {
        this.annotationComparatorFactory = annotationComparatorFactory;
    }

    public AnnotationComparatorFactory getAnnotationComparatorFactory() {
        return annotationComparatorFactory;
    }

}
