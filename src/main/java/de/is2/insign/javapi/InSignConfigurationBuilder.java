/*
 * Static helpers that fill an InSignConfigurationData: session settings in its
 * JSONConfigureSession, one JSONConfigureDocument per document in the session's document
 * collection, and the raw stream per document in documentBinaries under the same ID. Order
 * matters: create the configuration first, then add a document, then add signature fields to it.
 * addSignature searches the documents already added by ID and throws if none matches. Most add
 * methods both record metadata and store the stream. addDokumentInline instead embeds the bytes in
 * the document and replaces the collection. The three-argument addDokument only builds a document
 * and attaches it nowhere.
 */
package de.is2.insign.javapi;

import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONConfigureSignature;
import de.is2.sign.service.rest.json.JSONPagePosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

import jodd.util.StringUtil;

import org.apache.commons.io.IOUtils;

public class InSignConfigurationBuilder implements Serializable{

	private static final long serialVersionUID = 1L;

	final static Logger logger = Logger.getLogger(InSignConfigurationBuilder.class.getSimpleName());

	/**
	 * Full form. It validates every argument, then registers the metadata and the stream under the
	 * same ID. The returned document is the same object placed in the session collection, so later
	 * changes to it reach the configuration.
	 */
	public static JSONConfigureDocument addDokument(
			InSignConfigurationData configurationData, String id,
			String displayname, String filename, long filesize,
			boolean allowFormEditing, boolean mustbesigned,
			boolean mustberead, InputStream docbinary) {
		// All checks run before any mutation, so a rejected call leaves configurationData
		// unchanged.
		if (StringUtil.isBlank(id)) {
			throw new IllegalArgumentException(
					"documentID must not be null or blank.");
		}
		if (StringUtil.isBlank(displayname)) {
			throw new IllegalArgumentException(
					"displayName must not be null or blank.");
		}
		if (StringUtil.isBlank(filename)) {
			throw new IllegalArgumentException(
					"fileName must not be null or blank.");
		}
		if (docbinary == null) {
			throw new IllegalArgumentException(
					"docbinary must not be null or blank.");
		}
		// filesize is the caller's own count and is not measured from the stream; 0 or any
		// negative value is rejected.
		if (filesize <= 0) {
			throw new IllegalArgumentException(
					"fileSize must not be less than 1.");
		}
		JSONConfigureDocument doc = new JSONConfigureDocument();
		doc.setAllowFormEditing(allowFormEditing);
		doc.setDisplayname(displayname);
		doc.setId(id);
		// An empty mutable list is needed here because addSignature appends to doc.getSignatures()
		// without a null check.
		doc.setSignatures(new ArrayList<JSONConfigureSignature>());
		doc.setMustbesigned(mustbesigned);
		doc.setMustberead(mustberead);

		// The map keeps only the last stream stored per ID.
		configurationData.getDocumentBinaries().put(id,
				new InSignDocumentInfo(docbinary, filename, filesize));
		configurationData.getConfigureSession().getDocuments().add(doc);
		return doc;
	}

	public static JSONConfigureDocument addDokument(InSignConfigurationData configurationData, String id,
			String displayname, String filename, long filesize,
			boolean allowFormEditing, boolean mustbesigned, InputStream docbinary) {
		// Delegates to the full form with mustberead set to false.
		return addDokument(configurationData, id, displayname, filename, filesize,  allowFormEditing, mustbesigned, false, docbinary);
	}

	public static JSONConfigureDocument addMustbereadDokument(InSignConfigurationData configurationData, String id,
			String displayname, String filename, long filesize,
			boolean allowFormEditing, boolean mustbesigned, InputStream docbinary) {
		// Delegates to the full form with mustberead set to true.
		return addDokument(configurationData, id, displayname, filename, filesize,  allowFormEditing, mustbesigned, true ,docbinary);
	}

	/**
	 * IOUtils.toByteArray reads the stream to its end into memory and does not close it.
	 */
	public static JSONConfigureDocument addDokumentInline(InSignConfigurationData configurationData, String documentID, InputStream docbinary) throws IOException {
		return addDokumentInline(configurationData, documentID, IOUtils.toByteArray(docbinary));
	}

	/**
	 * Unlike the other add methods, this sets a new one-element set as the session's documents, so
	 * any documents added before are dropped. Nothing goes into documentBinaries, because the
	 * bytes travel inside the document itself. The display name is the ID, and no signatures list
	 * is set here.
	 */
	public static JSONConfigureDocument addDokumentInline(InSignConfigurationData configurationData, String id, byte[] docbinary) {
		java.util.Set<JSONConfigureDocument> set = new HashSet<JSONConfigureDocument>();
		JSONConfigureDocument doc = new JSONConfigureDocument();
		doc.setFile(docbinary);
		doc.setId(id);
		doc.setDisplayname(id);
		set.add(doc);
		configurationData.getConfigureSession().setDocuments(set);
		return doc;
	}

