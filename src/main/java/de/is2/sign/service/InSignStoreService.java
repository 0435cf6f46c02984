/*
 * Spring MVC controller under /rest/store that saves what clients change in session documents:
 * annotations, empty and filled signature fields, single signatures sent by a signing device, and
 * photo uploads. Each write path takes the per-session lock from baseservice.getSemaphore, reloads
 * the session inside it, changes Document objects, and saves the session through the session
 * accessor when load balancing is active. A filled signature passes a role check, a check of its
 * ":::"-separated encrypted raw data through RSAEncryptionUtil and a bitmap check. It is then
 * embedded by the sign engine, passed to the created callback and cleaned. After signatures and
 * photo uploads, InSignProcessService sends notifications to the pc client and paired mobiles.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.callback.SignatureCreatedCallback;
import de.is2.sign.engine.ColorConverter;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.model.signature.ICommonAnnotationData;
import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.SignatureInfo;
import de.is2.sign.security.NoDocumentException;
import de.is2.sign.security.RSAEncryptionUtil;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.annotation.ANNOTATIONTYPE;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.RessourceNotFoundException;
import de.is2.sign.service.model.accessor.SignatureAccessor;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureStoreException;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONDocumentData;
import de.is2.sign.service.rest.json.JSONPhotoUpload;
import de.is2.sign.service.rest.json.JSONSendNotification;
import de.is2.sign.service.rest.json.JSONSendNotificationResponse;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.sign.service.rest.json.JSONStoreSignatureResult;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.TimeUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/rest/store")
public class InSignStoreService {

	/**
	 * Embeds a SignatureData into the document through addSignature in both signature paths.
	 */
	@Autowired
	@Qualifier("signEngine")
	protected ISignEngine signengine;

	@Autowired
	@Qualifier("securityInfo")
	protected SecurityInfo securityInfo;

	/**
	 * Resolves a document from the session and a client docid in storeMultipleDocuments.
	 */
	@Autowired
	@Qualifier("documentAccessor")
	protected DocumentAccessor documentAccessor;

	/**
	 * Finds the user id for a session and builds and sends the notifications for signature and
	 * photo events.
	 */
	@Autowired
	@Qualifier("inSignProcessService")
	private InSignProcessService processservice;

	/**
	 * Does the actual work of the three photo upload endpoints.
	 */
	@Autowired
	private InSignConfigurationService configurationService;

	@Autowired
	@Qualifier("uploadHelper")
	private UploadHelper uploadHelper;

	/**
	 * Decodes client bitmaps for validateBitmap, and renders and encodes the signature image in
	 * createSignImage.
	 */
	@Autowired
	@Qualifier("signature2Image")
	private Signature2Image signature2Image;

	/**
	 * Supplies the per-session semaphores, the session accessor, request validation, the Dozer
	 * mapper, the message source and exception handling.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;

	/**
	 * Checks the encrypted raw signature block against its checksum part.
	 */
	@Autowired
	@Qualifier("rsaEncryptionUtil")
	private RSAEncryptionUtil rsaEncryptionUtil;

	/**
	 * Decides whether a request's user and pairing token belong to the customer or the adviser
	 * side, and lists temporary mobiles of a session.
	 */
	@Autowired
	private PairingStore pairingStore;

	/**
	 * Gives the registered mobile list of a user, which receives cancel notifications.
	 */
	@Autowired
	private UserAccessor userAccessor;

	/**
	 * Gives request-localized texts for the transport error messages in storeSignature.
	 */
	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource messageSource;

	/**
	 * Called once for each signature after the sign engine has embedded it.
	 */
	@Autowired
	@Qualifier("signatureCreatedCallback")
	private SignatureCreatedCallback signatureCreatedCallback;

	/**
	 * When balancing is active, every write path saves the session explicitly at its end so other
	 * cluster nodes see the change.
	 */
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	/**
	 * Adds request and session details to a new SignatureData before it is embedded.
	 */
	@Autowired
	private SignatureAccessor signatureAccessor;
	
	/**
	 * When true, encrypted data without a ":::" separator is accepted unchecked instead of
	 * rejected; data with a separator is still checked.
	 */
	@Value("${biodata.validation.disabled}")
	private boolean bioDataValidationDisabled;
	
	/**
	 * Selects the extended JSON check over the plain checksum check for encrypted raw data.
	 */
	@Value("${sign.check.extended}")
	private boolean signCheckExtended;
	
	@Autowired
	@Qualifier("colorConverter")
	private ColorConverter colorConverter;

	/**
	 * Applies a batch of per-document client state under the session lock. It returns early on a
	 * validation error, or on the first document whose filled signature fields give a nonzero
	 * error; documents handled before that keep their changes. Any exception, including
	 * NoDocumentException for an unknown docid, is rethrown as RessourceNotFoundException
	 * "error.processing".
	 */
	@DocumentedType(value = "Daten von mehreren Dokumenten abspeichern und eMails verschicken")
	@ResponseBody
	@RequestMapping(value = "/documents", method = RequestMethod.POST, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@Secured("CONTENT_OWNER")
	public JSONBasicResult storeMultipleDocuments(
			@RequestBody JSONSessionData data,
			@RequestParam(value = "sessionid") SessionLoadable sessionload,
			@RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
			HttpServletRequest request)
			throws SignatureStoreException, RessourceNotFoundException,
			ValidationException {

		// The first load only supplies the id for the semaphore; the reload inside the lock picks
		// up changes made by a request that held the lock before.
		Session session = sessionload.getSession();
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = sessionload.getSession();
			// A nonzero error from validation ends the call before anything in the session is
			// touched.
			JSONBasicResult ret = getBaseservice().validate(data,
					JSONBasicResult.class);
			if (ret.getError() != 0) {
				return ret;
			}

			if (data.getDisplaycustomer() != null) {
				session.setDisplaycustomer(data.getDisplaycustomer());
			}
			if (data.getDisplayname() != null) {
				session.setDisplayname(data.getDisplayname());
			}
			// When the popup is active and the client did not send the consent flag, the consent
			// query is reset for whoever is resolved as the session's user. If that is the session
			// user, the adviser flags are reset; otherwise the flag of the matching extern user is
			// reset, and an unknown extern user is ignored.
			if (session.getSessionConfigMutable().getGdprPopupActive()
					&& !data.isDsgvoAbfrage()) {
				String findUseridForDatenschutz = processservice
						.findUseridForSession(session, null);
				if (findUseridForDatenschutz.equals(session.getUser())) {
					session.getSessionConfigMutable().setDsgvoAbfrageBerater(
							false);
					session.getSessionConfigMutable().setDsgvoDeclinedBerater(
							false);
				} else {
					ExternUser externUser = session
							.findExternUser(findUseridForDatenschutz);
					if (externUser != null) {
						externUser.setDsgvoAbfrage(false);
					}
				}
			}
			try {
				// Set when any document of a non-extern session was changed, was not uploaded by
				// the user and must be read; after the loop this marks the original as no longer
				// handed out.
				boolean sessionHasbeenchanged = false;
				for (JSONDocumentData docData : data.getDocuments()) {

					Document doc = getDocumentAccessor().getDocument(session,
							docData.getDocid());

					if (doc == null) {
						throw new NoDocumentException();
					}

					doc.setHasbeenread(docData.isHasbeenread());

					// Extern sessions leave the document's hasbeenchanged flag as it was.
					if (!session.isExtern()) {
						final boolean docHasbeenchanged = docData.isHasbeenchanged();
						if (docHasbeenchanged) {
							if (!docData.isIsUploadedByUser()) {
								if (docData.isMustberead()) {
									sessionHasbeenchanged = true;
								}
							}
						}
						doc.setHasbeenchanged(docHasbeenchanged);
					}
					doc.setHasbeenedited(docData.isHasbeenedited());

					doc.setUserAusgefuellt(docData.isIsUserAusgefuellt());

					// Annotations, including deletions of signature markers, are handled first,
					// then placeholders for empty signature fields, then filled signatures, which
					// are the only step that can end the batch with an error.
					storeAndDeleteAnnotations(docData, doc, session);

					storeEmptySignatureFields(docData, doc);

					JSONBasicResult storeFilled = storeFilledSignatureFields(
							request, session, docData, doc);

					if (storeFilled.getError() != 0) {
						return storeFilled;
					}

					// A document that does not count as signed after this request keeps no signed
					// output, with or without bio data.
					if (!doc.hasBeenSigned()) {
						doc.setSignedDocument(null);
						doc.setSignedDocumentWithoutBioData(null);
					}
				}
				if (sessionHasbeenchanged) {
					session.setSessionAusgehaendigtOriginal(false);
				}
				if (balancingCookieHelper.isBalancingActive()) {
					Log.jlog.debug("Persist session for cluster " + session.getId());
					baseservice.getSessionAccessor().saveSession(session.getId());
				}
			} catch (Exception ex) {
				Log.jlog.error(ex);
				throw new RessourceNotFoundException("error.processing", ex);
			}

			// The result is validated again before it is returned.
			getBaseservice().validate(ret);

			return ret;
		}
	}
