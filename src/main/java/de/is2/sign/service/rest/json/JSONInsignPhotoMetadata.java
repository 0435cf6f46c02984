/*
 * Plain bean with hand-written getters and setters for a photo's session id, photo id and display
 * infostring; unlike the other classes it uses no Lombok and is not Serializable.
 */
package de.is2.sign.service.rest.json;

public class JSONInsignPhotoMetadata {
	
	@DocumentedType(value="Session-ID")
	private String sessionid;
	
	@DocumentedType(value="Photo-ID")
	private String photoid;
	
	/**
	 * volatile makes a value stored by setInfostring visible to other threads that later call
	 * getInfostring.
	 */
	@DocumentedType(value="Infostring des Fotos zur Anzeige auf dem Signaturpad")
	private volatile String infostring;

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getPhotoid() {
		return photoid;
	}

	public void setPhotoid(String photoid) {
		this.photoid = photoid;
	}

	public String getInfostring() {
		return infostring;
	}

	public void setInfostring(String infostring) {
		this.infostring = infostring;
	}
	
	

}
