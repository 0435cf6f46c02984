/*
 * Holds the same device fields as Mobile plus sessionID, userID, zuordnungKunde and an expiry
 * time, but carries no @Entity annotation and has no dbid or wifiID. Equality, hashing and
 * ordering rest on id alone, as in Mobile, and isExpired compares validUntil against the system
 * clock.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

public class MobileTemporary implements Comparable<MobileTemporary> {

	/**
	 * Descending order by id, the same reversed comparison Mobile uses; a null id on either side
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(MobileTemporary o) {
		return o.id.compareTo(id);
	}

	/**
	 * Hashes id only, so id must be set before the object goes into a HashSet or serves as a
	 * HashMap key.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MobileTemporary)) {
			return false;
		}
		return (id.equals(((MobileTemporary) obj).id));
	}

	/**
	 * A missing validUntil counts as expired, so an object is valid only once a future expiry has
	 * been set.
	 */
	public boolean isExpired() {
		if (validUntil == null) {
			return true;
		}
		// validUntil holds epoch milliseconds and is compared with the current time; equality does
		// not count as expired, so with validUntil = now + 60000 the object stays valid for about
		// one more minute.
		return validUntil < new Date().getTime();
	}

	@Override
	public String toString() {
		return "MobileTemporary(id=" + this.getId() + ", initalCreation=" + this.getInitalCreation() + ", lastUsed="
				+ this.getLastUsed() + ", displayName=" + this.getDisplayName() + ", phoneNumber=" + this.getPhoneNumber() + ", deviceID="
				+ this.getDeviceID() + ", sessionID=" + this.getSessionID() + ", userID=" + this.getUserID() + ", springSessionID="
				+ this.getSpringSessionID() + ", applos=" + this.getApplos() + ", pairingCodeUsed=" + this.getPairingCodeUsed()
				+ ", zuordnungKunde=" + this.isZuordnungKunde() + ", validUntil=" + this.getValidUntil() + ")";
	}

	@Column(length = 1000)
	@Size(max = 1000)
	private String id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date initalCreation;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUsed;

	@Column(length = 500)
	@Size(max = 500)
	private String displayName;

	@Column(length = 500)
	@Size(max = 500)
	private String phoneNumber;

	@Column(length = 500)
	@Size(max = 500)
	private String deviceID;

	private String sessionID;

	private String userID;

	private String springSessionID;

	/**
	 * Boxed and without a default, so applos stays null until set, unlike the false default in
	 * Mobile.
	 */
	private Boolean applos;

	private String pairingCodeUsed;

	/**
	 * Primitive, so it defaults to false and never reads as null.
	 */
	private boolean zuordnungKunde;

	/**
	 * Boxed so that null can mean no expiry has been set, which isExpired treats as expired.
	 */
	private Long validUntil;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Date getInitalCreation() {
		return initalCreation;
	}

	public void setInitalCreation(Date initalCreation) {
		this.initalCreation = initalCreation;
	}

	public Date getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(Date lastUsed) {
		this.lastUsed = lastUsed;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}

	public String getSpringSessionID() {
		return springSessionID;
	}

	public void setSpringSessionID(String springSessionID) {
		this.springSessionID = springSessionID;
	}

	public void setApplos(Boolean applos) {
		this.applos = applos;
	}

	public Boolean getApplos() {
		return applos;
	}

	public void setPairingCodeUsed(String pairingCodeUsed) {
		this.pairingCodeUsed = pairingCodeUsed;
	}

	public String getPairingCodeUsed() {
		return pairingCodeUsed;
	}

	public void setZuordnungKunde(boolean zuordnungKunde) {
		this.zuordnungKunde = zuordnungKunde;
	}

	public boolean isZuordnungKunde() {
		return zuordnungKunde;
	}

	public void setValidUntil(Long validUntil) {
		this.validUntil = validUntil;
	}

	public Long getValidUntil() {
		return validUntil;
	}
}