/**
 * For each annotation of the document: it deletes flagged entries and skips signature and image
 * types. Otherwise it builds an AnnotationData from the server configuration (fixed, not movable)
 * or from the client data (movable), resolves its tab index, normalises its type and text, stores
 * it with storeText and touches the session.
 */
@SuppressWarnings("deprecation")
protected void storeAndDeleteAnnotations(JSONDocumentData docData,
		Document doc, Session session) throws DocumentStoreException {

	for (JSONAnnotation field : docData.getAnnotations()) {

		String fieldType = field.getType();
		final String fieldId = field.getId();

		// A deleted signature_marker drops both its signature data and its signature config; any
		// other type is removed as an annotation.
		if (field.isDeleteit()) {
			if (ANNOTATIONTYPE.signature_marker.toString().equalsIgnoreCase(
					fieldType)) {
				doc.removeSignature(fieldId);
				SignatureConfig config = doc.getSignatureConfig(fieldId);
				if (config != null) {
					doc.removeSignatureConfig(config);
				}
			} else {
				doc.removeAnnotation(fieldId);
			}
			continue;
		} else if (ANNOTATIONTYPE.signature_marker.toString()
				.equalsIgnoreCase(fieldType)
				|| ANNOTATIONTYPE.image.toString().equalsIgnoreCase(fieldType)
				|| ANNOTATIONTYPE.signature.toString().equalsIgnoreCase(
						fieldType)) {
			// These types are not stored as text annotations; signature markers are handled by the
			// two signature passes.
			continue;
		}

		final AnnotationData annotation = new AnnotationData();

		final AnnotationConfiguration config = doc
				.getAnnotationConfig(fieldId);
		// A configured field takes its properties from the configuration and cannot be moved; of
		// the client data, only the text and a missing type are used below.
		if (config != null) {
			getBaseservice().getDozerBeanMapper()
					.map(config, annotation);
			annotation.setMoveable(false);
		} else {
			// A client-created annotation without possible values gets ["true"], so a checked
			// checkbox later maps to "true" through the single-value case of mapCheckboxValue.
			getBaseservice().getDozerBeanMapper().map(field,
					annotation);
			annotation.setServertimestamp(TimeUtil.getUTCTimeStamp());
			if (annotation.getPossibleValues() == null) {
				annotation.setPossibleValues(new ArrayList<String>());
				annotation.getPossibleValues().add("true");
			}
			annotation.setMoveable(true);
		}

		annotation.setId(fieldId);

		// Used below as the fallback source for the position and the type.
		AnnotationConfiguration domainannotation = doc
				.getAnnotationConfig(fieldId);

		if (config != null) {
			annotation.setPosindex(config.getPosindex());
		}

		// A posindex of null or 0 means it is not yet assigned. calcPosIndex needs a page, so the
		// position falls back to the configured one. Without any position the annotation is
		// skipped with a warning, and neither the document nor the session changes for it.
		if (annotation.getPosindex() == null
				|| annotation.getPosindex() == 0) {
			if (annotation.getPosition() == null) {
				if (domainannotation == null
						|| domainannotation.getPosition() == null) {
					Log.jlog.warn("Field " + annotation.getId()
							+ " has no Position skipping save for Annotation.");
					continue;
				} else {
					annotation.setPosition(domainannotation.getPosition());
				}
			}

			annotation.setPosindex(calcPosIndex(annotation, doc));
		}

		annotation.setServertimestamp(TimeUtil.getUTCTimeStamp());
		// A blank client type is replaced by the configured type, which is also written back into
		// the request field so the checks below see it.
		if (StringUtils.isBlank(fieldType)) {
			annotation.setType(domainannotation.getType());
			fieldType = domainannotation.getType();
			field.setType(fieldType);
		}

		// The annotation_marker_* types are stored under their short names; any other type stays
		// as mapped.
		if (fieldType.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_marker
				.toString())) {
			annotation.setType("marker");
		} else if (fieldType
				.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_text
						.toString())) {
			annotation.setType("text");
		} else if (fieldType
				.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_checkbox
						.toString())) {
			annotation.setType("checkbox");
		} else if (fieldType
				.equalsIgnoreCase(ANNOTATIONTYPE.annotation_marker_combo
						.toString())) {
			annotation.setType("combo");
		}

		// Checkbox and radio types store a normalised value instead of the raw client text.
		if (StringUtils.isNotBlank(fieldType)
				&& (fieldType.endsWith(ANNOTATIONTYPE.checkbox.toString()) || fieldType
						.endsWith(ANNOTATIONTYPE.radio.toString()))) {
			mapCheckboxValue(field.getText(), annotation.getPossibleValues(),
					annotation);
		} else {
			annotation.setText(field.getText());
		}

		doc.storeText(annotation, fieldId);

		// Touched once for each stored annotation.
		session.touch(true);
	}
}

/**
 * Gives each signature_marker field that has no line data and no encrypted data a placeholder
 * SignatureData, and a SignatureConfig if it had none, so the field exists as an unsigned
 * signature field. Deleted fields and other types are skipped.
 */
