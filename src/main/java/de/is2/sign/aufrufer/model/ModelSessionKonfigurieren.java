/*
 * Stores per-session state in memory and converts a session's configuration and documents to and
 * from one JSON byte array. Each session is a SessionData object filed under a random UUID string;
 * sessions are created by addSessionData or either import method and removed only by age in
 * garbageCollectSessionData. Export writes each part (session configuration, document bytes, file
 * names, document configurations) as its own JSON document and then wraps these byte arrays in an
 * outer JSON map. The byte-array import reverses this, rebuilding the documents under new IDs in a
 * fresh session.
 */
package de.is2.sign.aufrufer.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipException;

import org.springframework.stereotype.Component;

/**
 * Datenmodell zur Speicherung von Session-Daten, Konfigurationsdaten und Dokumenten, 
 * die im Frontend durch den Benutzer gesetzt werden.
 */
@Component
public class ModelSessionKonfigurieren {

	
	/**
	 * Keys are the UUID strings handed out by addSessionData; within this class, only
	 * garbageCollectSessionData removes entries.
	 */
	protected HashMap<String, SessionData> sessions = new HashMap<String, SessionData>();
	protected ObjectMapper objectMapper = new ObjectMapper();
	
	
	/**
	 * Returns null for an unknown or already collected ID.
	 */
	public SessionData getSessionData(String sessionID) {
		return sessions.get(sessionID);
	}

	
	public String addSessionData() {
		String sessionID = UUID.randomUUID().toString();
		SessionData sessionData = new SessionData();
		sessions.put(sessionID, sessionData);
		return sessionID;
	}


	public boolean containsSessionData(String sessionID) {
		return sessions.containsKey(sessionID);
	}

	
	/**
	 * Age is measured in milliseconds from the session's creation time, and the comparison is
	 * strict: a session created 10000 ms ago with lifeCycleDuration 10000 gives delta 10000, which
	 * is not greater, so it is kept. The iterator's remove is used so the map can shrink during
	 * the loop.
	 */
	public void garbageCollectSessionData(long lifeCycleDuration) {
		Iterator<Map.Entry<String, SessionData>> iterator = sessions.entrySet().iterator();
		while (iterator.hasNext()) {
			Date now = new Date();
			long delta = now.getTime() - iterator.next().getValue().getTimeCreation().getTime();
			if (delta> lifeCycleDuration) {
				iterator.remove();
			}
		}
	}

	
	/**
	 * Importieren einer Konfiguration (JSON) als Byte-Array.
	 * @param imported
	 * @return is2id. ID der neuen Session.
	 * @throws ZipException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public String importKonfiguration(byte[] imported) throws ZipException, IOException {
		// The session is registered before any parsing, so if reading the input throws, the empty
		// session stays in the map until it ages out.
		String sessionID = addSessionData();
		SessionData data = getSessionData(sessionID);
		// Jackson writes byte arrays as Base64 strings, so this outer map decodes back into byte
		// arrays, each of which holds a further JSON document that is read in the following lines.
		Map<String, byte[]> konfiguration = objectMapper.readValue(imported, new TypeReference<Map<String, byte[]>>(){});
		JSONConfigureSession cfg = objectMapper.readValue(konfiguration.get("cfg"), JSONConfigureSession.class);
		Map<String, byte[]> documents = objectMapper.readValue(konfiguration.get("documents"), new TypeReference<Map<String, byte[]>>(){});
		Map<String, String> documentNames = objectMapper.readValue(konfiguration.get("documentNames"), new TypeReference<Map<String, String>>(){});
		Map<String, JSONConfigureDocument> documentConfigurations = objectMapper.readValue(konfiguration.get("documentConfigurations"), new TypeReference<Map<String, JSONConfigureDocument>>(){});
		if (cfg != null) {
			// The imported configuration's document list is emptied because each addDocument call
			// below appends its document configuration to this list again, which would otherwise
			// list each document twice.
			cfg.setDocuments(new ArrayList<>());
			data.setSessionConfiguration(cfg);
			for (String importedDocID : documents.keySet()) {
				// Each document gets a new UUID; the imported ID only links the entries of the
				// three maps, and a name must exist for each ID because addDocument looks for the
				// extension in it.
				String newDocID = data.addDocument(documents.get(importedDocID), documentNames.get(importedDocID));
				// Replaces the default configuration that addDocument generated from the file name
				// with the imported one, also in the session configuration's document list.
				data.setDocumentConfiguration(newDocID, documentConfigurations.get(importedDocID));
			}
			return sessionID;
		} else {
			throw new IOException("Datei ist in ungültigem Format.");			
		}
	}


	/**
	 * The ID must name an existing session, since its data is used without a null check.
	 */
	public byte[] exportKonfiguration(String is2id) throws IOException {
		SessionData data = getSessionData(is2id);
		ByteArrayOutputStream byteOut = null;
		try {
			byteOut = new ByteArrayOutputStream();
			Map<String, byte[]> documents = new HashMap<>();
			Map<String, String> documentNames = new HashMap<>();
			Map<String, JSONConfigureDocument> documentConfigurations = new HashMap<>();
			for (String docid : data.getDocIDs()) {
				documents.put(docid, data.getBytes(docid));
				documentNames.put(docid, data.getFileName(docid));
				documentConfigurations.put(docid, data.getDocumentConfiguration(docid));
			}
			Map<String,Object> additionalInfo = new HashMap<>();
			
			Map<String, byte[]> konfiguration = new HashMap<>();
			// Every value is serialized to JSON bytes first, so the outer map holds these as
			// Base64 strings, matching what importKonfiguration(byte[]) expects.
			konfiguration.put("cfg", objectMapper.writeValueAsBytes(data.getSessionConfiguration()));
			konfiguration.put("documents", objectMapper.writeValueAsBytes(documents));
			konfiguration.put("documentNames", objectMapper.writeValueAsBytes(documentNames));
			konfiguration.put("documentConfigurations", objectMapper.writeValueAsBytes(documentConfigurations));
			// additionalInfo is always written as an empty map here and is not read by the
			// byte-array import.
			konfiguration.put("additionalInfo", objectMapper.writeValueAsBytes(additionalInfo));
			byteOut.write(objectMapper.writeValueAsBytes(konfiguration));
		} finally {
			if (byteOut != null) {
				byteOut.flush();
				byteOut.close();
			}			
		}
		if (byteOut != null) {
			return byteOut.toByteArray();
		} else {
			return new byte[0];
		}
		
	}

	
	/**
	 * Imports a configuration that carries no document bytes, so afterwards isDocumentUploaded is
	 * false for every document until setDocument supplies content.
	 */
	public String importKonfiguration(JSONConfigureSession configureSession) {
		String sessionID = addSessionData();
		SessionData data = getSessionData(sessionID);
		data.setSessionConfiguration(configureSession);		
		// The document collection is captured before the list is replaced, because addDocument
		// appends each configuration back to the new empty list and assigns it a fresh document
		// ID.
		Collection<JSONConfigureDocument> documents = configureSession.getDocuments();
		configureSession.setDocuments(new ArrayList<>());
		for (JSONConfigureDocument jsonConfigureDocument : documents) {
			data.addDocument(jsonConfigureDocument);
		}
		return sessionID;
	}

}
