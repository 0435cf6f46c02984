/*
 * Identifies a session by its ID and records its owner; equality and hashing rest on the ID alone.
 */
package de.is2.insign.javapi;

import java.io.Serializable;

public class InSignSessionHandle implements Serializable {

	private static final long serialVersionUID = 1L;
	private String sessionID;
	private String owner;

	public InSignSessionHandle(String sessionID, String owner) {
		this.sessionID = sessionID;
		this.owner = owner;
	}

	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Changing the ID of a handle already used as a hash key breaks lookups, since hashCode
	 * follows the ID.
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public String toString() {
		return sessionID;
	}

	@Override
	public boolean equals(Object obj) {
		// Two handles are equal only when both IDs are non-null and equal, and the owner is
		// ignored; a handle with a null ID equals nothing, not even itself.
		return obj != null && obj instanceof InSignSessionHandle
				&& sessionID != null
				&& ((InSignSessionHandle) obj).sessionID != null
				&& ((InSignSessionHandle) obj).sessionID.equals(sessionID);
	}

	@Override
	public int hashCode() {
		// A null ID hashes to 0, which stays consistent with equals comparing only the ID.
		return sessionID != null ? sessionID.hashCode() : 0;
	}

	public String getOwner() {
		return owner;
	}

}