protected void storeEmptySignatureFields(JSONDocumentData docData,
		Document doc) {
	for (JSONAnnotation field : docData.getAnnotations()) {
		if (field.isDeleteit()
				|| !field.getType().equalsIgnoreCase("signature_marker")) {
			continue;
		}

		// Empty means no lines and no encrypted data: signature data with zero lines and an
		// encrypted string of "" counts as empty.
		boolean isEmpty = (field.getSignatureData() == null
				|| field.getSignatureData().getLines() == null || field
				.getSignatureData().getLines().size() == 0)
				&& (field.getSignatureDataEncrypted() == null || field
						.getSignatureDataEncrypted().length() == 0);

		if (isEmpty) {
			String id = field.getId();

			SignatureData signature = doc.getSignature(id);

			boolean createdNewSignConfig = false;
			SignatureConfig signatureConfig;
			// A missing config is created with source "editor". It is added to the map only after
			// the SignatureData exists, so it can copy that data's info first.
			if (doc.getSignatureConfig(id) == null) {
				signatureConfig = new SignatureConfig();
				signatureConfig.setSource("editor");
				createdNewSignConfig = true;
			} else {
				signatureConfig = doc.getSignatureConfig(id);
			}

			// An existing non-empty signature is left alone, so a placeholder never replaces a
			// signature.
			if (signature == null || signature.isEmpty()) {
				final SignatureData signdata = createModelSignature(doc, field,
						id, signature, signatureConfig);
				if (createdNewSignConfig) {
					signatureConfig.copyInfoFromSignData(signdata);
					doc.getSignatureConfigMap().add(signatureConfig);
				}
				// A data URL prefix is removed, so "data:image/png;base64,iVBOR" is stored as
				// "iVBOR"; a plain base64 string is stored unchanged.
				if (field.getSignatureBitmap() != null) {
					if (field.getSignatureBitmap().startsWith(
							"data:image/png;base64,")) {
						signdata.setSignatureBitmap(field
								.getSignatureBitmap().substring(
										"data:image/png;base64,".length()));
					} else {
						signdata.setSignatureBitmap(field
								.getSignatureBitmap());
					}
				}

				if (field.getExternRole() != null) {
					signatureConfig.setExternRole(field.getExternRole());
				}
				// An existing empty signature was updated in place by createModelSignature and is
				// already in the map; only a new object is added.
				if (signature == null) {
					doc.getSignatureMap().add(signdata);
				}
			}
		}
	}
}

/**
 * Works in two phases. The first collects new SignatureData for non-empty signature fields whose
 * stored signature is missing or empty and whose role is allowed. The second checks each one's
 * bitmap and encrypted data and embeds it. A failed signature sets error and message and the loop
 * goes on, so a later failure overwrites the message. Only raw data without a separator, with
 * validation enabled, returns at once, and signatures embedded before it stay. Error 1 means role
 * or transport, error 2 a blank bitmap.
 */
protected JSONBasicResult storeFilledSignatureFields(
		HttpServletRequest request, Session session,
		JSONDocumentData docData, Document doc) throws Exception {
	JSONBasicResult ret = new JSONBasicResult();
	ret.setError(0);
	Collection<SignatureData> newSignatures = new ArrayList<SignatureData>();
	// Records per id whether no signature existed, so after embedding only new objects are added
	// to the signature map.
	HashMap<String, Boolean> addToModelSignatures = new HashMap<String, Boolean>();
	for (JSONAnnotation field : docData.getAnnotations()) {
		if (field.isDeleteit()
				|| !field.getType().equalsIgnoreCase(
						ANNOTATIONTYPE.signature_marker.toString())) {
			continue;
		}

		boolean isEmpty = (field.getSignatureData() == null
				|| field.getSignatureData().getLines() == null || field
				.getSignatureData().getLines().size() == 0)
				&& (field.getSignatureDataEncrypted() == null || field
						.getSignatureDataEncrypted().length() == 0);

		if (!isEmpty) {
			String id = field.getId();

			SignatureData signature = doc.getSignature(id);

			SignatureConfig signatureConfig = doc.getSignatureConfig(id);

			// Outside dev mode, a field with role "berater" is always allowed. Any other role
			// needs the primary list to contain "*" or that role, and a null list rejects it.
			// Example: role "kunde" with list ["zeuge"] gives error 1 and the field is skipped.
			// This check reads the role of the field's signature config.
			if (session.getSessionConfigMutable().isSignatureRoleBased()
					&& !session.getSessionConfigMutable().isDevMode()) {
				ArrayList<String> rollenZuPrimaerUnterschrift = session
						.getSessionConfigMutable()
						.getRollenZuPrimaerUnterschrift();

				if (!"berater".equalsIgnoreCase(signatureConfig.getRole())
						&& (rollenZuPrimaerUnterschrift == null || (!rollenZuPrimaerUnterschrift
								.contains("*") && !rollenZuPrimaerUnterschrift
								.contains(signatureConfig.getRole())))) {
					ret.setError(1);
					ret.setMessage("Unterschrift in diesem Feld für die Rolle \""
							+ signatureConfig.getRole()
							+ "\" nicht erlaubt");
					continue;
				}
			}
			// An existing non-empty signature is skipped without an error, so a stored signature
			// cannot be replaced here.
			if (signature == null || signature.isEmpty()) {
				SignatureData signdata = createModelSignature(doc, field,
						id, signature, signatureConfig);
				// The configuration's display settings are copied before fillSignData adds the
				// request and session details.
				copyFromConfig(signatureConfig, signdata);
				signatureAccessor.fillSignData(request, session, doc, signdata);
				if (field.getSignatureBitmap() != null) {
					if (field.getSignatureBitmap().startsWith(
							"data:image/png;base64,")) {
						signdata.setSignatureBitmap(field
								.getSignatureBitmap().substring(
										"data:image/png;base64,".length()));
					} else {
						signdata.setSignatureBitmap(field
								.getSignatureBitmap());
					}
				}
				newSignatures.add(signdata);
				addToModelSignatures.put(id, signature == null);

				session.touch(true);
			}
		}
	}
	for (SignatureData signdata : newSignatures) {
		boolean signatureCheck = true;
		
		//Test der Bitmap. Dieser muss vor dem Einfügen der Signatur in PDF.
		if (StringUtils.isNotBlank(signdata.getSignatureBitmap())){
			// An image that cannot be decoded or is all one class of pixel gives error 2, and this
			// signature is not embedded.
			if (!validateBitmap(signdata.getSignatureBitmap())) {
				Log.jlog.error("alert.error.blankbitmapreceived");
				ret.setError(2);
				ret.setMessage("alert.error.blankbitmapreceived");
				continue;
			}
		}
		// The encrypted payload is the bio signature, the checksum and an optional image check,
		// joined by ":::". For "A:::B" that gives bio "A", checksum "B" and image check "".
		if(StringUtils.isNotBlank(signdata.getSignatureDataEncrypted())){
			// Neue Rohdatensignatur prüfen
			String[] signatureSeparated = signdata.getSignatureDataEncrypted().split(":::");

			// split never returns null, so a length of 1 means the separator is missing. With
			// validation disabled, the whole string is kept and the signature is embedded without
			// a check.
			if (null == signatureSeparated || signatureSeparated.length <= 1) {
				if (!bioDataValidationDisabled) {
					Log.jlog.error("alert.error.possibletransportmanipulation. data:"
						+ signdata.getSignatureDataEncrypted());
					ret.setError(1);
					ret.setMessage("alert.error.possibletransportmanipulation");
					return ret;
				}
			} else {

				String bioSignature = signatureSeparated[0];
				String encChecksum = signatureSeparated[1];
				String encImageCheck = "";
				if (signatureSeparated.length > 2) {
					encImageCheck = signatureSeparated[2];
				}
				try {
					if(signCheckExtended){
						// The extended check also gets the session, the signature, the image check
						// part and the document id.
						signatureCheck = rsaEncryptionUtil.checkBlockWithEncryptedJSON(encChecksum, bioSignature, session, signdata, encImageCheck, doc.getId());
					}else{
						signatureCheck = rsaEncryptionUtil.checkBlockWithEncryptedChecksum(bioSignature, encChecksum);
					}
					if (!signatureCheck) {

						Log.jlog.error("alert.error.possibletransportmanipulation. data:"
								+ signdata.getSignatureDataEncrypted());

						ret.setError(1);
						ret.setMessage("alert.error.possibletransportmanipulation");
						continue;

					} else {
						// After a passed check only the bio part is kept; the check parts are not
						// embedded.
						signdata.setSignatureDataEncrypted(bioSignature);
					}
				} catch (Exception ex) {

					// Any exception from the check counts as a failed check for this signature.
					Log.jlog.error("alert.error.possibletransportmanipulation. Exception: "
							+ ex.getMessage()
							+ " Cause: "
							+ ex.getCause()
							+ " data:"
							+ signdata.getSignatureDataEncrypted());
					Log.jlog.error("alert.error.possibletransportmanipulation. data:"
							+ signdata.getSignatureDataEncrypted());

					ret.setError(1);
					ret.setMessage("alert.error.possibletransportmanipulation");
					continue;
				}
			}
		}
		// The German consent text is passed to the engine only when the popup is active; otherwise
		// it gets null.
		String datenschutzErklaerung = null;
		if (session.getSessionConfigMutable().getGdprPopupActive()) {
			datenschutzErklaerung = baseservice
					.getIs2MessageSource()
					.getMessage("dsgvo.einwilligung.text",
							new Locale("de"));
		}
		getSignengine().addSignature(
				session.getSessionConfigMutable().getWaterMarkConfig(),
				session.getSignEngineConfig(), doc, signdata,
				session.getTransaktionsnummer(),
				session.getSessionConfigMutable()
						.isShowHiddenSignatures(), true,
				session.getSessionConfigMutable().getSignTimestampFormat(),
				datenschutzErklaerung);
		// Every collected id was put into the map in the first phase, so this lookup finds an
		// entry for each signature.
		if (addToModelSignatures.get(signdata.getId())) {
			doc.getSignatureMap().add(signdata);
		}

		// clean() runs last, after the engine and the callback have used the signature data.
		signatureCreatedCallback.doSignatureCallback(session, signdata,
				request);
		signdata.clean();
	}
	return ret;
}

