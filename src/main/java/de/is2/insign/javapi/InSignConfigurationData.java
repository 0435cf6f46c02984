/*
 * Bundles the three parts of a request: the session settings, the load-session parameters and the
 * document streams keyed by document ID. All three fields start as fresh empty objects, so the
 * getters return non-null values until a setter replaces one. The builder mutates the returned
 * objects in place rather than setting new ones.
 */
package de.is2.insign.javapi;

import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONLoadSession;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Konfigurationsdaten, wie sie an INSIGN gesendet werden müssen.
 *
 */
public class InSignConfigurationData implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Keys are meant to match the IDs of documents in configureSession; getDocumentInfo returns
	 * null for an unknown ID.
	 */
	private HashMap<String, InSignDocumentInfo> documentBinaries = new HashMap<String,InSignDocumentInfo>();
	private JSONConfigureSession configureSession = new JSONConfigureSession();
	private JSONLoadSession loadSession = new JSONLoadSession();

	public HashMap<String, InSignDocumentInfo> getDocumentBinaries() {
		return documentBinaries;
	}
	public void setDocumentBinaries(
			HashMap<String, InSignDocumentInfo> documentBinaries) {
		this.documentBinaries = documentBinaries;
	}
	public JSONConfigureSession getConfigureSession() {
		return configureSession;
	}
	public void setConfigureSession(JSONConfigureSession configureSession) {
		this.configureSession = configureSession;
	}


	public JSONLoadSession getLoadSession() {
		return loadSession;
	}
	public void setLoadSession(JSONLoadSession loadSession) {
		this.loadSession = loadSession;
	}
	public InSignDocumentInfo getDocumentInfo(String documentID) {
		return documentBinaries.get(documentID);
	}

}
