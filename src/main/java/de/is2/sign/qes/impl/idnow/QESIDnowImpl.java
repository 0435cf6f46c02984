/*
 * Drives the IDnow signing flow over REST: startQES logs in with the company API key to get a
 * token, and ensures the account holds at least 50 document definitions, deleting and recreating
 * them otherwise. It then creates the identification for the session's transaction number, uploads
 * a definition and the signed bytes per document, and saves the start link into the session's QES
 * data. Document identifiers come from walking the session's documents in reverse and counting
 * only non-null ones with a signed document, so upload and download must keep that order and skip
 * rule. Login and identity creation send X-API-KEY; the other calls send the login token.
 */
package de.is2.sign.qes.impl.idnow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.is2.sign.qes.impl.IQESCreateResponse;
import de.is2.sign.qes.impl.IQESDeleteResponse;
import de.is2.sign.qes.impl.IQESIdentifyResponse;
import de.is2.sign.qes.impl.QESBaseImpl;
import de.is2.sign.qes.impl.idnow.data.QESIDnowCreateResponseBody;
import de.is2.sign.qes.impl.idnow.data.QESIDnowDocumentData;
import de.is2.sign.qes.impl.idnow.data.QESIDnowDocumentDefinitionData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.QESAccessor;
import de.is2.sign.service.model.nonpersist.QESDataContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class QESIDnowImpl extends QESBaseImpl {

	/**
	 * Minimum definition count for the defaults to count as present, and the number
	 * createDocumentDefinitions posts, document0 through document49.
	 */
	private static final int DOC_DEFINITIONS_THRESHOLD = 50;
	/**
	 * Prefix for document identifiers; an index is appended, giving for example document0.
	 */
	private static final String DOC_IDENTIFIER = "document";

	@Value("${idnow.baseurl}")
	private String baseURL;

	@Value("${idnow.baseurl.test}")
	private String baseURLTest;

	@Value("${idnow.baseurl2}")
	private String baseURL2;

	@Value("${idnow.baseurl2.test}")
	private String baseURL2Test;

	@Value("${idnow.basepath}")
	private String basePath;

	public QESIDnowImpl(QESIDnowMapper qesmapper) {
		this.qesmapper = qesmapper;
	}

	/**
	 * Appends the company ID to the inherited base API URL; every identification, definition and
	 * login URL below builds on this.
	 */
	@Override
	protected String getBaseApiURL() {
		return super.getBaseApiURL() + "/" + getQesmapper().getCompanyID();
	}

	protected String getBaseStartURL() {
		// BooleanUtils.isTrue treats a null test-mode flag as false, so the non-test second URL is
		// used.
		String url = BooleanUtils.isTrue(getQesmapper().getTestMode()) ? getBaseURL2Test() : getBaseURL2();
		return url +"/" + getQesmapper().getCompanyID(); 
	}

	/**
	 * For tan ABC this gives <base>/<companyID>/identifications/ABC, which the document, upload,
	 * download and start URLs then extend.
	 */
	protected String getIdentURL(String tan) {
		return getBaseApiURL() + "/identifications/" + tan;
	}

	protected String getDefaultDocumentDefinitionURL() {
		return getBaseApiURL() + "/documentdefinitions";
	}

	protected String getDocumentDefinitionURL(String tan, String docID) {
		return getIdentURL(tan) + "/documents/" + docID;
	}

	protected String getDocumentUploadURL(String tan, String docID) {
		return getIdentURL(tan) + "/documents/" + docID + "/data";
	}

	protected String getDocumentDownloadURL(String tan, String docID) {
		return getIdentURL(tan) + "/documents/" + docID + "/signed";
	}

	protected String getCreateIdentURL(String tan) {
		return getIdentURL(tan) + "/start";
	}

	protected String getLoginURL() {
		return getBaseApiURL() + "/login";
	}
	
	protected String getIdentStartURL(String tan) {
		return getBaseStartURL() + "/identifications/" + tan;
	}
	
	/**
	 * The JSON body holds only the display name, empty when null, and the fixed version 1.0.
	 */
	protected QESIDnowDocumentData getDocumentDefinition(Document doc, String identifier) {
		QESIDnowDocumentData qesDoc = new QESIDnowDocumentData();
		qesDoc.setName(doc.getDisplaynameNullAsEmpty());
		qesDoc.setVersion("1.0");

		return qesDoc;
	}

	protected void uploadDocuments(Session session, String loginToken) {
		// The list is copied before reversing so the session's own order stays unchanged; the
		// reversed order decides which document gets document0.
		List<Document> docs = new ArrayList<>(session.getDocumentList());
		Collections.reverse(docs);
		int index = 0;

		for (Document doc : docs) {
			if (doc != null) {
				if (doc.getSignedDocument() == null) {
					// An unsigned document is accepted only if the user uploaded it; otherwise
					// throwException is called with the nosign key. Skipped documents consume no
					// index.
					if (doc.isUploadedByUser() == false) {
						this.throwException("qes.error.nosign");
					}
					continue;
				}

				// Post-increment numbers only uploadable documents: for [A signed, B unsigned but
				// user-uploaded, C signed], the reversed walk is C, B, A, so C gets document0 and
				// A gets document1.
				String identifier = DOC_IDENTIFIER + index++;
				// Definition and data go to the same identifier, so both requests address one
				// document slot of the identification.
				uploadDocumentDefinition(session, loginToken, doc, identifier);
				uploadDocument(session, loginToken, doc, identifier);
			} else {
				Log.jlog.error("doc is null!");
			}
		}
	}

	protected void uploadDocument(Session session, String loginToken, Document doc, String identifier) {
		// The signed bytes are sent as an octet stream authorized by the login token, and the
		// response status is checked.
		byte[] fileImage = doc.getSignedDocument();

		String docUploadURL = getDocumentUploadURL(session.getTransaktionsnummer(), identifier);
		HttpEntity<byte[]> entityUpload = new HttpEntity<byte[]>(fileImage,
				createTokenHeader(MediaType.APPLICATION_OCTET_STREAM, loginToken));
		ResponseEntity<byte[]> result = doRestPostRequest(docUploadURL, entityUpload);
		throwExceptionOnStatus(result);
	}

	/**
	 * Walks the list in the same reversed order as the upload and assigns document0, document1,
	 * and so on. As there, null entries and ones without a signed document use up no index.
	 */
	@Override
	public void downloadDocuments(Session session) {
		// A fresh login token is requested for every download run.
		String loginToken = getLoginToken();
		List<Document> docs = new ArrayList<>(session.getDocumentList());
		Collections.reverse(docs);
		int i = 0;
		for (Document doc : docs) {
			// This must match the skip rule in uploadDocuments; otherwise the indexes would shift
			// and a document would receive another document's signed bytes.
			if (doc == null || doc.getSignedDocument() == null) {
				continue;
			}
			byte[] docIDnow = downloadDocument(session, loginToken, DOC_IDENTIFIER + i++);
			// The copied list holds the same Document references, so the downloaded bytes land on
			// the session's own documents.
			doc.setSignedDocumentWithoutBioData(docIDnow);
		}

	}

	protected byte[] downloadDocument(Session session, String loginToken, String identifier) {

		String docDownloadURL = getDocumentDownloadURL(session.getTransaktionsnummer(), identifier);
		HttpHeaders header = createTokenHeader(MediaType.APPLICATION_OCTET_STREAM, loginToken);
		// Accept is set to octet stream so the signed file comes back as raw bytes; the GET
		// carries an empty byte array as its body.
		header.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
		ResponseEntity<byte[]> result = doRestGetRequest(docDownloadURL, new HttpEntity<byte[]>(new byte[] {}, header));
		throwExceptionOnStatus(result);
		
		return result.getBody();


	}

	protected void uploadDocumentDefinition(Session session, String loginToken, Document doc, String identifier) {
		QESIDnowDocumentData documentDefinition = getDocumentDefinition(doc, identifier);
		// This posts to the identification's own document URL, not to the account-wide definitions
		// list.
		String docDefURL = getDocumentDefinitionURL(session.getTransaktionsnummer(), identifier);
		HttpEntity<String> entityDef = new HttpEntity<String>(asString(documentDefinition),
				createTokenHeader(MediaType.APPLICATION_JSON, loginToken));
		ResponseEntity<String> result = doRestPostRequest(docDefURL, entityDef);
		result = doRestPostRequest(docDefURL, entityDef);
		throwExceptionOnStatus(result);
		
	}

	/**
	 * Parses the GET response as a JSON array of objects and turns each object into a map from
	 * field name to its asText value. A parse failure is logged, and the maps built so far are
	 * returned.
	 */
	protected List<Map<String, String>> listDocumentDefinitions(String loginToken) {
		String docDefURL = getDefaultDocumentDefinitionURL();
		ResponseEntity<String> result = doRestGetRequest(docDefURL,
				new HttpEntity<String>("", createTokenHeader(MediaType.APPLICATION_JSON, loginToken)));
		throwExceptionOnStatus(result);
		List<Map<String, String>> defList = new ArrayList<Map<String, String>>();

		try {
			ObjectMapper mapper = new ObjectMapper();

			JsonNode root = mapper.readTree(result.getBody());
			// If the body is not a JSON array, this cast throws ClassCastException.
			ArrayNode array = (ArrayNode) root;
			Iterator<JsonNode> arrayIter = array.iterator();
			while (arrayIter.hasNext()) {
				ObjectNode definition = (ObjectNode) arrayIter.next();
				Map<String, String> fieldMap = new HashMap<String, String>();
				defList.add(fieldMap);
				Iterator<Map.Entry<String, JsonNode>> fieldIter = definition.fields();
				while (fieldIter.hasNext()) {
					Map.Entry<String, JsonNode> entry = fieldIter.next();
					fieldMap.put(entry.getKey(), entry.getValue().asText());
				}
			}
		} catch (IOException e) {
			Log.jlog.error(e);
		}

		return defList;
	}

	/**
	 * Deletes each listed definition by its "identifier" field, checking each response status
	 * before the next delete.
	 */
	protected void deleteDocumentDefinitions(String loginToken, List<Map<String, String>> defList) {
		for (Map<String, String> map : defList) {
			ResponseEntity<String> result = doRestDeleteRequest(
					getDefaultDocumentDefinitionURL() + "/" + map.get("identifier"),
					new HttpEntity<String>("", createTokenHeader(MediaType.APPLICATION_JSON, loginToken)));
			throwExceptionOnStatus(result);
		}
	}

	protected void createDocumentDefinitions(String loginToken) {

		// Each definition is an optional PDF with the default view policy, and its sort order
		// equals its index.
		for (int index = 0; index < DOC_DEFINITIONS_THRESHOLD; index++) {
			QESIDnowDocumentDefinitionData qesDoc = new QESIDnowDocumentDefinitionData();
			qesDoc.setIdentifier(DOC_IDENTIFIER + index);
			qesDoc.setName(DOC_IDENTIFIER + index);
			qesDoc.setMimeType("application/pdf");
			qesDoc.setOptional(true);
			qesDoc.setViewPolicy(QESIDnowDocumentDefinitionData.QESVIEWPOLICYTYPE_DEFAULT);
			qesDoc.setSortOrder(index);

			ResponseEntity<String> result = doRestPostRequest(getDefaultDocumentDefinitionURL(), new HttpEntity<String>(
					asString(qesDoc), createTokenHeader(MediaType.APPLICATION_JSON, loginToken)));

			throwExceptionOnStatus(result);
		}

	}

	/**
	 * Only the count is checked, not the names: 50 or more counts as created. A parse failure is
	 * logged and yields false, which makes startQES delete and recreate all definitions.
	 */
	protected boolean isDocumentDefaultDefinitionsCreated(String loginToken) {
		HttpEntity<String> entity = new HttpEntity<String>("", createTokenHeader(MediaType.APPLICATION_JSON, loginToken));
		ResponseEntity<String> result = doRestGetRequest(getDefaultDocumentDefinitionURL(), entity);
		throwExceptionOnStatus(result);
		String body = result.getBody();
		try {
			ArrayNode node = (ArrayNode) new ObjectMapper().readTree(body);

			return node.size() >= DOC_DEFINITIONS_THRESHOLD;
		} catch (IOException e) {
			Log.jlog.error(e);
		}

		return false;

	}

	/**
	 * Headers for calls made after login, carrying the token in X-API-LOGIN-TOKEN.
	 */
	protected HttpHeaders createTokenHeader(MediaType mediaType, String loginToken) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(mediaType);
		headers.set("X-API-LOGIN-TOKEN", loginToken);
		return headers;
	}

	/**
	 * Headers for login and identity creation, carrying the company key in X-API-KEY instead of a
	 * token.
	 */
	protected HttpHeaders createHeaders(MediaType mediaType) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(mediaType);
		headers.set("X-API-KEY", getQesmapper().getCompanyKey());
		return headers;
	}

	/**
	 * Reads the authToken property of the login response by binding the body to
	 * QESIDnowLoginResult.
	 */
	protected String getTokenFromBody(HttpEntity<String> entity) {
		final ObjectMapper mapper = new ObjectMapper();
		QESIDnowLoginResult obj = null;

		try {
			obj = mapper.readValue(entity.getBody(), QESIDnowLoginResult.class);
		} catch (IOException e) {
			this.throwException("qes.error.notoken");
		}

		String token = obj.getAuthToken();
		return token;
	}

	protected void createIdentity(Session session) {
		String identURL = getCreateIdentURL(session.getTransaktionsnummer());
		// The mapper builds the request body from the session's stored QES data; a failing status
		// raises the qes.error.create key.
		Object identity = getQesmapper().mapIdentity(session);
		HttpEntity<String> entity = new HttpEntity(asString(identity), createHeaders(MediaType.APPLICATION_JSON));
		ResponseEntity<String> result = doRestPostRequest(identURL, entity);
		throwExceptionOnStatus(result, "qes.error.create");
	}

	/**
	 * Posts {"apiKey": <company key>} with the X-API-KEY header and returns the token, or null if
	 * serializing the request body fails.
	 */
	protected String getLoginToken() {
		String loginToken = null;
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> requestBody = new HashMap<>();
		requestBody.put("apiKey", getQesmapper().getCompanyKey());

		String requestBodyString = null;
		String loginURL = getLoginURL();

		try {
			requestBodyString = mapper.writeValueAsString(requestBody);

			HttpEntity<String> loginEntity = new HttpEntity<String>(requestBodyString,
					createHeaders(MediaType.APPLICATION_JSON));
			ResponseEntity<String> result = doRestPostRequest(loginURL, loginEntity);
			throwExceptionOnStatus(result);
			loginToken = getTokenFromBody(result);

		} catch (JsonProcessingException e) {
			Log.jlog.error(e);
		}
		return loginToken;
	}

	@Override
	public IQESCreateResponse startQES(Session session) {
		// The container is loaded before any remote call and saved again at the end with the start
		// link.
		QESDataContainer qesData = QESAccessor.loadContainer(session);
		Log.jlog.debug("qesData: " + qesData);
		String loginToken = getLoginToken();

		// check if default ( named documentX-Name ) documents are created.
		if (isDocumentDefaultDefinitionsCreated(loginToken) == false) {
			// if not we delete all document definitions and create the default ones.
			List<Map<String, String>> defList = listDocumentDefinitions(loginToken);
			deleteDocumentDefinitions(loginToken, defList);
			createDocumentDefinitions(loginToken);
		}

		// now we send the needed data for identification process.
		createIdentity(session);
		// after the identity is set we upload all documents
		uploadDocuments(session, loginToken);

		QESIDnowCreateResponseBody responseBody = new QESIDnowCreateResponseBody();
		
		// The start link uses the second base URL pair, for example
		// <baseurl2>/<companyID>/identifications/<tan>, and is both returned as the message and
		// stored in the container.
		String qesStartLink = getIdentStartURL(session.getTransaktionsnummer());	
		responseBody.setResult(true);
		responseBody.setMsg(qesStartLink);
		
		qesData.setQesStartLink(qesStartLink);
		QESAccessor.saveContainer(session, qesData);
		
		return responseBody;
	}

	@Override
	public IQESDeleteResponse deleteIdentity(Session session) {
		// Sends a DELETE for the identification of the session's transaction number, without
		// inspecting the result.
		String identURL = getIdentURL(session.getTransaktionsnummer());
		doRestDeleteRequest(identURL);
		System.out.println(this.getClass().getSimpleName() + "delete");
		return null;
	}

	@Override
	public IQESIdentifyResponse identify(Session session) {
		System.out.println(this.getClass().getSimpleName() + "identify");
		return null;
	}

	@Override
	public String getBaseURL() {
		return baseURL;
	}

	public String getBaseURLTest() {
		return baseURLTest;
	}

	public String getBaseURL2() {
		return baseURL2;
	}

	public String getBaseURL2Test() {
		return baseURL2Test;
	}
	public String getBasePath() {
		return basePath;
	}

}
