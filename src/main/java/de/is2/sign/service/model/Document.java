/*
 * Holds one uploaded document as a JPA entity, together with its signature fields, form
 * annotations, images and thumbnails. From those collections it derives the counts and completion
 * checks a signing workflow asks for. The raw file sits in the embedded DocumentStorage, which
 * init creates; createInputStream reads it, stream and validateDocumentType both go through that
 * method, and write replaces it from an input stream. Signature configurations describe the fields
 * a document expects and SignatureData holds what was actually placed, matched by id; annotation
 * configurations and annotation data are matched the same way. storeText, storeImage and the
 * signature-config mutators lock the collection they change and refuse changes while readonly is
 * set.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Persisted entity. Each collection below is loaded eagerly and cascades all operations, and
 * orphanRemoval means an element removed from one of them is deleted from the database when the
 * entity is saved.
 */
@Entity
public class Document implements Comparable<Document>, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String GWGID = "";

	/**
	 * Primary key generated by the persistence provider; it stays null until the entity is first
	 * persisted.
	 */
	@Id
	@GeneratedValue
	private Long dbid;

	@Transient
	private int index;

	@Column(length = 200)
	@Size(max = 200)
	private String id;

	/**
	 * Holds the uploaded file and its type. init creates an empty one, so both constructors leave
	 * it non-null until setDocumentStorage changes it.
	 */
	@Embedded
	private DocumentStorage documentStorage;

	/**
	 * Signed output. When present, calcChecksum computes the checksum over these bytes instead of
	 * the stored original.
	 */
	@Lob
	@Column(length = 50000000)
	@Size(max = 50000000)
	private byte[] signedDocument;
	/**
	 * Kept alongside signedDocument; clearSignatures and clearFormFields reset both to null
	 * together.
	 */
	@Lob
	@Column(length = 50000000)
	@Size(max = 50000000)
	private byte[] signedDocumentWithoutBioData;
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@OrderColumn
	private List<ImageStorage> pageThumbNails = new LinkedList<ImageStorage>();

	/**
	 * Signature fields the document expects. Entries are matched to signatureMap by id, and a
	 * SignatureData with no matching id counts as a manually added field.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private Set<SignatureConfig> signatureConfigMap = new HashSet<SignatureConfig>();

	/**
	 * Signatures actually placed. An entry can exist yet be empty, and the counting methods skip
	 * empty entries.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private Set<SignatureData> signatureMap = new HashSet<SignatureData>();

	/**
	 * Filled form values and markers, matched to annotationConfigMap by id.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private Set<AnnotationData> annotationMap = new HashSet<AnnotationData>();

	/**
	 * Form field definitions; isFormular is true when this set is non-empty and the document is
	 * not readonly.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private Set<AnnotationConfiguration> annotationConfigMap = new HashSet<AnnotationConfiguration>();

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private Set<ImageAnnotationData> imageMap = new HashSet<ImageAnnotationData>();

	@Column(length = 500)
	@Size(max = 500)
	private String displayname;

	@Deprecated
	private boolean mustbesigned = false;

	private boolean mustberead = false;
	private boolean hasbeenread = false;
	private boolean hasbeenchanged = false;
	private boolean hasbeenedited = false;
	private boolean isUserAusgefuellt = false;
	private boolean readonly = false;
	/**
	 * Defaults to true, unlike the other flags.
	 */
	private boolean canWriteInAppendMode = true;

	@Column(length = 500)
	@Size(max = 500)
	private String cryptUserPassword;

	@Column(length = 500)
	@Size(max = 500)
	private String cryptOwnerPassword;
	@Column(length = 500)
	@Size(max = 500)
	private String ownerPasswordForReading;


	/**
	 * One-to-one with orphan removal, so replacing or clearing the product deletes the old row on
	 * save; compareTo sorts by its display name first.
	 */
	@OneToOne(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
	private Product product;
	@Column(length = 50000)
	@Size(max = 50000)
	private String additionalInfo;

	/**
	 * Starts at -1 until setNumberOfPages stores a count.
	 */
	private int numberOfPages = -1;
	@Column(length = 100000)
	@Size(max = 100000)
	private String ratios;

	@Column
	private boolean maybedeletedbyuser = false;

	@Column(length = 500)
	@Size(max = 500)
	private String owner;

	@Column
	private boolean uploadedByUser = false;
	
	/**
	 * Boolean wrapper, so null (never set) stays distinct from false.
	 */
	@Column
	private Boolean allowFormEditing;
	
	@Column
	private boolean hasSignedSignatureFields;

	/**
	 * Not persisted; reads false after loading.
	 */
	@Transient
	private boolean showBundelDoc = false;

	@Lob
	@Column(length = 50000000)
	@Size(max = 50000000)
	private byte[] additionalData;

	private Integer addedPages;

	private Boolean gwgImage;

	/**
	 * Creates the storage through init, which is protected and so may be overridden.
	 */
	public Document() {
		init();
	}

	public Document(String id) {
		this();
		this.id = id;
	}

	/**
	 * Called from the constructor, so an override runs before any subclass field initializers.
	 */
	protected void init() {
		documentStorage = new DocumentStorage();
	}

	/**
	 * Derived from the signature collections: true when at least one distinct id is marked
	 * required in a config or in a placed signature.
	 */
	public boolean isMustbesigned() {
		return countRequiredSignatureFields() > 0;
	}

	/**
	 * Locks the whole document so the null check and opening the stream happen together; the
	 * returned stream goes to the caller, which is how stream and validateDocumentType read the
	 * file.
	 */
	public InputStream createInputStream() throws DocumentStoreException {
		InputStream is;
		synchronized (this) {
			if (getDocumentStorage() != null) {
				is = getDocumentStorage().createInputStream();
			} else {
				throw new DocumentStoreException(
						"Fehler beim holen des Dokuments! Dokument leer!");
			}
		}
		return is;
	}

	/**
	 * Logs, then delegates removal to the storage; the collections and signed bytes on this entity
	 * are left as they are.
	 */
	public void delete() {
		Log.jlog.info("Deleting dokument with id '" + getId() + "'");
		getDocumentStorage().delete();
	}

	public void storeText(AnnotationData textData, String textid)
			throws DocumentStoreException {

		synchronized (getAnnotationMap()) {
			// Readonly documents still accept annotations of type marker (case-insensitive); every
			// other type is refused.
			if (isReadonly() && !textData.getType().equalsIgnoreCase("marker"))
				throw new DocumentStoreException(
						"Dokumente von diesem Typ können nicht verändert werden.");
			// HashSet.add keeps an existing equal element, so the old one is removed first to let
			// the new instance, with its current text, take its place.
			if (getAnnotationMap().contains(textData))
				getAnnotationMap().remove(textData);
			getAnnotationMap().add(textData);
		}
	}

	public void storeImage(ImageAnnotationData imagedata, String imgid)
			throws DocumentStoreException {

		synchronized (getImageMap()) {
			if (isReadonly())
				throw new DocumentStoreException(
						"Dokumente von diesem Typ können nicht verändert werden.");
			// Unlike storeText, an equal image already present is kept and the new one is dropped.
			getImageMap().add(imagedata);
		}
	}

	public void addSignatureConfig(SignatureConfig signcfg)
			throws DocumentStoreException {
		synchronized (signatureConfigMap) {
			if (isReadonly())
				throw new DocumentStoreException(
						"Dokumente von diesem Typ können nicht verändert werden.");
			signatureConfigMap.add(signcfg);
		}
	}

	public boolean removeSignatureConfig(SignatureConfig signcfg)
			throws DocumentStoreException {
		synchronized (signatureConfigMap) {
			if (isReadonly())
				throw new DocumentStoreException(
						"Dokumente von diesem Typ können nicht verändert werden.");
			Log.jlog.info("remove Signatureconfig with id " + signcfg.getId());
			// Returns false when no equal config was present.
			return signatureConfigMap.remove(signcfg);
		}
	}

	public void stream(OutputStream output) throws DocumentStoreException {
		try {
			// Copies the whole stored file into output. An IOException is logged and wrapped, and
			// a missing storage already fails inside createInputStream.
			IOUtils.copy(createInputStream(), output);
		} catch (IOException e) {
			Log.jlog.error(e);
			throw new DocumentStoreException(
					"Dokument kann nicht gelesen werden."
							+ e.getLocalizedMessage(), e);

		}

	}

	public void write(InputStream intput) throws DocumentStoreException {
		try {
			// The full input is buffered in memory before the storage is replaced, so a failure
			// while reading leaves the previous file image untouched.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			IOUtils.copy(intput, data);
			getDocumentStorage().setFileImage(data.toByteArray());
		} catch (IOException e) {
			Log.jlog.error(e);
			throw new DocumentStoreException(
					"Dokument kann nicht geschrieben werden:"
							+ e.getLocalizedMessage(), e);

		}
	}

	/**
	 * Counts placed signatures that are not empty, whether or not a config exists for them; this
	 * gives the same result as getNumberOfSignaturesDone.
	 */
	public int getNumberOfSignatures() {
		int sum = 0;
		for (SignatureData sigdata : getSignatureMap()) {
			if (!sigdata.isEmpty())
				sum++;
		}
		return sum;
	}

	public int getNumberOfSignaturesNeededDone() {
		return countRequiredSignaturesDone();
	}

	public int getNumberOfFormFields() {
		return countFormFields();

	}

	public int getNumberOfFormFieldsFilled() {
		return countFormFieldsFilled();

	}

	/**
	 * Uses the required flag of the SignatureData itself, not that of its config, unlike
	 * getNumberOfSignaturesNeededDoneForRole.
	 */
	private int countRequiredSignaturesDone() {
		int sum = 0;
		for (SignatureData elem : getSignatureMap()) {
			if (!elem.isEmpty() && BooleanUtils.isTrue(elem.getRequired())) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * Counts text and checkbox annotations, case-insensitively; other types such as marker are not
	 * form fields here.
	 */
	private int countFormFields() {
		int sum = 0;
		for (AnnotationData elem : getAnnotationMap()) {
			if ((elem.getType().equalsIgnoreCase("text") || elem.getType()
					.equalsIgnoreCase("checkbox")))
				sum++;

		}
		return sum;
	}

	/**
	 * Counts only text annotations with non-blank text, so the checkboxes counted by
	 * countFormFields never count as filled; 2 text fields (one blank) and 1 checkbox give 1
	 * filled of 3.
	 */
	private int countFormFieldsFilled() {
		int sum = 0;
		for (AnnotationData elem : getAnnotationMap()) {
			if (elem.getType().equalsIgnoreCase("text")) {
				if ((elem.getText() != null) && (!elem.getText().trim().isEmpty())) {
					sum++;
				}
			}

		}
		return sum;
	}

	/**
	 * Needs a config with the same id, so a placed signature without one is never counted for any
	 * role; here required-ness comes from the config.
	 */
	public int getNumberOfSignaturesNeededDoneForRole(String role) {
		int sum = 0;
		for (SignatureData elem : getSignatureMap()) {
			SignatureConfig cfg = getSignatureConfig(elem.getId());
			if (!elem.isEmpty() && cfg != null
					&& BooleanUtils.isTrue(cfg.getRequired())
					&& cfg.isForRole(role)) {
				sum++;
			}
		}
		return sum;
	}

	public int getNumberOfSignaturesDone() {
		int sum = 0;
		for (SignatureData elem : getSignatureMap()) {
			if (!elem.isEmpty()) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * Like getNumberOfSignaturesDone, but limited to signatures whose config matches the role;
	 * signatures without a config are skipped.
	 */
	public int getNumberOfSignaturesDoneForRole(String role) {
		int sum = 0;
		for (SignatureData elem : getSignatureMap()) {
			SignatureConfig cfg = getSignatureConfig(elem.getId());
			if (!elem.isEmpty() && cfg != null && cfg.isForRole(role)) {
				sum++;
			}
		}
		return sum;
	}

	public int getNumberOfSignaturesNeeded() {
		return countRequiredSignatureFields();
	}

	/**
	 * Counts configs only, so manually added signatures never count toward a role.
	 */
	public int getNumberOfSignaturesNeededForRole(String role) {
		int sum = 0;
		for (SignatureConfig cfg : getSignatureConfigMap()) {
			if (BooleanUtils.isTrue(cfg.getRequired()) && cfg.isForRole(role)) {
				sum++;
			}
		}
		return sum;
	}

	public int getNumberOfSignaturesForRole(String role) {
		int sum = 0;
		for (SignatureConfig cfg : getSignatureConfigMap()) {
			if (cfg.isForRole(role)) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * All configs, required or not, plus every placed signature with no config of the same id.
	 * With 3 configs and placed signatures A (configured) and X (not), the result is 3 + 1 = 4.
	 */
	public int getNumberOfSignaturesNeededWithOptional() {

		int sumWithOptional = 0;

		sumWithOptional += getSignatureConfigMap().size();

		for (SignatureData elem : getSignatureMap()) {
			if (isManuellesSignaturfeld(elem))
				sumWithOptional++;
		}

		return sumWithOptional;

	}

	/**
	 * Collects ids into one set so a field marked required both in its config and in its placed
	 * signature counts once. Configs A (required) and B (optional) plus required signatures A and
	 * C give {A, C}, that is 2.
	 */
	public int countRequiredSignatureFields() {
		Set<String> idsOfRequiredSignatures = new HashSet<String>();
		for (SignatureConfig signatureConfig : signatureConfigMap) {
			if (BooleanUtils.isTrue(signatureConfig.getRequired())) {
				idsOfRequiredSignatures.add(signatureConfig.getId());
			}
		}
		for (SignatureData signatureData : signatureMap) {
			if (BooleanUtils.isTrue(signatureData.getRequired())) {
				idsOfRequiredSignatures.add(signatureData.getId());
			}
		}
		return idsOfRequiredSignatures.size();
	}

	public int countAddedSignatureFields() {
		int sum = 0;
		for (SignatureData data : getSignatureMap()) {
			if (isManuellesSignaturfeld(data))
				sum++;
		}
		return sum;
	}

	/**
	 * True when no config shares the signature's id; a signature with a null id is always treated
	 * as manual.
	 */
	public boolean isManuellesSignaturfeld(SignatureData data) {
		for (SignatureConfig cfg : signatureConfigMap) {
			if (data.getId() != null && cfg.getId() != null
					&& data.getId().equals(cfg.getId()))
				return false;
		}
		return true;
	}

	public boolean hasSignatureConfig(String id) {
		return getSignatureConfig(id) != null;
	}

	/**
	 * Linear search under the set's lock that returns the first config with an equal id; with a
	 * null argument nothing matches.
	 */
	public SignatureConfig getSignatureConfig(String id) {
		synchronized (signatureConfigMap) {
			for (SignatureConfig cfg : signatureConfigMap) {
				if (cfg.getId() != null && cfg.getId().equals(id)) {
					return cfg;
				}
			}
			return null;
		}
	}

	public boolean hasSignature(String id) {
		return getSignature(id) != null;
	}

	public SignatureData getSignature(String id) {
		synchronized (signatureMap) {
			for (SignatureData sig : signatureMap) {
				if (sig.getId() != null && sig.getId().equals(id)) {
					return sig;
				}
			}
			return null;
		}
	}

	/**
	 * Removes through the iterator so the set can change while it is traversed; only the first
	 * entry found with that id is removed.
	 */
	public boolean removeSignature(String id) {
		synchronized (getSignatureMap()) {
			for (Iterator<SignatureData> i = getSignatureMap().iterator(); i
					.hasNext();) {
				SignatureData sig = i.next();
				if (sig.getId() != null && sig.getId().equals(id)) {
					i.remove();
					return true;
				}
			}
			return false;
		}
	}

	public boolean removeAnnotation(String id) {
		synchronized (getAnnotationMap()) {
			for (Iterator<AnnotationData> i = getAnnotationMap().iterator(); i
					.hasNext();) {
				AnnotationData anno = i.next();
				if (anno.getId() != null && anno.getId().equals(id)) {
					i.remove();
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The isEmpty check before the lock only short-cuts the empty case; a set holding only empty
	 * signatures still yields false.
	 */
	public boolean hasBeenSigned() {
		if (signatureMap.isEmpty())
			return false;
		synchronized (signatureMap) {
			for (SignatureData s : signatureMap) {
				if (!s.isEmpty())
					return true;
			}
		}
		return false;
	}

	/**
	 * False when nothing is required. Otherwise it compares the distinct required ids with the
	 * non-empty signatures whose own required flag is true: required configs A and B, with only A
	 * placed and signed, give 2 against 1, so false.
	 */
	public boolean hasBeenSignedRequired() {
		if (getNumberOfSignaturesNeeded() == 0)
			return false;
		return getNumberOfSignaturesNeeded() == getNumberOfSignaturesNeededDone();
	}

	/**
	 * Needs at least one placed signature, a placed signature for each config id, and no empty
	 * placed signature; extra manual signatures are allowed as long as they are filled.
	 */
	public boolean hasBeenSignedCompletely() {
		if (getSignatureMap().isEmpty())
			return false;
		synchronized (signatureConfigMap) {
			for (SignatureConfig cfg : signatureConfigMap) {
				if (!hasSignature(cfg.getId()))
					return false;
			}
		}
		synchronized (signatureMap) {
			for (SignatureData s : signatureMap) {
				if (s.isEmpty())
					return false;
			}
		}
		return true;
	}

	public boolean hasRequired() {
		return hasRequiredLeftUnfilled();
	}

	/**
	 * True as soon as one annotation is not readonly; a null readonly flag counts as editable, and
	 * an empty annotation set gives false.
	 */
	public boolean isAusfuellbar() {
		for (AnnotationData data : annotationMap) {
			if (data.getReadonly() != null && data.getReadonly()) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * For each required config it looks at the first annotation with the same id. No annotation at
	 * all, blank non-null text, or a checkbox or radio group without a checked entry makes it
	 * return true at once. Null text counts as filled, and optional configs are never checked.
	 */
	public boolean hasRequiredLeftUnfilled() {

		synchronized (annotationConfigMap) {
			for (AnnotationConfiguration cfg : annotationConfigMap) {
				if (BooleanUtils.isTrue(cfg.getRequired())) {
					boolean hasData = false;

					synchronized (annotationMap) {
						for (AnnotationData data : annotationMap) {
							if (data.getId().equals(cfg.getId())) {
								hasData = true;

								if (cfg.getType().equalsIgnoreCase("checkbox")
										|| cfg.getType().equalsIgnoreCase(
												"radio")) {
									// Text of true (any case) counts as checked without scanning
									// the group.
									if (data.getText().equalsIgnoreCase("true")) {

									} else {
										String fieldname = data.getPosition()
												.getFieldref();
										boolean checked = false;

										// searches the field's group, this entry included, for a checked entry: "true" or a PDF
										// on-state such as "Yes", where unchecked is stored as "Off" or "false"; without one the
										// field is left unfilled
										for (AnnotationData dataPair : annotationMap) {
											if (dataPair.getPosition()
													.getFieldref() != null) {
												if (dataPair
														.getPosition()
														.getFieldref()
														.equalsIgnoreCase(
																fieldname)) {
													if (!dataPair.getText()
															.equalsIgnoreCase("Off")
															&& !dataPair.getText()
																	.equalsIgnoreCase("false")) {
														checked = true;
														break;
													}
												}
											}
										}
										if (!checked)
											return true;
									}
								} else {
									// Only non-null blank text counts as unfilled here.
									if (data.getText() != null
											&& data.getText().trim()
													.equals("")) {
										return true;
									}
								}
								// Only the first annotation with a matching id is evaluated.
								break;
							}
						}
					}

					// A required field with no annotation at all is unfilled.
					if (!hasData)
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * Checks run before any change: readonly first, then whether the stored type can be signed. A
	 * null position removes the signature instead of moving it.
	 */
	public void moveSignature(String signatureid, PagePosition position)
			throws DocumentStoreException {
		if (isReadonly())
			throw new DocumentStoreException(
					"Dokumente von diesem Type können nicht verändert werden.");

		if (false == getDocumentStorage().getDocumentType().isCanbesigned())
			throw new DocumentStoreException(
					"Dokumente von diesem Type können nicht unterschrieben werden.");

		if (position != null) {
			SignatureData signature = getSignature(signatureid);
			// Copies the fields into a fresh PagePosition so the caller's object is not shared
			// with the stored signature.
			PagePosition posi = new PagePosition();
			posi.setFieldref(position.getFieldref());
			posi.setH(position.getH());
			posi.setPage(position.getPage());
			posi.setW(position.getW());
			posi.setX0(position.getX0());
			posi.setY0(position.getY0());
			signature.setPosition(posi);
		} else {
			removeSignature(signatureid);
		}

	}

	/**
	 * Clears reading and editing state and all placed content, but keeps configs, thumbnails,
	 * storage and both signed byte arrays.
	 */
	public void reset() {
		hasbeenread = false;
		hasbeenchanged = false;
		hasbeenedited = false;
		signatureMap.clear();
		annotationMap.clear();
		imageMap.clear();
	}

	/**
	 * Prefers the signed bytes when present, so the checksum follows the latest signed state.
	 */
	public String calcChecksum() {
		return this.getSignedDocument() == null ? getDocumentStorage()
				.getChecksum() : getDocumentStorage().getChecksum(
				getSignedDocument());
	}

	/**
	 * Orders by product display name followed by document display name, ignoring case. A missing
	 * product or name counts as empty, so documents without a product sort by their own name
	 * alone.
	 */
	@Override
	public int compareTo(Document other) {
		if (other == this)
			return 0;
		String productname = product == null ? "" : product
				.getDisplaynameNullAsEmpty();
		String otherproductname = other.product == null ? "" : other.product
				.getDisplaynameNullAsEmpty();
		return (productname + getDisplaynameNullAsEmpty())
				.compareToIgnoreCase(otherproductname
						+ other.getDisplaynameNullAsEmpty());
	}

	public String getDisplaynameNullAsEmpty() {
		return displayname == null ? "" : displayname;
	}

	/**
	 * Returns false early for an unknown or unsignable type, for a readonly document, and for any
	 * config not taken from the PDF; a blank config id throws instead.
	 */
	public boolean isBiPRO() {
		if (getDocumentStorage().getDocumentType() == null)
			return false;

		if (false == getDocumentStorage().getDocumentType().isCanbesigned())
			return false;

		if (isReadonly())
			return false;

		int doubleId = 0;
		TreeMap<String, SignatureConfig> set = new TreeMap<String, SignatureConfig>();

		for (SignatureConfig sig : getSignatureConfigMap()) {

			if (StringUtils.isBlank(sig.getId()))
				throw new RuntimeException("Signature has no id: " + sig);
			if (!sig.isFromPDF()) {
				return false;
			}

			// The TreeMap keeps one entry per id while doubleId counts every config, so two
			// configs sharing an id leave the map smaller and the result false. With unique ids,
			// the result is true only when there is at least one config.
			set.put(sig.getId(), sig);
			doubleId++;
		}
		return doubleId == set.size() ? getSignatureConfigMap().size() > 0
				: false;
	}

	public boolean isFormular() {
		if (isReadonly()) {
			return false;
		}

		return getAnnotationConfigMap().size() > 0;
	}

	public boolean isPreConfiguredSignatures() {
		return signatureConfigMap.size() > 0;
	}

	public String getUploadedFileName() {
		return getDocumentStorage() != null ? getDocumentStorage()
				.getUploadedFileName() : null;
	}

	public boolean hasAnnotationConfig(String id) {
		return getAnnotationConfig(id) != null;
	}

	public AnnotationConfiguration getAnnotationConfig(String id) {
		for (AnnotationConfiguration cfg : annotationConfigMap) {
			if (cfg.getId().equals(id)) {
				return cfg;
			}
		}
		return null;
	}

	public boolean hasAnnotation(String id) {
		return getAnnotation(id) != null;
	}

	public AnnotationData getAnnotation(String id) {
		for (AnnotationData sig : annotationMap) {
			if (sig.getId().equals(id)) {
				return sig;
			}
		}
		return null;
	}

	/**
	 * Compares the lower-cased file name with each type's extension in ALL_TYPES order and returns
	 * the first match. The extension itself is not lower-cased, and a null filename throws
	 * NullPointerException.
	 */
	public DocumentType determineDocumentType(String filename) {
		for (DocumentType type : DocumentType.ALL_TYPES) {
			if (filename.toLowerCase().endsWith(
					"." + type.getFile_extension())) {
				return type;
			}
		}
		return null;
	}

	public boolean hasSignedDocument() {
		return getSignedDocument() != null && getSignedDocument().length > 0;
	}

	public boolean hasSignedDocumentWithoutBioData() {
		return getSignedDocumentWithoutBioData() != null
				&& getSignedDocumentWithoutBioData().length > 0;
	}

	/**
	 * Clears each placed signature, then rebuilds the set from a snapshot array, so every entry is
	 * hashed again with its state after clear(). setSignatureMap installs a new set, so a
	 * reference taken earlier from getSignatureMap no longer reflects this field.
	 */
	public void clearSignatures() {
		synchronized (signatureMap) {
			Object temp[] = signatureMap.toArray();
			for (int i = 0; i < temp.length; i++) {
				SignatureData elem = (SignatureData) temp[i];
				elem.clear();
			}

			signatureMap.clear();
			setSignatureMap(new HashSet(Arrays.asList(temp)));
			signatureMap.removeAll(Collections.singleton(null));

		}

		// Signed output no longer matches the cleared fields, so both stored versions are dropped.
		setSignedDocument(null);
		setSignedDocumentWithoutBioData(null);
	}

	/**
	 * Annotations that have a config are dropped entirely: they are set to null in the snapshot,
	 * then removed after the rebuild. Annotations without a config stay, with their text set to
	 * empty.
	 */
	public void clearFormFields() {
		synchronized (annotationMap) {
			Object temp[] = annotationMap.toArray();
			for (int i = 0; i < temp.length; i++) {
				AnnotationData elem = (AnnotationData) temp[i];
				AnnotationConfiguration cfg = getAnnotationConfig(elem.getId());
				if (cfg != null) {
					temp[i] = null;
				} else {
					elem.setText("");
				}
			}
			annotationMap.clear();
			setAnnotationMap(new HashSet(Arrays.asList(temp)));
			annotationMap.removeAll(Collections.singleton(null));
		}

		setSignedDocument(null);
		setSignedDocumentWithoutBioData(null);
	}

	/**
	 * Appends a dot and the type's extension unless the name already ends with them; with no
	 * document type the suffix is a bare dot. A null display name throws NullPointerException.
	 */
	public String getDisplayNameWithExtension() {
		String name = getDisplayname();
		DocumentType dt = getDocumentStorage().getDocumentType();
		String extension = "."
				+ (dt != null ? dt.getFile_extension()
						: "");
		return name.endsWith(extension) ? name : name + extension;
	}

	/**
	 * Reads only the first few characters of the stored file and compares them with the header
	 * each type is expected to start with; types with no branch here are accepted unchanged.
	 */
	public boolean validateDocumentType(DocumentType type) throws IOException,
			DocumentStoreException {
		// Readers built without an explicit charset decode with the platform default, while PNG
		// and JPEG use ISO-8859-1, so each byte maps to the char of the same value.
		if (type.isPDF()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.createInputStream()));
			char[] cbuf = new char[4];
			reader.read(cbuf, 0, 4);
			reader.close();
			if (!Arrays.equals(cbuf, "%PDF".toCharArray())) {
				Log.jlog.error("validateDocumentType failed for "
						+ type.getFile_extension()
						+ ". Header %PDF not found!" + new String(cbuf));
				return false;
			}
		} else if (type.isPNG()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.createInputStream(), StandardCharsets.ISO_8859_1));
			char[] cbuf = new char[8];
			reader.read(cbuf, 0, 8);
			reader.close();
			if (!Arrays.equals(cbuf, new char[] { 137, 80, 78, 71, 13, 10, 26, 10 })) {
				Log.jlog.error("validateDocumentType failed for "
						+ type.getFile_extension()
						+ ". Header 137 80 78 71 13 10 26 10 not found!"
						+ new String(cbuf));
				return false;
			}

		} else if (type.isBMP()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.createInputStream()));
			char[] cbuf = new char[8];
			// Only two chars are read into the eight-char buffer; the remaining six stay zero,
			// which matches the zeros in the expected array.
			reader.read(cbuf, 0, 2);
			reader.close();
			if (!Arrays.equals(cbuf, new char[] { 'B', 'M', 0, 0, 0, 0, 0, 0 })) {
				Log.jlog.error("validateDocumentType failed for "
						+ type.getFile_extension()
						+ ". Header BM not found!" + new String(cbuf));
				return false;
			}
		} else if (type.isTIF()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.createInputStream()));
			char[] cbuf = new char[2];
			reader.read(cbuf, 0, 2);
			// The second read overwrites the buffer, so the comparison uses the third and fourth
			// characters, accepted in either byte order.
			reader.read(cbuf, 0, 2);
			reader.close();
			if (!Arrays.equals(cbuf, new char[] { 42, 0 })
					&& !Arrays.equals(cbuf, new char[] { 0, 42 })) {
				Log.jlog.error("validateDocumentType failed for "
						+ type.getFile_extension()
						+ ". Header Version 42 not found!" + new String(cbuf));
				return false;
			}
		} else if (type.isGIF()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.createInputStream()));
			char[] cbuf = new char[3];
			reader.read(cbuf, 0, 3);
			reader.close();
			if (!Arrays.equals(cbuf, "GIF".toCharArray())) {
				Log.jlog.error("validateDocumentType failed for "
						+ type.getFile_extension()
						+ ". Header GIF not found!" + new String(cbuf));
				return false;
			}
		} else if (type.isJPEG()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.createInputStream(), StandardCharsets.ISO_8859_1));
			char[] cbuf = new char[3];
			reader.read(cbuf, 0, 3);
			reader.close();
			if (!Arrays.equals(cbuf, new char[] { 0xFF, 0xD8, 0xFF })) {
				Log.jlog.error("validateDocumentType failed for "
						+ type.getFile_extension()
						+ ". Header 0xffd8ff not found!" + new String(cbuf));
				return false;
			}
		}

		return true;
	}

	/**
	 * A null storage counts as not complete.
	 */
	public boolean isUploadCopmpleted() {
		return this.getDocumentStorage() != null
				&& this.getDocumentStorage().isComplete();
	}

	@Override
	public String toString() {
		// Arrays.toString lists every byte of each stored array, so the result grows with document
		// size.
		return "Document(dbid=" + this.getDbid() + ", index=" + this.getIndex()
				+ "" + this.getId() + ", documentStorage="
				+ this.getDocumentStorage() + ", signedDocument="
				+ Arrays.toString(this.getSignedDocument())
				+ ", signedDocumentWithoutBioData="
				+ Arrays.toString(this.getSignedDocumentWithoutBioData())
				+ ", pageThumbNails=" + this.getPageThumbNails()
				+ ", signatureConfigMap=" + this.getSignatureConfigMap()
				+ ", signatureMap=" + this.getSignatureMap()
				+ ", annotationMap=" + this.getAnnotationMap()
				+ ", annotationConfigMap=" + this.getAnnotationConfigMap()
				+ ", imageMap=" + this.getImageMap() + ", displayname="
				+ this.getDisplayname() + ", mustbesigned="
				+ this.isMustbesigned() + ", mustberead=" + this.isMustberead()
				+ ", hasbeenread=" + this.isHasbeenread() + ", hasbeenchanged="
				+ this.isHasbeenchanged() + ", hasbeenedited="
				+ this.isHasbeenedited() + ", isUserAusgefuellt="
				+ this.isUserAusgefuellt() + ", readonly=" + this.isReadonly()
				+ ", canWriteInAppendMode=" + this.isCanWriteInAppendMode()
				+ ", cryptUserPassword=" + this.getCryptUserPassword()
				+ ", cryptOwnerPassword=" + this.getCryptOwnerPassword()
				+ ", ownerPasswordForReading="
				+ this.getOwnerPasswordForReading() + ", product="
				+ this.getProduct() + ", additionalInfo="
				+ this.getAdditionalInfo() + ", numberOfPages="
				+ this.getNumberOfPages() + ", ratios=" + this.getRatios()
				+ ", maybedeletedbyuser=" + this.isMaybedeletedbyuser()
				+ ", owner=" + this.getOwner() + ", uploadedByUser="
				+ this.isUploadedByUser() + ", allowFormEditing="
				+ this.getAllowFormEditing() + ", hasSignedSignatureFields="
				+ this.isHasSignedSignatureFields() + ", showBundelDoc="
				+ this.isShowBundelDoc() + ", additionalData="
				+ Arrays.toString(this.getAdditionalData()) + ", addedPages="
				+ this.getAddedPages() + ", gwgImage=" + this.getGwgImage()
				+ ")";
	}

	public Long getDbid() {
		return this.dbid;
	}

	public void setDbid(Long dbid) {
		this.dbid = dbid;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setDocumentStorage(DocumentStorage documentStorage) {
		this.documentStorage = documentStorage;
	}

	public DocumentStorage getDocumentStorage() {
		return this.documentStorage;
	}

	public void setSignedDocument(byte[] signedDocument) {
		this.signedDocument = signedDocument;
	}

	public byte[] getSignedDocument() {
		return this.signedDocument;
	}

	public void setSignedDocumentWithoutBioData(
			byte[] signedDocumentWithoutBioData) {
		this.signedDocumentWithoutBioData = signedDocumentWithoutBioData;
	}

	public byte[] getSignedDocumentWithoutBioData() {
		return this.signedDocumentWithoutBioData;
	}

	/**
	 * Returns the live list, not a copy, so callers change the persisted thumbnails directly.
	 */
	public List<ImageStorage> getPageThumbNails() {
		return this.pageThumbNails;
	}

	public void setPageThumbNails(List<ImageStorage> pageThumbNails) {
		this.pageThumbNails = pageThumbNails;
	}

	public Set<SignatureConfig> getSignatureConfigMap() {
		return this.signatureConfigMap;
	}

	public void setSignatureConfigMap(Set<SignatureConfig> signatureConfigMap) {
		this.signatureConfigMap = signatureConfigMap;
	}

	public Set<SignatureData> getSignatureMap() {
		return this.signatureMap;
	}

	/**
	 * Replaces the set instance; clearSignatures uses this to install its rebuilt set.
	 */
	public void setSignatureMap(Set<SignatureData> signatureMap) {
		this.signatureMap = signatureMap;
	}

	public Set<AnnotationData> getAnnotationMap() {
		return this.annotationMap;
	}

	public void setAnnotationMap(Set<AnnotationData> annotationMap) {
		this.annotationMap = annotationMap;
	}

	public Set<AnnotationConfiguration> getAnnotationConfigMap() {
		return this.annotationConfigMap;
	}

	public void setAnnotationConfigMap(
			Set<AnnotationConfiguration> annotationConfigMap) {
		this.annotationConfigMap = annotationConfigMap;
	}

	public Set<ImageAnnotationData> getImageMap() {
		return this.imageMap;
	}

	public void setImageMap(Set<ImageAnnotationData> imageMap) {
		this.imageMap = imageMap;
	}

	public String getDisplayname() {
		return this.displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public boolean isMustberead() {
		return this.mustberead;
	}

	public void setMustberead(boolean mustberead) {
		this.mustberead = mustberead;
	}

	public boolean isHasbeenread() {
		return this.hasbeenread;
	}

	public void setHasbeenread(boolean hasbeenread) {
		this.hasbeenread = hasbeenread;
	}

	public boolean isHasbeenchanged() {
		return this.hasbeenchanged;
	}

	public void setHasbeenchanged(boolean hasbeenchanged) {
		this.hasbeenchanged = hasbeenchanged;
	}

	public boolean isHasbeenedited() {
		return this.hasbeenedited;
	}

	public void setHasbeenedited(boolean hasbeenedited) {
		this.hasbeenedited = hasbeenedited;
	}

	public boolean isUserAusgefuellt() {
		return this.isUserAusgefuellt;
	}

	public void setUserAusgefuellt(boolean isUserAusgefuellt) {
		this.isUserAusgefuellt = isUserAusgefuellt;
	}

	public boolean isReadonly() {
		return this.readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isCanWriteInAppendMode() {
		return this.canWriteInAppendMode;
	}

	public void setCanWriteInAppendMode(boolean canWriteInAppendMode) {
		this.canWriteInAppendMode = canWriteInAppendMode;
	}

	public String getCryptUserPassword() {
		return this.cryptUserPassword;
	}

	public void setCryptUserPassword(String cryptUserPassword) {
		this.cryptUserPassword = cryptUserPassword;
	}

	public String getCryptOwnerPassword() {
		return this.cryptOwnerPassword;
	}

	public void setCryptOwnerPassword(String cryptOwnerPassword) {
		this.cryptOwnerPassword = cryptOwnerPassword;
	}

	public String getOwnerPasswordForReading() {
		return this.ownerPasswordForReading;
	}

	public void setOwnerPasswordForReading(String ownerPasswordForReading) {
		this.ownerPasswordForReading = ownerPasswordForReading;
	}

	public Product getProduct() {
		return this.product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getAdditionalInfo() {
		return this.additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public int getNumberOfPages() {
		return this.numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public String getRatios() {
		return this.ratios;
	}

	public void setRatios(String ratios) {
		this.ratios = ratios;
	}

	public boolean isMaybedeletedbyuser() {
		return this.maybedeletedbyuser;
	}

	public void setMaybedeletedbyuser(boolean maybedeletedbyuser) {
		this.maybedeletedbyuser = maybedeletedbyuser;
	}

	public String getOwner() {
		return this.owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isUploadedByUser() {
		return this.uploadedByUser;
	}

	public void setUploadedByUser(boolean uploadedByUser) {
		this.uploadedByUser = uploadedByUser;
	}

	/**
	 * May return null when never set.
	 */
	public Boolean getAllowFormEditing() {
		return this.allowFormEditing;
	}

	public void setAllowFormEditing(Boolean allowFormEditing) {
		this.allowFormEditing = allowFormEditing;
	}

	public boolean isHasSignedSignatureFields() {
		return this.hasSignedSignatureFields;
	}

	public void setHasSignedSignatureFields(boolean hasSignedSignatureFields) {
		this.hasSignedSignatureFields = hasSignedSignatureFields;
	}

	public boolean isShowBundelDoc() {
		return this.showBundelDoc;
	}

	public void setShowBundelDoc(boolean showBundelDoc) {
		this.showBundelDoc = showBundelDoc;
	}

	public void setAdditionalData(byte[] AdditionalData) {
		this.additionalData = AdditionalData;
	}

	public byte[] getAdditionalData() {
		return this.additionalData;
	}

	public void setAddedPages(Integer addedPages) {
		this.addedPages = addedPages;
	}

	public Integer getAddedPages() {
		return this.addedPages;
	}

	public void setGwgImage(Boolean gwgImage) {
		this.gwgImage = gwgImage;
	}

	public Boolean getGwgImage() {
		return gwgImage;
	}
}
