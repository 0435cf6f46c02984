/*
 * Starts a remote identification by posting the session's mapped identity to the "/multiform"
 * endpoint, then uploads each session document to "/setdoc" and saves the session. Both endpoints
 * hang off the base API URL inherited from the parent class, and every response body is parsed by
 * transformResponse into either the success or the error layout. The uploads need the action ID
 * carried in the first response's message, so the identity call must succeed before any document
 * is sent. Nothing is uploaded and the session is not saved when that first response reports
 * failure.
 */
package de.is2.sign.qes.impl.webid;

import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.qes.impl.IQESCreateResponse;
import de.is2.sign.qes.impl.IQESDeleteResponse;
import de.is2.sign.qes.impl.IQESIdentifyResponse;
import de.is2.sign.qes.impl.QESBaseImpl;
import de.is2.sign.qes.impl.webid.data.QESWebIDCreateResponseBodyError;
import de.is2.sign.qes.impl.webid.data.QESWebIDCreateResponseBodySuccess;
import de.is2.sign.qes.impl.webid.data.QESWebIDDocumentData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.SessionAccessor;

import java.io.IOException;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

@Component
@Scope("singleton")
public class QESWebIDImpl extends QESBaseImpl {
	@Autowired
	private SessionAccessor sessionAccessor;

	@Value("${webid.baseurl}")
	private String baseURL;
	@Value("${webid.baseurl.test}")
	private String baseURLTest;
	@Value("${webid.basepath}")
	private String basePath;

	public QESWebIDImpl(final QESWebIDMapper mapper) {
		qesmapper = mapper;
	}

	protected String getIdentURLStart() {
		String result = this.getBaseApiURL() + "/multiform";
		return result;
	}

	protected String getDocumentUploadURL() {
		String result = this.getBaseApiURL() + "/setdoc";
		return result;
	}

	/**
	 * Posts one request per document, each tagged with the same action ID and with credentials
	 * taken from the mapper. document_index counts from 1 in the set's iteration order, so three
	 * documents are sent as 1, 2 and 3, each with document_count 3. Each response is parsed only
	 * so that an unreadable body throws. That exception stops the remaining uploads and skips
	 * saving the session in startQES.
	 */
	protected void uploadDocuments(final Session session, final String actionID) {
		Set<Document> docs = session.getDocumentList();
		int index = 1;
		for (Document doc : docs) {
			final QESWebIDDocumentData qesDoc = new QESWebIDDocumentData();
			qesDoc.setCustomer_nr(this.getQesmapper().getCompanyID());
			qesDoc.setCustomer_passwd(this.getQesmapper().getCompanyKey());
			qesDoc.setAction_id(actionID);
			qesDoc.setFile_data(DatatypeConverter.printBase64Binary(doc.getDocumentStorage().getFileImage()));
			qesDoc.setFile_name(doc.getUploadedFileName());
			qesDoc.setFile_type(doc.getDocumentStorage().getDocumentType().getFile_extension());
			qesDoc.setMime_type("application/pdf");
			qesDoc.setSet_type(QESWebIDDocumentData.QESSetType.transfer);
			qesDoc.setSuffix(doc.getDocumentStorage().getDocumentType().getFile_extension());
			qesDoc.setDocument_count(docs.size());
			qesDoc.setDocument_index(index++);
			qesDoc.setDocument_name(doc.getDisplaynameNullAsEmpty());
			qesDoc.setDocument_stamp_page(1);
			final HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity(asMap(qesDoc));
			final String identURL = this.getDocumentUploadURL();
			final ResponseEntity<MultiValueMap<String, Object>> response = this.doRestPostRequest(identURL, entity);
			this.transformResponse(response);
		}

	}

	@Override
	public IQESCreateResponse startQES(final Session session) {
		Object identity = this.getQesmapper().mapIdentity(session);
		final HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity(asMap(identity));
		final String identURL = this.getIdentURLStart();
		final ResponseEntity<MultiValueMap<String, Object>> response = this.doRestPostRequest(identURL, entity);
		IQESCreateResponse qesResponse = this.transformResponse(response);
		if (!qesResponse.isSuccess()) {
			return qesResponse;
		}
		// The action ID is taken from the identity response and must exist before any document
		// upload.
		this.uploadDocuments(session, this.extractActionID(qesResponse));
		this.getSessionAccessor().saveSession(session.getId());
		return qesResponse;
	}

	@Override
	public void downloadDocuments(final Session session) {
	}

	/**
	 * Reads the body as a string, then parses it with the JSON overload below.
	 */
	protected <T> IQESCreateResponse transformResponse(final ResponseEntity<T> response)  {
		String jsonBody = asString(response.getBody());
		return transformResponse(jsonBody);
	}

	/**
	 * Tries the success layout first. JsonMappingException is a subclass of IOException, so it
	 * must be caught first to reach the error-layout retry. If both layouts fail to parse, the
	 * error is logged and a RuntimeException carrying the raw body is thrown, so a null result is
	 * never returned.
	 */
	private IQESCreateResponse transformResponse(final String jsonBody) {
		try {
			IQESCreateResponse qesResponse = getObjectMapper().readValue(jsonBody,QESWebIDCreateResponseBodySuccess .class);
			return qesResponse;
		} catch (JsonMappingException ex){
			// not a success body, try the error layout
			try {
				return getObjectMapper().readValue(jsonBody,QESWebIDCreateResponseBodyError.class);
			} catch (IOException e) {
				Log.jlog.error(e);
			}
		} catch (IOException e){
			Log.jlog.error(e);
		}
		throw new RuntimeException(jsonBody);
	}

	/**
	 * Removes everything up to and including each "/aid/" in the message, so "x/aid/ABC" becomes
	 * "ABC". A message without "/aid/" is returned unchanged.
	 */
	protected String extractActionID(final IQESCreateResponse response) {
		return response.getMessage().replaceAll(".*?\\/aid\\/", "");
	}

	/**
	 * BooleanUtils.isNotFalse treats a null result as true, so only an explicit false returns
	 * false.
	 */
	protected boolean hasResult(final QESWebIDCreateResponseBodyError qesResponse) {
		return BooleanUtils.isNotFalse(qesResponse.getResult());
	}

	@Override
	public IQESDeleteResponse deleteIdentity(final Session session) {
		System.out.println(getClass().getSimpleName()+"delete");
		return null;
	}

	@Override
	public IQESIdentifyResponse identify(final Session session) {
		System.out.println(getClass().getSimpleName()+"identify");
		return null;
	}

	public SessionAccessor getSessionAccessor() {
		return this.sessionAccessor;
	}

	@Override
	public String getBaseURL() {
		return this.baseURL;
	}

	@Override
	public String getBaseURLTest() {
		return this.baseURLTest;
	}

	@Override
	public String getBasePath() {
		return this.basePath;
	}
}