/**
 * Decodes the base64 image and classifies each pixel as black when red, green and blue are below
 * 125 and alpha is above 125, and as white otherwise. It returns false when the image does not
 * decode or all pixels fall into one class. Example: in a 100x50 image with 300 dark opaque
 * pixels, 300 are black and 4700 white, so it returns true. A fully transparent image fails
 * because its pixels count as white.
 */
public boolean validateBitmap(String bitmapstr) throws IOException,
		FileNotFoundException {
	long cntwhite = 0;
	long cntblack = 0;
	long[][] hist = new long[4][256];
	BufferedImage image = signature2Image.decodeToImage(bitmapstr);
	if (image == null) {
		return false;
	}
	// Every pixel adds to exactly one counter, so the two counters together equal count.
	final long count = image.getWidth() * image.getHeight();
	for (int x = 0; x < image.getWidth(); x++) {
		for (int y = 0; y < image.getHeight(); y++) {
			int v = image.getRGB(x, y);
			Color c = new Color(v, true);
			boolean isBlack = c.getRed() < 125 && c.getGreen() < 125
					&& c.getBlue() < 125 && c.getAlpha() > 125;
			if (isBlack) {
				cntblack++;
			} else {
				cntwhite++;
			}
			hist[0][c.getRed()]++;
			hist[1][c.getGreen()]++;
			hist[2][c.getBlue()]++;
			hist[3][c.getAlpha()]++;
		}
	}
	// A 0x0 image also fails, since both counters then equal a count of 0.
	if (cntblack == count || cntwhite == count) {
		StringBuilder dbg = new StringBuilder();

		// Eine komplett schwarze oder komplett weiße Bitmap wird verworfen
		dbg.append("bitmap: ");
		dbg.append(bitmapstr);
		dbg.append(", black pixels: ").append((float) cntblack / count * 100.0f)
				.append("%");
		dbg.append(", white pixels: ").append((float) cntwhite / count * 100.0f)
				.append("%");
		dbg.append(", histogram: ");
		// Only non-empty histogram bins are logged, each as a percentage of all pixels.
		for (int i = 0; i < 4; i++) {
			for (int q = 0; q < 256; q++) {
				if (hist[i][q] > 0) {
					dbg.append(new String[] { "r", "g", "b", "a" }[i])
							.append("[").append(q).append("]=")
							.append((float) hist[i][q] / count * 100.0f)
							.append("%,");
				}
			}
		}
		Log.jlog.warn("Bitmap validation failed: " + dbg.toString());
		return false;
	}
	return true;
}

/**
 * A client bitmap, when given, is set first, then the field is overwritten with the encoded image
 * that createSignatureImageAWT renders from the signature data and the date format, so the stored
 * bitmap is always the rendered one.
 */
protected void createSignImage(SignatureData signdata, String bitmap, String dateFormat) {
	if (bitmap != null) {
		signdata.setSignatureBitmap(bitmap);
	}
	BufferedImage image = signature2Image.createSignatureImageAWT(signdata, 0.0, 0.0, dateFormat);
	signdata.setSignatureBitmap(signature2Image.encodeToString(image));
}

protected void copyFromConfig(SignatureConfig signatureConfig,
		SignatureData signdata) {
	// Without a config the signature is only marked required; with one, its settings replace those
	// on the signature.
	if (signatureConfig != null) {
		signdata.setRequired(signatureConfig.getRequired());
		signdata.setFont(signatureConfig.getFont());
		signdata.setMaxlen(signatureConfig.getMaxlen());
		signdata.setScript(signatureConfig.getScript());
		signdata.setBackgroundcolor(signatureConfig.getBackgroundcolor());
		signdata.setBordercolor(signatureConfig.getBordercolor());
		signdata.setBordersize(signatureConfig.getBordersize());
		signdata.setBorderstyle(signatureConfig.getBorderstyle());
		signdata.setQuickinfo(signatureConfig.getQuickinfo());
		signdata.setVisibility(signatureConfig.getQuickinfo());
		signdata.setTextcolor(signatureConfig.getTextcolor());
		signdata.setTextalign(signatureConfig.getTextalign());
	} else {
		signdata.setRequired(true);
	}
}
/**
 * Fills a SignatureData for a field of storeMultipleDocuments, updating the given object in place
 * when there is one. The position comes from the config only when it has both a position and a
 * posindex; otherwise it comes from the client. A posindex of null or 0 is replaced by the next
 * free index on the page.
 */
