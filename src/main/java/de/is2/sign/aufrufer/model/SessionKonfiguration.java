/*
 * Keeps one session's configuration together with the documents added to it, in three maps sharing
 * one document ID key. Every document has an entry in the configuration map, while bytes and name
 * are optional, and each configuration is also listed in cfg's document list so that cfg describes
 * the whole session. addDocument, deleteDocument and setDocumentConfiguration keep the map and
 * that list in step; setCfg replaces cfg without touching the maps.
 */
package de.is2.sign.aufrufer.model;

import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SessionKonfiguration {

	protected JSONConfigureSession cfg = new JSONConfigureSession();
	/**
	 * Document content keyed by docid; a docid can lack bytes when it was added from a
	 * configuration only.
	 */
	protected Map<String, byte[]> uploadedDocuments = new HashMap<>();
	protected Map<String, String> uploadedDocuments_Names = new HashMap<>();
	/**
	 * Defines which docids exist; getDocIDs and setDocument rely on this map.
	 */
	protected Map<String, JSONConfigureDocument> uploadedDocuments_Configurations = new HashMap<>();
	
	
	public SessionKonfiguration() {
		cfg.setDisplayname(getDefaultDisplayName());
	}


	protected String getDefaultDisplayName() {
		return "Konfigurierte Demosession";
	}


	/**
	 * Without a configuration, a default one is built. For "vertrag.pdf" the display name is
	 * "vertrag", for "a.b.pdf" it is "a.b", and a name without a dot is used as is. In that case
	 * documentName must not be null. Both must-read and must-sign flags are set.
	 */
	public String addDocument(byte[] documentBytes, JSONConfigureDocument documentConfiguration, String documentName) {
		String docid = UUID.randomUUID().toString();
		if (documentConfiguration == null) {
			documentConfiguration = new JSONConfigureDocument();
			documentConfiguration.setId(docid);
			// Anzeigename ist der Dateiname ohne Endung
			int extensionIndex = documentName.lastIndexOf(".");
			documentConfiguration.setDisplayname(extensionIndex >= 0 ? documentName.substring(0, extensionIndex) : documentName);
			documentConfiguration.setMustberead(true);
			documentConfiguration.setMustbesigned(true);
		}
		uploadedDocuments_Configurations.put(docid, documentConfiguration);
		if (documentBytes != null) {
			uploadedDocuments.put(docid, documentBytes);
		}
		uploadedDocuments_Names.put(docid, documentName);
		cfg.getDocuments().add(documentConfiguration);
		return docid;
	}


	/**
	 * The matching entry in cfg's list is found with equals and only the first match is removed.
	 * For an unknown docid the removed configuration is null, so nothing in the list matches.
	 */
	public void deleteDocument(String docid) {
		uploadedDocuments.remove(docid);
		uploadedDocuments_Names.remove(docid);
		JSONConfigureDocument documentToRemove = uploadedDocuments_Configurations.remove(docid);
		Iterator<JSONConfigureDocument> iterator = cfg.getDocuments().iterator();
		while (iterator.hasNext()) {
			JSONConfigureDocument jsonConfigureDocument = iterator.next();
			if (jsonConfigureDocument.equals(documentToRemove)) {
				iterator.remove();
				break;
			}
		}
	}


	/**
	 * Ignored for unknown docids so that bytes never exist without a configuration.
	 */
	public void setDocument(String docid, byte[] documentBytes, String documentName) {
		if (uploadedDocuments_Configurations.containsKey(docid)) {
			uploadedDocuments.put(docid, documentBytes);
			uploadedDocuments_Names.put(docid, documentName);
		}
	}


	/**
	 * The previous configuration, if any, is removed from cfg's list before the new one is
	 * appended; for a new docid nothing is removed and the docid is registered. cfg's document
	 * list must accept add and remove.
	 */
	public void setDocumentConfiguration(String docid, JSONConfigureDocument document) {
		JSONConfigureDocument oldDocument = uploadedDocuments_Configurations.put(docid, document);
		Iterator<JSONConfigureDocument> iterator = cfg.getDocuments().iterator();
		while (iterator.hasNext()) {
			JSONConfigureDocument jsonConfigureDocument = iterator.next();
			if (jsonConfigureDocument.equals(oldDocument)) {
				iterator.remove();
				break;
			}
		}			
		cfg.getDocuments().add(document);
	}
	

	public JSONConfigureDocument getDocumentConfiguration(String docid) {
		return uploadedDocuments_Configurations.get(docid);
	}


	public boolean hasDocumentConfiguration(String docid) {
		return uploadedDocuments_Configurations.containsKey(docid);
	}
	
	
	public boolean isDocumentUploaded(String docid) {
		return uploadedDocuments.containsKey(docid);
	}


	public byte[] getBytes(String docid) {
		return uploadedDocuments.get(docid);
	}


	public String getFileName(String docid) {
		return uploadedDocuments_Names.get(docid);
	}


	public Collection<String> getDocIDs() {
		return uploadedDocuments_Configurations.keySet();
	}


	public JSONConfigureSession getCfg() {
		return cfg;
	}


	/**
	 * The document maps are kept as they are, so the new cfg's document list must already match
	 * them or be emptied first, as the import methods do.
	 */
	public void setCfg(JSONConfigureSession cfg) {
		this.cfg = cfg;
	}
	
	
}
