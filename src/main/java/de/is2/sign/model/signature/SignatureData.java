package de.is2.sign.model.signature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Signaturdatenbank: a signature field of a document with the captured signature (lines, bitmap,
 * encrypted biometric data) and where, when and on what it was made.
 */
@Entity
@Getter
@Setter
public class SignatureData implements Serializable, ICommonAnnotationData {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Same 500 limit as SignatureConfig.id, which copyInfoFromSignData fills from this value.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String id;

	@Embedded
	private PagePosition position;

	private Integer posindex;

	/**
	 * Boolean: a null here is passed on unchanged to SignatureConfig.required.
	 */
	private Boolean required;

	private Boolean moveable;

	/** The captured strokes; removed when the biometric data is cleaned. */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@OrderColumn
	private List<SignatureLine> lines = new ArrayList<SignatureLine>();

	/** Image of the signature (data URL or Base64 PNG). */
	@Lob
	@Column(length = 50000000)
	@Size(max = 50000000)
	private String signatureBitmap;

	/** Biometric data, encrypted for the trust centre. */
	@Lob
	@Column(length = 50000000)
	@Size(max = 50000000)
	private String signatureDataEncrypted;

	/** Set when the biometric data was removed after signing; the signature still counts. */
	private Boolean cleaned = false;

	@Embedded
	private SignatureInfo signatureInfo;

	@Embedded
	private GPSData location;

	private Integer baseline;

	@Column(length = 500)
	@Size(max = 500)
	private String signer;

	@Column(length = 5000)
	@Size(max = 5000)
	private String signerContactData;

	@Column(length = 500)
	@Size(max = 500)
	private String transaktionsnummer;

	@Column(length = 500)
	@Size(max = 500)
	private String dokumentname;

	@Column(length = 500)
	@Size(max = 500)
	private String dokumentchecksum;

	@Column(length = 500)
	@Size(max = 500)
	private String clientid;

	@Column(length = 500)
	@Size(max = 500)
	private String clientip;

	@Column(length = 500)
	@Size(max = 500)
	private String clientplatform;

	@Column(length = 500)
	@Size(max = 500)
	private String clienttimestamp;

	@Column(length = 2000)
	@Size(max = 2000)
	private String useragent;

	@Column(length = 500)
	@Size(max = 500)
	private String imei;

	@Column(length = 500)
	@Size(max = 500)
	private String servertimestamp;

	@Column(length = 500)
	@Size(max = 500)
	private String serverip;

	@Column(length = 500)
	@Size(max = 500)
	private String servername;

	@Column(length = 10000)
	@Size(max = 10000)
	private String quickinfo;

	@Column(length = 200)
	@Size(max = 200)
	private String visibility;

	/**
	 * 10000 here, against 32000 in SignatureConfig.script.
	 */
	@Column(length = 10000)
	@Size(max = 10000)
	private String script;

	private String font;

	private Integer maxlen;

	/**
	 * 100 here, against 200 in SignatureConfig.textcolor and textalign.
	 */
	@Column(length = 100)
	@Size(max = 100)
	private String textcolor;

	@Column(length = 100)
	@Size(max = 100)
	private String textalign;

	@Column(length = 100)
	@Size(max = 100)
	private String backgroundcolor;

	@Column(length = 100)
	@Size(max = 100)
	private String bordercolor;

	@Column(length = 100)
	@Size(max = 100)
	private String bordersize;

	@Column(length = 100)
	@Size(max = 100)
	private String borderstyle;

	/**
	 * A field counts as empty (not signed yet) while it holds neither strokes nor a bitmap nor
	 * encrypted biometric data, unless its biometric data has been cleaned after signing.
	 */
	public boolean isEmpty() {
		// A null list counts as no strokes, so the field is then judged by bitmap and encrypted
		// data alone.
		return !Boolean.TRUE.equals(cleaned) && (lines == null || lines.isEmpty()) && StringUtils.isEmpty(signatureBitmap)
				&& StringUtils.isEmpty(signatureDataEncrypted);
	}

	/**
	 * Id of the signing device, as reported by the client (clientid); "" when unknown.
	 */
	public String getDeviceId() {
		return StringUtils.defaultString(clientid);
	}

	/**
	 * Drops the biometric data once the signature is in the PDF; the field still counts as signed.
	 */
	public void clean() {
		if (lines != null) {
			// With orphanRemoval the removed SignatureLine rows are deleted when the change is
			// flushed.
			lines.clear();
		}
		// signatureBitmap, signatureInfo, location and the device data are kept; only strokes and
		// encrypted data go.
		signatureDataEncrypted = null;
		cleaned = true;
	}

	/**
	 * Removes the captured signature (strokes, images, biometric and device data) so the field can
	 * be signed again; its configuration (position, required, layout) stays.
	 */
	public void clear() {
		// transaktionsnummer, dokumentname, dokumentchecksum, signerContactData and baseline are
		// not reset here.
		if (lines != null) {
			lines.clear();
		}
		signatureBitmap = null;
		signatureDataEncrypted = null;
		signatureInfo = null;
		location = null;
		// Reset to false so that isEmpty reports the field as unsigned again.
		cleaned = false;
		signer = null;
		clientid = null;
		clientip = null;
		clientplatform = null;
		clienttimestamp = null;
		useragent = null;
		imei = null;
		servertimestamp = null;
		serverip = null;
		servername = null;
	}

	@Override
	public String toString() {
		// Leaves out the bitmap and encrypted data, which may each reach 50000000 characters;
		// isEmpty is evaluated on each call.
		return "SignatureData(dbid=" + dbid + ", id=" + id + ", position=" + position + ", posindex=" + posindex
				+ ", required=" + required + ", empty=" + isEmpty() + ")";
	}
}
