/*
 * Persists a mobile device record with a generated numeric key dbid and a separate string id.
 * Identity in Java collections rests on id alone: equals, hashCode and compareTo all read it and
 * ignore dbid and every other field.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

@Entity
public class Mobile implements Comparable<Mobile>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Reverses the natural String order of id, so sorting yields descending ids: comparing id "a"
	 * with "b" calls "b".compareTo("a"), which is positive, so "a" is placed after "b".
	 */
	@Override
	public int compareTo(Mobile o) {
		return o.id.compareTo(id);
	}

	public void delete() {

	}

	/**
	 * Requires id to be set; a null id throws NullPointerException here and in equals, so assign
	 * id before putting the object into a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) returns false before id is read.
		if (!(obj instanceof Mobile)) {
			return false;
		}
		return (id.equals(((Mobile) obj).id));
	}

	@Override
	public String toString() {
		return "Mobile(dbid=" + this.getDbid() + ", id=" + this.getId() + ", initalCreation=" + this.getInitalCreation()
				+ ", lastUsed=" + this.getLastUsed() + ", displayName=" + this.getDisplayName() + ", phoneNumber="
				+ this.getPhoneNumber() + ", deviceID=" + this.getDeviceID() + ", applos=" + this.getApplos()
				+ ", pairingCodeUsed=" + this.getPairingCodeUsed() + ", springSessionID=" + this.getSpringSessionID()
				+ ", wifiID=" + this.getWifiID() + ")";
	}

	/**
	 * The persistence provider generates this on persist, so it is null on a new object; equality
	 * ignores it, so a new instance and a loaded instance with the same id compare equal.
	 */
	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Up to 1000 characters, enforced by the column length and by Bean Validation; this field, not
	 * dbid, drives equality and ordering.
	 */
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

	/**
	 * Defaults to false on new objects, unlike MobileTemporary, where applos starts as null.
	 */
	@Deprecated
	private Boolean applos = false;

	@Column(length = 100)
	@Size(max = 100)
	private String pairingCodeUsed;

	private String springSessionID;

	private String wifiID;

	public Long getDbid() {
		return dbid;
	}

	public void setDbid(Long dbid) {
		this.dbid = dbid;
	}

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

	@Deprecated
	public void setApplos(Boolean applos) {
		this.applos = applos;
	}

	@Deprecated
	public Boolean getApplos() {
		return applos;
	}

	public void setPairingCodeUsed(String pairingCodeUsed) {
		this.pairingCodeUsed = pairingCodeUsed;
	}

	public String getPairingCodeUsed() {
		return pairingCodeUsed;
	}

	public void setSpringSessionID(String springSessionID) {
		this.springSessionID = springSessionID;
	}

	public String getSpringSessionID() {
		return springSessionID;
	}

	public void setWifiID(String wifiID) {
		this.wifiID = wifiID;
	}

	public String getWifiID() {
		return wifiID;
	}
}
