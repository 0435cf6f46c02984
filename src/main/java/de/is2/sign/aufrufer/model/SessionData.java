/*
 * Holds everything kept for one front-end session: its creation time, which drives garbage
 * collection in ModelSessionKonfigurieren, an external session ID, the latest status and status
 * documents, and the last exception. Configuration and document operations are forwarded unchanged
 * to one SessionKonfiguration owned by this object.
 */
package de.is2.sign.aufrufer.model;

import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONDocumentData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SessionData implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Set when the object is constructed; garbageCollectSessionData compares it with the current
	 * time to decide removal.
	 */
	protected Date timeCreation = new Date();
	
	protected String inSignSessionID;
	/**
	 * Owns the session configuration and the document maps; every document method below delegates
	 * here.
	 */
	protected SessionKonfiguration sessionKonfiguration = new SessionKonfiguration();
	protected Object sessionStatus;
	protected Collection<JSONDocumentData> sessionStatusDocuments = new ArrayList<>();
	
	/**
	 * Holds the most recent exception stored by a caller so that it can be read later; nothing
	 * here clears it.
	 */
	protected Exception latestException;

	
	
	public void setSessionConfiguration(JSONConfigureSession cfg) {
		sessionKonfiguration.setCfg(cfg);
	}


	public JSONConfigureSession getSessionConfiguration() {
		return sessionKonfiguration.getCfg();
	}


	public void setDocumentConfiguration(String docid,
			JSONConfigureDocument document) {
		sessionKonfiguration.setDocumentConfiguration(docid, document);
	}


	public JSONConfigureDocument getDocumentConfiguration(String docid) {
		return sessionKonfiguration.getDocumentConfiguration(docid);
	}


	public void deleteDocument(String docid) {
		sessionKonfiguration.deleteDocument(docid);		
	}


	/**
	 * Passes no configuration, so SessionKonfiguration builds a default one whose display name is
	 * the file name without its extension.
	 */
	public String addDocument(byte[] documentBytes, String filename) {
		return sessionKonfiguration.addDocument(documentBytes, null, filename);
	}


	/**
	 * Passes no bytes, so the document has a configuration but counts as not uploaded; its display
	 * name is also used as the file name.
	 */
	public String addDocument(JSONConfigureDocument documentConfiguration) {
		return sessionKonfiguration.addDocument(null, documentConfiguration, documentConfiguration.getDisplayname());
	}


	/**
	 * Has no effect for a docid that has no configuration yet.
	 */
	public void setDocument(String docid, byte[] documentBytes, String filename) {
		sessionKonfiguration.setDocument(docid, documentBytes, filename);
	}


	/**
	 * Returns the live key set of the configuration map, not a copy, in unspecified order.
	 */
	public Collection<String> getDocIDs() {
		return sessionKonfiguration.getDocIDs();
	}


	public boolean hasDocumentConfiguration(String docid) {
		return sessionKonfiguration.hasDocumentConfiguration(docid);
	}


	public boolean isDocumentUploaded(String docid) {
		return sessionKonfiguration.isDocumentUploaded(docid);
	}


	public byte[] getBytes(String docid) {
		return sessionKonfiguration.getBytes(docid);
	}


	public String getFileName(String docid) {
		return sessionKonfiguration.getFileName(docid);
	}


	public Date getTimeCreation() {
		return timeCreation;
	}


	/**
	 * Changing this moves the point at which garbage collection removes the session.
	 */
	public void setTimeCreation(Date timeCreation) {
		this.timeCreation = timeCreation;
	}


	public String getInSignSessionID() {
		return inSignSessionID;
	}


	public void setInSignSessionID(String inSignSessionID) {
		this.inSignSessionID = inSignSessionID;
	}


	public Object getSessionStatus() {
		return sessionStatus;
	}


	public void setSessionStatus(Object sessionStatus) {
		this.sessionStatus = sessionStatus;
	}
	
	
	public Collection<JSONDocumentData> getSessionStatusDocuments() {
		return sessionStatusDocuments;
	}


	public void setSessionStatusDocuments(Collection<JSONDocumentData> sessionStatusDocuments) {
		this.sessionStatusDocuments = sessionStatusDocuments;
	}


	public Exception getLatestException() {
		return latestException;
	}


	public void setLatestException(Exception latestException) {
		this.latestException = latestException;
	}
	
	
	

}