	/**
	 * Shortcut without validation. The metadata comes from the three-argument addDokument: must be
	 * signed, no form editing. The file name is built as "fname" + ID + ".pdf", e.g. "fnameA1.pdf"
	 * for ID "A1". The size is docbinary.available() at call time, which is the number of bytes
	 * readable without blocking.
	 */
	public static JSONConfigureDocument addDokument(InSignConfigurationData configurationData, String documentID, InputStream docbinary) throws IOException {
		JSONConfigureDocument doc = addDokument(documentID, docbinary, false);
		configurationData.getDocumentBinaries().put(documentID,new InSignDocumentInfo(docbinary, "fname"+documentID+".pdf", docbinary.available()));

		configurationData.getConfigureSession().getDocuments().add(doc);
		return doc;

	}
	/**
	 * Same as the shortcut above, except that mustberead is set to true.
	 */
	public static JSONConfigureDocument addMustbereadDokument(InSignConfigurationData configurationData, String documentID, InputStream docbinary) throws IOException {
		JSONConfigureDocument doc = addDokument(documentID, docbinary, true);
		configurationData.getDocumentBinaries().put(documentID,new InSignDocumentInfo(docbinary, "fname"+documentID+".pdf", docbinary.available()));

		configurationData.getConfigureSession().getDocuments().add(doc);
		return doc;

	}



	/**
	 * Builds the metadata only and touches no configuration. The display name is the ID plus
	 * ".pdf", e.g. "A1.pdf". The document is always marked must-be-signed with form editing off.
	 */
	public static JSONConfigureDocument addDokument(String id, InputStream docbinary, boolean mustberead) throws IOException {
		JSONConfigureDocument doc = new JSONConfigureDocument();
		doc.setId(id);
		doc.setDisplayname(id+".pdf");
		doc.setSignatures(new ArrayList<JSONConfigureSignature>());

		doc.setAllowFormEditing(false);
		doc.setMustberead(mustberead);
		doc.setMustbesigned(true);
		return doc;
	}

	/**
	 * Each InSignRoleforSignatureID becomes a signature entry carrying only its ID and role, with
	 * no page position, unlike addSignature. An empty list gives an empty signatures list. The
	 * stream is stored under a file name and size derived as in the shortcut form.
	 */
	public static JSONConfigureDocument addDokument(
			InSignConfigurationData configurationData, String id,
			InputStream docbinary, ArrayList<InSignRoleforSignatureID> signatureConfigList) throws IOException{
		JSONConfigureDocument doc = new JSONConfigureDocument();
		doc.setId(id);
		doc.setDisplayname(id+".pdf");
		java.util.ArrayList<JSONConfigureSignature> list = new java.util.ArrayList<JSONConfigureSignature>();
		for (InSignRoleforSignatureID signature : signatureConfigList) {
			JSONConfigureSignature jsonConfigureSignature = new JSONConfigureSignature();
			jsonConfigureSignature.setId(signature.getSignatureID());
			jsonConfigureSignature.setRole(signature.getRole());
			list.add(jsonConfigureSignature);
		}
		doc.setSignatures(list);
		doc.setAllowFormEditing(false);
		doc.setMustbesigned(true);
		configurationData.getDocumentBinaries().put(id,new InSignDocumentInfo(docbinary, "fname"+id+".pdf", docbinary.available()));
		configurationData.getConfigureSession().getDocuments().add(doc);
		return doc;

	}