@SuppressWarnings("deprecation")
protected SignatureData createModelSignature(Document doc,
		JSONAnnotation field, String id, SignatureData signature,
		SignatureConfig signatureConfig) {
	SignatureData signdata = signature;
	if (signdata == null) {
		signdata = new SignatureData();
	}

	if (field.getSignatureData() != null) {
		getBaseservice().getDozerBeanMapper().map(
				field.getSignatureData(), signdata);
	}
	if (signatureConfig != null && signatureConfig.getPosition() != null
			&& signatureConfig.getPosindex() != null) {
		signdata.setPosition(signatureConfig.getPosition().deepcopy());
		signdata.setPosindex(signatureConfig.getPosindex());
	} else if (field.getPosition() != null) {
		if (signdata.getPosition() == null) {
			signdata.setPosition(new PagePosition());
		}
		// The mapping from the client position could change fieldref, so it is saved and set back.
		String fieldref = signdata.getPosition().getFieldref();
		getBaseservice().getDozerBeanMapper().map(field.getPosition(),
				signdata.getPosition());
		signdata.getPosition().setFieldref(fieldref);
	}

	if (signdata.getPosindex() == null || signdata.getPosindex() == 0) {
		signdata.setPosindex(calcPosIndex(signdata, doc));
	}

	// The encrypted string is copied with its ":::" parts; they are split in the second phase of
	// storeFilledSignatureFields.
	if (field.getSignatureDataEncrypted() != null) {
		signdata.setSignatureDataEncrypted(field
				.getSignatureDataEncrypted());
	}
	if (field.getSignatureInfo() != null) {
		signdata.setSignatureInfo(new SignatureInfo());
		getBaseservice().getDozerBeanMapper().map(
				field.getSignatureInfo(), signdata.getSignatureInfo());
	}
	// A client value of false leaves required as it was; only true is applied.
	if (field.isRequired()) {
		signdata.setRequired(field.isRequired());
	}
	signdata.setId(id);
	return signdata;
}
/**
 * Fills a SignatureData for storeSignature. Unlike the field variant, any non-null config supplies
 * the position, the device id becomes the client id, and required is not taken from the request.
 */
@SuppressWarnings("deprecation")
protected SignatureData createModelSignature(Document doc,
		JSONStoreSignature data, String id, SignatureData signature,
		SignatureConfig signatureConfig) {
	SignatureData signdata = signature;

	if (signdata == null) {
		signdata = new SignatureData();
	}
	if (data.getSignaturedata() != null) {
		getBaseservice().getDozerBeanMapper().map(
				data.getSignaturedata(), signdata);
	}

	if (signatureConfig != null) {
		signdata.setPosition(signatureConfig.getPosition().deepcopy());
		signdata.setPosindex(signatureConfig.getPosindex());
	} else if (data.getPosition() != null) {
		if (signdata.getPosition() == null) {
			signdata.setPosition(new PagePosition());
		}
		String fieldref = signdata.getPosition().getFieldref();
		getBaseservice().getDozerBeanMapper().map(data.getPosition(),
				signdata.getPosition());
		signdata.getPosition().setFieldref(fieldref);
	}

	if (signdata.getPosindex() == null || signdata.getPosindex() == 0) {
		signdata.setPosindex(calcPosIndex(signdata, doc));
	}

	if (data.getDeviceid() != null) {
		signdata.setClientid(data.getDeviceid());
	}
	if (data.getSignatureDataEncrypted() != null) {
		signdata.setSignatureDataEncrypted(data
				.getSignatureDataEncrypted());
	}
	if (data.getSignatureInfo() != null) {
		signdata.setSignatureInfo(new SignatureInfo());
		getBaseservice().getDozerBeanMapper().map(
				data.getSignatureInfo(), signdata.getSignatureInfo());
	}

	signdata.setId(id);
	return signdata;
}

/**
 * Returns one more than the highest posindex of any signature config, annotation config,
 * annotation or signature on the same page. Example: page 2 has items with 3 and 7 and page 1 an
 * item with 9, so a new page-2 item gets 8. A page with no items gives 1.
 */
protected int calcPosIndex(ICommonAnnotationData data, Document doc) {
	int page = data.getPosition().getPage();
	int maxTabIndex = 0;

	for (IFieldConfiguration cfg : doc.getSignatureConfigMap()) {
		maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(),
				maxTabIndex, page);
	}

	for (IFieldConfiguration cfg : doc.getAnnotationConfigMap()) {
		maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(),
				maxTabIndex, page);
	}

	for (AnnotationData cfg : doc.getAnnotationMap()) {
		maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(),
				maxTabIndex, page);
	}

	for (SignatureData cfg : doc.getSignatureMap()) {
		// calcMaxIndex takes a primitive int, so a null posindex would throw when unboxed; such
		// signatures are skipped.
		if (cfg.getPosindex() != null) {
			maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(),
					maxTabIndex, page);
		}
	}

	return maxTabIndex + 1;
}

protected int calcMaxIndex(PagePosition pos, int posIndex,
		int maxTabIndex, int page) {
	// Items without a position or on another page leave the maximum unchanged.
	if (pos != null && pos.getPage() == page) {
		maxTabIndex = Math.max(maxTabIndex, posIndex);
	}
	return maxTabIndex;
}

/**
 * Stores one signature sent by a signing client. Before the lock it validates the request,
 * resolves the session, requires encrypted data and checks it, and checks the bitmap. Under the
 * lock it checks the document type, read-only state and role, then creates and embeds the
 * signature only if the field is empty, and notifies the pc client and other mobiles. Exceptions
 * inside become RessourceNotFoundException.
 */
