package de.is2.sign.service.rest.json;

/**
 * Plain mutable data holder for one signature's metadata. Every field is volatile, so a value set
 * by one thread is visible to another, but a group of setter calls is not applied atomically; a
 * reader may see some fields updated and others not.
 */
public class JSONInsignSignatureMetadata {

	/**
	 * Session-ID
	 */
	@DocumentedType("Session-ID")
	private volatile String sessionid;

	/**
	 * Dokument-ID innerhalb von inSign
	 */
	@DocumentedType("Dokument-ID")
	private volatile String docid;

	/**
	 * Signatur-ID innerhalb von inSign
	 */
	@DocumentedType("Signatur-ID")
	private volatile String signatureid;

	/**
	 * Position auf dem Dokument als JSON-String
	 */
	@DocumentedType("Position auf dem Dokument")
	private volatile String positionAsJSONString;

	/**
	 * Rolle des Unterschreibenden
	 */
	@DocumentedType("Rolle des Unterschreibenden")
	private volatile String role;

	/**
	 * Anrede des Unterschreibenden
	 */
	@DocumentedType("Anrede des Unterschreibenden")
	private volatile String anrede;

	/**
	 * Vorname des Unterschreibenden
	 */
	@DocumentedType("Vorname des Unterschreibenden")
	private volatile String vorname;

	/**
	 * Nachname des Unterschreibenden
	 */
	@DocumentedType("Nachname des Unterschreibenden")
	private volatile String nachname;
	
	/**
	 * Geburtsdatum des Unterschreibenden
	 */
	@DocumentedType("Geburtsdatum des Unterschreibenden im format dd.MM.yyyy")
	private volatile String gebdat;

	/**
	 * Ort der Unterschrift
	 */
	@DocumentedType("Ort der Unterschrift")
	private volatile String ort;

	/**
	 * Infostring der Unterschrift zur Anzeige auf dem Signaturpad
	 */
	@DocumentedType("Infostring der Unterschrift zur Anzeige auf dem Signaturpad")
	private volatile String infostring;

	/**
	 * Dokumententyp
	 */
	@DocumentedType("Dokumententyp")
	private volatile String documenttype;
	
	/**
	 * Transaction number; no format is checked here, any string or null is stored as given.
	 */
	@DocumentedType("Transaktionsnummer")
	private volatile String tanumber;
	
	/**
	 * Kept as plain text in memory and returned unchanged by its getter, so anything that prints
	 * or serializes this object carries the value with it.
	 */
	@DocumentedType("Einmalpasswort")
	private volatile String oneTimePassword;
	
	/**
	 * Checksum of the document as a string; this class neither computes nor verifies it against
	 * the document.
	 */
	@DocumentedType("Dokument-Prüfsumme")
	private volatile String docchecksum;

	@DocumentedType("Dokumentname")
	private volatile String docname;

	/**
	 * Public key kept as a string; no parsing or key validation happens here.
	 */
	@DocumentedType("RSA public key")
	private volatile String publickey;

	/**
	 * @return the sessionid
	 */
	public String getSessionid() {
		// Getters and setters throughout do no copying, trimming or null checks; null means the
		// field was never set or was cleared.
		return sessionid;
	}

	/**
	 * @param sessionid the sessionid to set
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * @return the docid
	 */
	public String getDocid() {
		return docid;
	}

	/**
	 * @param docid the docid to set
	 */
	public void setDocid(String docid) {
		this.docid = docid;
	}

	/**
	 * @return the signatureid
	 */
	public String getSignatureid() {
		return signatureid;
	}

	/**
	 * @param signatureid the signatureid to set
	 */
	public void setSignatureid(String signatureid) {
		this.signatureid = signatureid;
	}

	/**
	 * @return the positionAsJSONString
	 */
	public String getPositionAsJSONString() {
		return positionAsJSONString;
	}

	/**
	 * @param positionAsJSONString the positionAsJSONString to set
	 */
	public void setPositionAsJSONString(String positionAsJSONString) {
		this.positionAsJSONString = positionAsJSONString;
	}

	/**
	 * @return the role
	 */
	public String getRole() {
		return role;
	}

	/**
	 * @param role the role to set
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * @return the anrede
	 */
	public String getAnrede() {
		return anrede;
	}

	/**
	 * @param anrede the anrede to set
	 */
	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}

	/**
	 * @return the vorname
	 */
	public String getVorname() {
		return vorname;
	}

	/**
	 * @param vorname the vorname to set
	 */
	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	/**
	 * @return the nachname
	 */
	public String getNachname() {
		return nachname;
	}

	/**
	 * @param nachname the nachname to set
	 */
	public void setNachname(String nachname) {
		this.nachname = nachname;
	}
	
	/**
	 * @return the gebdat
	 */
	public String getGebdat() {
		return gebdat;
	}

	/**
	 * @param gebdat the gebdat to set
	 */
	public void setGebdat(String gebdat) {
		this.gebdat = gebdat;
	}

	/**
	 * @return the ort
	 */
	public String getOrt() {
		return ort;
	}

	/**
	 * @param ort the ort to set
	 */
	public void setOrt(String ort) {
		this.ort = ort;
	}

	/**
	 * @return the infostring
	 */
	public String getInfostring() {
		return infostring;
	}

	/**
	 * @param infostring the infostring to set
	 */
	public void setInfostring(String infostring) {
		this.infostring = infostring;
	}

	/**
	 * @return the documenttype
	 */
	public String getDocumenttype() {
		return documenttype;
	}

	/**
	 * @param documenttype the documenttype to set
	 */
	public void setDocumenttype(String documenttype) {
		this.documenttype = documenttype;
	}
	
	/**
	 * @return the tanumber
	 */
	public String getTanumber() {
		return tanumber;
	}

	/**
	 * @param tanumber the tanumber to set
	 */
	public void setTanumber(String tanumber) {
		this.tanumber = tanumber;
	}

	public String getOneTimePassword() {
		return oneTimePassword;
	}

	public void setOneTimePassword(String oneTimePassword) {
		this.oneTimePassword = oneTimePassword;
	}

	public String getDocchecksum() {
		return docchecksum;
	}

	public void setDocchecksum(String docchecksum) {
		this.docchecksum = docchecksum;
	}

	public String getDocname() {
		return docname;
	}

	public void setDocname(String docname) {
		this.docname = docname;
	}

	public String getPublickey() {
		return publickey;
	}

	public void setPublickey(String publickey) {
		this.publickey = publickey;
	}

}