	/**
	 * Coordinates are fractions of the page: x, y, w and h must each be at least 0, and x+w and
	 * y+h at most 1. For example, x=0.6 with w=0.5 sums to 1.1 and is rejected, while x=0.5 with
	 * w=0.5 sums to exactly 1.0 and passes.
	 */
	public static JSONConfigureSignature addSignature(
			InSignConfigurationData configurationData, String documentID,
			String id_athost, boolean required, String role, int posindex, int page,
			double x, double y, double w, double h) {
		if (StringUtil.isBlank(documentID)) {
			throw new IllegalArgumentException(
					"documentID must not be null or blank.");
		}
		// posindex and page may be 0; only negative values fail.
		if (posindex < 0) {
			throw new IllegalArgumentException(
					"tabindex must not be less than 1.");
		}
		if (page < 0) {
			throw new IllegalArgumentException("page must not be less than 0.");
		}
		if (x < 0) {
			throw new IllegalArgumentException("x0 must not be less than 0.");
		}
		if (y < 0) {
			throw new IllegalArgumentException("y0 must not be less than 0.");
		}
		if (w < 0) {
			throw new IllegalArgumentException(
					"width must not be less than 0.");
		}
		if (h < 0) {
			throw new IllegalArgumentException(
					"height must not be less than 0.");
		}
		if (x + w > 1.0) {
			throw new IllegalArgumentException(
					"x0+width not be greater than 1.");
		}
		if (y + h > 1.0) {
			throw new IllegalArgumentException(
					"y0+height must not be reater than 1.");
		}
		JSONConfigureSignature sign = new JSONConfigureSignature();
		sign.setRequired(required);
		sign.setId(id_athost);
		sign.setRole(role);
		sign.setPosindex(posindex);
		JSONPagePosition pos = new JSONPagePosition();
		pos.setPage(page);
		pos.setX0(x);
		pos.setY0(y);

		pos.setW(w);
		pos.setH(h);

		sign.setPosition(pos);
		// Validation is done; the field is attached only to the first document whose ID equals
		// documentID.
		boolean found = false;
		for (JSONConfigureDocument doc : configurationData
				.getConfigureSession().getDocuments()) {
			if (doc.getId().equals(documentID)) {
				found = true;
				doc.getSignatures().add(sign);
				break;
			}

		}
		// If the document was not added first, the field built above is discarded and the call
		// throws, so the configuration stays unchanged.
		if (false == found) {
			throw new IllegalArgumentException("Document with ID '" + documentID
					+ "' not found. Add the document first, then the signature field.");
		}
		return sign;
	}

	/**
	 * Display name, user ID and callback URL are required. User email, full name, mobile and
	 * server callback URL are copied as given, even if null or blank. The mobile number is stored
	 * via setMtanRecipient.
	 */
	public static InSignConfigurationData createSessionConfiguration(
			String displayName,
			String userId, String userEMail,
			String userFullname, String userMobile, boolean pdfEditorOnly,  boolean uploadEnabled,
			String callbackurl, String callbackurlserver)
			{
		if (StringUtil.isBlank(displayName)) {
			throw new IllegalArgumentException(
					"displayName must not be null or blank.");
		}
		if (StringUtil.isBlank(userId)) {
			throw new IllegalArgumentException(
					"userID must not be null or blank.");
		}
		if (StringUtil.isBlank(callbackurl)) {
			throw new IllegalArgumentException(
					"callbackURL must not be null or blank.");
		}
		InSignConfigurationData configurationData = new InSignConfigurationData();
		// cfg is the configuration's own session object, so setting fields on it changes
		// configurationData directly.
		JSONConfigureSession cfg = configurationData.getConfigureSession();
		cfg.setCallbackURL(callbackurl);
		cfg.setServerSidecallbackURL(callbackurlserver);
		cfg.setForuser(userId);

		cfg.setDisplayname(displayName);
		cfg.setUploadEnabled(uploadEnabled);
		cfg.setUserEmail(userEMail);
		cfg.setUserFullName(userFullname);
		cfg.setMtanRecipient(userMobile);

		return configurationData;

	}

	/**
	 * Erzeuge ein leeres Konfigurations-Objekt ohne irgendwelche Vorgaben
	 */
	public static InSignConfigurationData createSessionConfiguration() {
		InSignConfigurationData configurationData = new InSignConfigurationData();
		return configurationData;
	}

	/**
	 * Setze eine GUI-Property.
	 * @param cfg
	 * @param key - Eigenschaftsname
	 * @param value - Eigenschaftswert
	 */
	public static void addGUIProperty(InSignConfigurationData cfg, InSignGUIConstants key, boolean value) {
		// The key is the enum constant's name(), so the two overloads store under the same key for
		// a constant and its name string.
		addGUIProperty(cfg, key.name(), value);
	}

	/**
	 * Setze eine GUI-Property.
	 * @param cfg
	 * @param key - Eigenschaftsname
	 * @param value - Eigenschaftswert
	 */
	public static void addGUIProperty(InSignConfigurationData cfg, String key, boolean value) {
		JSONConfigureSession configureSession = cfg.getConfigureSession();
		// The map is created on first use and then reused, so repeated calls accumulate
		// properties, and a repeated key overwrites the earlier value.
		HashMap<String,Object> guiProperties = (HashMap<String,Object>) configureSession.getGuiProperties();
		if (null==guiProperties) {
			guiProperties = new HashMap<String,Object>();
			configureSession.setGuiProperties(guiProperties);
		}
		// Values are stored as the strings "true" or "false", not as Boolean objects.
		guiProperties.put(key.toString(), String.valueOf(value));
	}

}