@DocumentedType(value = "Eine Unterschriften vom Client abliefern")
@ResponseBody
@RequestMapping(value = "/signature", method = RequestMethod.POST, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
@Secured("CONTENT_OWNER")
public JSONStoreSignatureResult storeSignature(
		@RequestBody JSONStoreSignature data, HttpServletRequest req)
		throws RessourceNotFoundException,
		ValidationException {
	JSONStoreSignatureResult ret = getBaseservice().validate(data,
			JSONStoreSignatureResult.class);

	Log.jlog.debug("Storing signature with id: " + data.getSignatureid());

	if (ret.getError() != 0) {
		return ret;
	}

	try {
		Session session = null;

		// The session id sent may be an extern token; it is replaced by the real id, which is then
		// also used in every notification.
		data.setSessionid(getBaseservice().getSessionidFromExternToken(data.getSessionid()));
		session = getBaseservice().getSessionAccessor().getSession(
			data.getSessionid());

		if (null == session) {
			ret.setError(1);
			ret.setMessage("Ihre Session ist abgelaufen.");
			return ret;
		}
		
		// The last notifications are cleared whenever a session is found, even if the request is
		// rejected later.
		session.setLastNotification(null);
		session.setLastNotificationID(null);
		session.setLastNotificationCustomer(null);
		session.setLastNotificationIDCustomer(null);


		// Neue Rohdatensignatur prüfen
		boolean signatureCheck = true;
		String[] signatureSeparated;
		// Blank encrypted data is always rejected here, whatever bioDataValidationDisabled says,
		// while storeFilledSignatureFields simply skips the check for blank data.
		if (!StringUtils.isNotBlank(data.getSignatureDataEncrypted())) {
			ret.setError(1);
			ret.setMessage("Keine Verschlüsselung vorhanden.");
			return ret;
		}else{		
			signatureSeparated = data.getSignatureDataEncrypted().split(":::");
		}

		if (null == signatureSeparated || signatureSeparated.length <= 1) {
			if (!bioDataValidationDisabled) {
				Log.jlog.error("alert.error.possibletransportmanipulation. data:"
					+ data.getSignatureDataEncrypted());
				
				// Each transport failure sends a FEHLER notification with the localized message to
				// the pc client of the resolved user before error 1 is returned.
				String findUseridForSession = processservice.findUseridForSession(session, data.getClienttype());
				JSONSendNotification json = processservice
						.createJSONSendNotificationObject(data.getClienttype(), data.getSessionid(), "pc",
								NotificationId.FEHLER.name(), findUseridForSession,
								messageSource.getMessage("alert.error.possibletransportmanipulation", req), true);
				processservice.sendNotification(json, findUseridForSession);
				ret.setError(1);
				ret.setMessage(messageSource.getMessage("alert.error.possibletransportmanipulation", req));
				return ret;				
			}
		} else {

			String bioSignature = signatureSeparated[0];
			String encChecksum = signatureSeparated[1];
			String encImageCheck = "";
			if (signatureSeparated.length > 2) {
				encImageCheck = signatureSeparated[2];
			}
			try {
				if(signCheckExtended){
					// This overload of the extended check gets the request instead of a document
					// id.
					signatureCheck = rsaEncryptionUtil
						.checkBlockWithEncryptedJSON(encChecksum,
								bioSignature, session, data, encImageCheck);
				}else{
					signatureCheck = rsaEncryptionUtil
						.checkBlockWithEncryptedChecksum(bioSignature,
								encChecksum);	
				}
				if (!signatureCheck) {

					Log.jlog.error("alert.error.possibletransportmanipulation. data:"
							+ data.getSignatureDataEncrypted());

					String findUseridForSession = processservice.findUseridForSession(session, data.getClienttype());
					JSONSendNotification json = processservice
							.createJSONSendNotificationObject(data.getClienttype(), data.getSessionid(), "pc",
									NotificationId.FEHLER.name(), findUseridForSession,
									messageSource.getMessage("alert.error.possibletransportmanipulation", req), true);
					processservice.sendNotification(json, findUseridForSession);
	
					ret.setError(1);
					ret.setMessage(messageSource.getMessage("alert.error.possibletransportmanipulation", req));
					return ret;

				} else {
					// Only the bio part is kept for createModelSignature and the engine.
					data.setSignatureDataEncrypted(bioSignature);
				}
			} catch (Exception ex) {

				Log.jlog.error("alert.error.possibletransportmanipulation. Exception: " + ex.getMessage() + " Cause: "
										+ ex.getCause() + " data:" + data.getSignatureDataEncrypted());
				String findUseridForSession = processservice.findUseridForSession(session, data.getClienttype());
				JSONSendNotification json = processservice
							.createJSONSendNotificationObject(data.getClienttype(), data.getSessionid(), "pc",
								NotificationId.FEHLER.name(), findUseridForSession,
								messageSource.getMessage("alert.error.possibletransportmanipulation", req), true);
				processservice.sendNotification(json, findUseridForSession);

				ret.setError(1);
				ret.setMessage(messageSource.getMessage("alert.error.possibletransportmanipulation", req));
				return ret;
								
			}
		}

		// The bitmap is checked before the lock, so a blank image is rejected before any document
		// is changed.
		if (StringUtils.isNotBlank(data.getSignatureBitmap())) {
			if (!validateBitmap(data.getSignatureBitmap())) {
				Log.jlog.error("alert.error.blankbitmapreceived");
				ret.setError(2);
				ret.setMessage("alert.error.blankbitmapreceived");
				return ret;
			}
		}

		synchronized (baseservice.getSemaphore(session.getId())) {
			session = baseservice.getSessionAccessor().getSession(session.getId());
			Document doc = session.getDocument(data.getDocid());
			
			// These exceptions reach the outer catch and are rethrown as
			// RessourceNotFoundException.
			if(false == doc.getDocumentStorage().getDocumentType().isCanbesigned()){
				throw new DocumentStoreException("Dokumente von diesem Type können nicht unterschrieben werden.");
			}
			
			if(doc.isReadonly()){
				throw new DocumentStoreException("Dokumente von diesem Typ können nicht verändert werden.");
			}

			String signid = data.getSignatureid();
			SignatureData signature = doc.getSignature(signid);
			
			SignatureConfig signatureConfig = doc.getSignatureConfig(signid);
			
			// The pairing decides the side. A customer may sign role "kunde" or any role in the
			// secondary list, an adviser may sign "berater" or any role in the primary list, and
			// "*" in a list allows every role. Example: customer pairing, field role "zeuge",
			// secondary list ["*"] is allowed. A user paired as neither is rejected.
			if (session.getSessionConfigMutable().isSignatureRoleBased() && !session.getSessionConfigMutable().isDevMode()) {
				
				if(pairingStore.isKunde(data.getUser(), data.getPairingToken())){
					
					ArrayList<String> rollenZuSekundaerUnterschrift = session.getSessionConfigMutable().getRollenZuSekundaerUnterschrift();
					
					if(!"kunde".equalsIgnoreCase(signatureConfig.getRole()) && (rollenZuSekundaerUnterschrift == null || (!rollenZuSekundaerUnterschrift.contains("*") && !rollenZuSekundaerUnterschrift.contains(signatureConfig.getRole())))){			    			
		    			ret.setError(1);
		    			ret.setMessage("Unterschrift in diesem Feld für die Rolle \""+signatureConfig.getRole()+"\" nicht erlaubt");
		    			return ret;    			
		    		}

					
				}else if(pairingStore.isBerater(data.getUser(), data.getPairingToken())){
					
					ArrayList<String> rollenZuPrimaerUnterschrift = session.getSessionConfigMutable().getRollenZuPrimaerUnterschrift();
					
					if(!"berater".equalsIgnoreCase(signatureConfig.getRole()) && (rollenZuPrimaerUnterschrift == null || (!rollenZuPrimaerUnterschrift.contains("*") && !rollenZuPrimaerUnterschrift.contains(signatureConfig.getRole())))){			    			
		    			ret.setError(1);
		    			ret.setMessage("Unterschrift in diesem Feld für die Rolle \""+signatureConfig.getRole()+"\" nicht erlaubt");
		    			return ret;
		    		}
					
				}else{
					ret.setError(1);
					ret.setMessage("Keine passende Rolle gefunden");
					return ret;
				}
				
			}
			
			
			// Only a missing or empty signature is filled. A stored one gives "cannot be
			// overwritten", and the waiting sign client is removed so it stops waiting.
			if (signature == null || signature.isEmpty()) {
				signature = createModelSignature(doc, data, signid,
						signature, signatureConfig);
				// An existing empty signature was updated in place and is already in the map; only
				// a new one is added, and only then is the session touched.
				if (false == doc.getSignatureMap().contains(signature)) {
					session.touch(true);
					doc.getSignatureMap().add(signature);
				}

				copyFromConfig(signatureConfig, signature);
				signatureAccessor.fillSignData(req, session, doc, signature);

				// The client bitmap is replaced by the rendered image before the engine embeds the
				// signature.
				createSignImage(signature, data.getSignatureBitmap(), session.getSessionConfigMutable().getSignTimestampFormat());
				String datenschutzErklaerung = null;
				if (session.getSessionConfigMutable().getGdprPopupActive()) {
					datenschutzErklaerung = baseservice
						.getIs2MessageSource()
						.getMessage("dsgvo.einwilligung.text",
								new Locale("de"));
				}
				getSignengine().addSignature(
						session.getSessionConfigMutable()
								.getWaterMarkConfig(),
						session.getSignEngineConfig(), doc, signature,
						session.getTransaktionsnummer(),
						session.getSessionConfigMutable()
								.isShowHiddenSignatures(), true, session
								.getSessionConfigMutable().getSignTimestampFormat(), datenschutzErklaerung);

				signatureCreatedCallback.doSignatureCallback(session,
						signature, req);
				signature.clean();
			} else {
				ret.setError(1);
				ret.setMessage("Signatur kann nicht überschrieben werden.");
				session.removeWaitingSignClient();
				return ret;
			}

			ret.setSignid(signid);
			
			// For mobile client types the pc client gets UNTERSCHRIFT_SIGNATUR with the signature
			// id. The user id "Server" is replaced by the request's user. An error from that
			// notification is copied into the result, but processing goes on.
			if("smartphone".equals(data.getClienttype()) || "smartphonekunde".equals(data.getClienttype()) || "upad".equals(data.getClienttype())){
				String findUseridForSession = processservice.findUseridForSession(session, data.getClienttype());
				if(findUseridForSession.equals("Server")){
					findUseridForSession = data.getUser();
				}
				JSONSendNotification json = processservice
						.createJSONSendNotificationObject(data.getClienttype(), data.getSessionid(), "pc",
						NotificationId.UNTERSCHRIFT_SIGNATUR.name(), findUseridForSession, signid, true);
				JSONSendNotificationResponse response = processservice.sendNotification(json, findUseridForSession);

				if (response.getError() > 0) {
					ret.setError(1);
					ret.setMessage(response.getMessage());
				}
				// Temporary mobiles are looked up with a flag that is true only for the
				// "smartphonekunde" client type.
				List<MobileTemporary> tempMobile = pairingStore
						.findTemporaryMobilesForSession(data.getSessionid(),
								"smartphonekunde".equals(data.getClienttype()));
				Set<Mobile> mobileUser = userAccessor
						.getUser(findUseridForSession).getMobileListe();
				if (tempMobile != null) {
					for (MobileTemporary mobile : tempMobile) {
						// Every other device, except the one with this request's pairing token,
						// gets UNTERSCHRIFT_ABBRUCH so it stops waiting for this signature.
						if (!mobile.getId().equals(data.getPairingToken())) {
							processservice
									.sendNotification(
											processservice.createJSONSendNotificationObject(
													"server",
													data.getSessionid(),
													data.getClienttype(),
													NotificationId.UNTERSCHRIFT_ABBRUCH
															.name(),
													findUseridForSession,
													"abbruch", true,
													mobile.getId()),
											findUseridForSession);
						}
					}
				}
				if (mobileUser != null) {
					for (Mobile mobile : mobileUser) {
						if (!mobile.getId().equals(data.getPairingToken())) {
							processservice
									.sendNotification(
											processservice.createJSONSendNotificationObject(
													"server",
													data.getSessionid(),
													data.getClienttype(),
													NotificationId.UNTERSCHRIFT_ABBRUCH
															.name(),
													findUseridForSession,
													"abbruch", true,
													mobile.getId()),
											findUseridForSession);
						}
					}
				}
				// The one-time password is cleared only when no notification error occurred.
				session.removeWaitingSignClient();
				if(ret.getError() == 0){
					session.setOneTimePassword(null);
				}
			}

			if (balancingCookieHelper.isBalancingActive()) {
				Log.jlog.debug("Persist session for cluster " + session.getId());
				baseservice.getSessionAccessor().saveSession(session.getId());
			}
		}
	} catch (Exception ex) {
		Log.jlog.error(ex);
		throw new RessourceNotFoundException("Internal error storing signature", ex);
	}

	// The result is validated before it is returned.
	getBaseservice().validate(ret);

	return ret;
}

/**
 * Maps a checkbox or radio text. "true" in any case becomes "Yes" with no possible values, the
 * single value when there is one, and "true" when there are more; anything else becomes "Off".
 * Example: "TRUE" with possible values ["ja"] gives "ja".
 */
protected void mapCheckboxValue(String fieldText,
		List<String> posValues, AnnotationData annotation) {
	final String STR_OFF = "Off";
	final String STR_TRUE = "true";
	final String STR_YES = "Yes";

	int size = posValues.size();

	if (fieldText.equalsIgnoreCase(STR_TRUE)) {
		if (size == 0) {
			annotation.setText(STR_YES);
		} else if (size == 1) {
			annotation.setText(posValues.get(0));
		} else {
			annotation.setText(STR_TRUE);
		}
	} else {
		annotation.setText(STR_OFF);
	}
}

/**
 * Takes a raw octet-stream photo. Under the session lock it reloads the session, hands the stream
 * to the configuration service and then sends the upload notifications.
 */
@DocumentedType(value = "Foto Upload")
@RequestMapping(value = "/photo", method = RequestMethod.POST, consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE, produces = MediaType.TEXT_HTML_VALUE)
@ResponseBody
@Secured("CONTENT_OWNER")
public String uploadphotostream2(HttpServletRequest request,
		HttpServletResponse response,
		@RequestParam(value = "filesize", required = false) Long filesize,
		@RequestParam(value = "filename") String filename,
		@RequestParam(value = "uploader") String uploader,
		@RequestParam(value = "displayname", required = false) String displayname,
		@RequestParam(value = "sessionid") Session session,
		@RequestParam(value = "productid", required = false) String productid,
		@RequestParam(value = "pairingToken") String pairingToken,
		@RequestParam(value = "user") String user, InputStream stream)
		throws Throwable {
	synchronized (baseservice.getSemaphore(session.getId())) {
		session = baseservice.getSessionAccessor().getSession(session.getId());
		String result = getConfigurationService().uploaddocumentstream(
				request, response, filesize, filename, session, null, user,
				pairingToken, stream);
		// Notifications are sent only after the upload call has returned its result.
		sendFotoSuccessNotification(session.getId(), uploader, pairingToken);
		return result;
	}
}

/**
 * Multipart form variant of the photo upload; it works like the octet-stream endpoint but passes
 * the MultipartFile.
 */
@DocumentedType(value = "Foto Upload")
@RequestMapping(value = "/photo", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.TEXT_HTML_VALUE)
@ResponseBody
@Secured("CONTENT_OWNER")
public String uploadphotostream2(HttpServletRequest request,
		HttpServletResponse response,
		@RequestParam(value = "filesize", required = false) Long filesize,
		@RequestParam(value = "filename") String filename,
		@RequestParam(value = "uploader") String uploader,
		@RequestParam(value = "displayname", required = false) String displayname,
		@RequestParam(value = "sessionid") Session session,
		@RequestParam(value = "productid", required = false) String productid,
		@RequestParam(value = "pairingToken") String pairingToken,
		@RequestParam(value = "user") String user, MultipartFile file)
		throws Throwable {
	synchronized (baseservice.getSemaphore(session.getId())) {
		session = baseservice.getSessionAccessor().getSession(session.getId());
		String result = getConfigurationService()
				.uploaddocumentstreammultipart(request, response, filesize,
						filename, session, null, user, pairingToken, file);
		sendFotoSuccessNotification(session.getId(), uploader, pairingToken);
		return result;
	}
}

/**
 * Acts only when the uploader is "smartphone"; other uploaders cause no notification. It tells the
 * pc client the photo arrived, clears the session's last notifications, and sends FOTO_ABBRUCH to
 * the user's other registered mobiles and to the session's temporary mobiles.
 */
public void sendFotoSuccessNotification(String sessionid, String uploader, String pairingToken)
		throws ValidationException {
	if ("smartphone".equals(uploader)) {
		Session session = baseservice.getSessionAccessor().getSession(sessionid);
		String userid = processservice.findUseridForSession(session, "smartphone");
		getProcessservice().sendNotification(
				getProcessservice().createJSONSendNotificationObject(
						"smartphone", sessionid, "pc",
						NotificationId.FOTO_ERFOLGREICH.name(), userid,
						"Foto erfolgreich übertragen.", true), userid);
		Set<Mobile> mobileUser = userAccessor
				.getUser(userid).getMobileListe();

		session.setLastNotificationID(null);
		session.setLastNotification(null);
		session.setLastNotificationIDCustomer(null);
		session.setLastNotificationCustomer(null);
		if (mobileUser != null) {
			for (Mobile mobile : mobileUser) {
				// Registered mobiles skip the device that uploaded, matched by pairing token.
				if (!mobile.getId().equals(pairingToken)) {
					processservice
							.sendNotification(
									processservice.createJSONSendNotificationObject(
											"server", sessionid,
											"smartphone",
											NotificationId.FOTO_ABBRUCH
													.name(), userid,
											"abbruch", true,
											mobile.getId()),
									userid);
				}
			}
		}
		List<MobileTemporary> temp = pairingStore
				.getTemporaryMobileStore()
				.getMobileListForSession(session.getId());
		if (temp != null) {
			// Temporary mobiles are not filtered by pairing token, so each of them gets the cancel
			// notice.
			for (MobileTemporary mobile : temp) {
				processservice
						.sendNotification(
								processservice.createJSONSendNotificationObject(
										"server", sessionid,
										"smartphone",
										NotificationId.FOTO_ABBRUCH
												.name(), userid, "abbruch",
										true, mobile.getId()), userid);
			}
		}

	}
}

/**
 * JSON photo upload with a base64 image. The session is looked up before the lock only to get its
 * id, and reloaded inside. The decoded bytes are held in memory and then take the same path as the
 * octet-stream upload.
 */
@DocumentedType(value = "Foto Upload")
@RequestMapping(value = "/photo", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.TEXT_HTML_VALUE)
@ResponseBody
@Secured("CONTENT_OWNER")
public String uploadphotoUSB(HttpServletRequest request,
		HttpServletResponse response, @RequestBody JSONPhotoUpload json)
		throws Throwable {
	Session session = baseservice.getSessionAccessor().getSession(
			json.getSessionid());
	synchronized (baseservice.getSemaphore(session.getId())) {
		session = baseservice.getSessionAccessor().getSession(
				json.getSessionid());

		final byte[] data = new Base64().decode(json.getImage());

		final InputStream stream = new ByteArrayInputStream(data);

		final String result = getConfigurationService().uploaddocumentstream(
				request, response, json.getFilesize(), json.getFilename(),
				session, null, json.getUser(), json.getPairingToken(), stream);

		sendFotoSuccessNotification(session.getId(), json.getUploader(),
				json.getPairingToken());

		return result;
	}
}

/**
 * Every exception thrown by these endpoints is handed to the base service, which writes the
 * response.
 */
@ExceptionHandler(Exception.class)
public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
		throws JsonGenerationException, JsonMappingException, IOException {
	getBaseservice().handleExceptions(request, response, exp);
}

/**
 * Some paths reach collaborators through these getters and others through the fields, so
 * overriding a getter affects only the paths that call it.
 */
public void setSignengine(ISignEngine signengine) {
	this.signengine = signengine;
}

public ISignEngine getSignengine() {
	return signengine;
}

public void setSecurityInfo(SecurityInfo securityInfo) {
	this.securityInfo = securityInfo;
}

public SecurityInfo getSecurityInfo() {
	return securityInfo;
}

public void setDocumentAccessor(DocumentAccessor documentAccessor) {
	this.documentAccessor = documentAccessor;
}

public DocumentAccessor getDocumentAccessor() {
	return documentAccessor;
}

public void setProcessservice(InSignProcessService processservice) {
	this.processservice = processservice;
}

public InSignProcessService getProcessservice() {
	return processservice;
}

public void setConfigurationService(
		InSignConfigurationService configurationService) {
	this.configurationService = configurationService;
}

public InSignConfigurationService getConfigurationService() {
	return configurationService;
}

public void setUploadHelper(UploadHelper uploadHelper) {
	this.uploadHelper = uploadHelper;
}

public UploadHelper getUploadHelper() {
	return uploadHelper;
}

public void setSignature2Image(Signature2Image signature2Image) {
	this.signature2Image = signature2Image;
}

public Signature2Image getSignature2Image() {
	return signature2Image;
}

public void setBaseservice(InSignBaseService baseservice) {
	this.baseservice = baseservice;
}

public InSignBaseService getBaseservice() {
	return baseservice;
}

public void setPairingStore(PairingStore pairingStore) {
	this.pairingStore = pairingStore;
}

public PairingStore getPairingStore() {
	return pairingStore;
}

public void setUserAccessor(UserAccessor userAccessor) {
	this.userAccessor = userAccessor;
}

public UserAccessor getUserAccessor() {
	return userAccessor;
}

public IS2MessageSource getMessageSource() {
	return messageSource;
}

public void setMessageSource(IS2MessageSource messageSource) {
	this.messageSource = messageSource;
}

public void setSignatureCreatedCallback(
		SignatureCreatedCallback signatureCreatedCallback) {
	this.signatureCreatedCallback = signatureCreatedCallback;
}

public SignatureCreatedCallback getSignatureCreatedCallback() {
	return signatureCreatedCallback;
}
}
