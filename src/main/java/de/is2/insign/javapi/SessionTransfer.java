/*
 * Sends session export, import, delete and reconfigure calls to a server and returns the parsed
 * replies. Each method fills an InSignTransportFormData with request fields, builds a new
 * transport adapter from the stored URL and controller credentials, and calls doJSONRequest or
 * doBinaryRequest with an operation name and the expected result class. The four export and delete
 * methods wrap any failure in InSignAdapterException. The import and reconfigure methods let
 * exceptions pass through unchanged. The batch and combined methods call importSession and
 * reconfigureSession, so they share the same request path.
 */
package de.is2.insign.javapi;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSessionInfo;
import de.is2.sign.service.rest.json.JSONSessionInfoList;
import de.is2.sign.service.rest.json.JSONSessionResult;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import jodd.http.HttpRequest;

public class SessionTransfer {

	/**
	 * These connection values are set only in the constructor and are read again on every call to
	 * build a fresh adapter factory.
	 */
	String insignURL;
	String controllerName;
	String controllerPassword;

	public SessionTransfer(String insignURL, String controllerName,
			String controllerPassword) {
		this.insignURL = insignURL;
		this.controllerName = controllerName;
		this.controllerPassword = controllerPassword;
	}

	public JSONSessionInfo getSessionInfoForExport(String sessionId)
			throws Exception {

		try {
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("sessionId", sessionId);
			form.put("exportType", "metaOnly");

			// The body is null, so the session is chosen only by the sessionId form field, and
			// "metaOnly" asks for metadata instead of document content.
			IInSignTransportResponse<JSONSessionInfo, HttpRequest> resp = new InSignTransPortAdpaterFactoryJod(
					this.insignURL, this.controllerName, this.controllerPassword)
					.create().doJSONRequest(null, form,
							"Get SessionInfoForExport",
							"getSessionInfoForExport", JSONSessionInfo.class);
			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException(
					"getSessionInfoForExport failed", e);
			throw exp;
		}
	}

	public JSONSessionInfoList getSessionInfoListForExport(
			List<String> sessionIds) throws Exception {

		try {
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("exportType", "metaOnly");
			// Here the list of ids is sent as the JSON body, while the export type still travels
			// as a form field.
			IInSignTransportResponse<JSONSessionInfoList, HttpRequest> resp = new InSignTransPortAdpaterFactoryJod(
					this.insignURL, this.controllerName, this.controllerPassword)
					.create().doJSONRequest(sessionIds, form,
							"Get SessionInfoForExport",
							"getSessionInfoListForExport",
							JSONSessionInfoList.class);
			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException(
					"getSessionInfoForExport failed", e);
			throw exp;
		}
	}

	/**
	 * 
	 * @param sessionId
	 *            the session to export.
	 * @param compressionFormat
	 *            optional compression format; left out of the request if null.
	 * @param compressionLevel
	 *            optional compression level; left out of the request if null.
	 * @return the exported session data
	 * @throws Exception
	 *             if the export fails
	 */
	public byte[] exportSession(String sessionId, String compressionFormat,
			Integer compressionLevel) throws Exception {

		try {
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("sessionId", sessionId);
			if (compressionFormat != null) {
				form.put("compressionFormat", compressionFormat);
			}

			// The level goes as its decimal text, so 9 becomes "9".
			if (compressionLevel != null) {
				form.put("compressionLevel", compressionLevel.toString());
			}

			IInSignTransportResponse<byte[], HttpRequest> resp = new InSignTransPortAdpaterFactoryJod(
					this.insignURL, this.controllerName, this.controllerPassword)
					.create().doJSONRequest(null, form, "Export Session",
							"exportSession", byte[].class);
			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException(
					"Export Session failed", e);
			throw exp;
		}
	}

	public IInSignTransportResponse deleteSession(String sessionId)
			throws Exception {

		try {
			InSignTransportFormData form = new InSignTransportFormData();
			// This call uses the form key "sessionidtodelete" and the operation path
			// "/persistence/purge", not the sessionId key and plain operation names used
			// elsewhere.
			form.put("sessionidtodelete", sessionId);
			
			IInSignTransportResponse resp = new InSignTransPortAdpaterFactoryJod(
					this.insignURL, this.controllerName, this.controllerPassword)
					.create().doJSONRequest(null, form, "delete Session", "/persistence/purge", JSONBasicResult.class);
			// The whole response object is returned, not its parsed body, so the caller must call
			// getResponse itself.
			return resp;

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException(
					"delete Session failed", e);
			throw exp;
		}
	}

	public String importSession(byte[] session) throws Exception {

		// The raw bytes are uploaded as a binary stream, with an empty form.
		ByteArrayInputStream sessionInputStream = new ByteArrayInputStream(
				session);
		InSignTransportFormData form = new InSignTransportFormData();
		IInSignTransportResponse<JSONSessionResult, HttpRequest> resp = new InSignTransPortAdpaterFactoryJod(
				this.insignURL, this.controllerName, this.controllerPassword)
				.create().doBinaryRequest(sessionInputStream, form,
						"import Session", "importSession",
						JSONSessionResult.class);
		sessionInputStream.close();

		// The returned value is the session id taken from the server's JSONSessionResult.
		return resp.getResponse().getSessionid();
	}

	public List<String> importSessions(List<byte[]> sessions) throws Exception {

		List<String> sessionIds = new ArrayList<String>();
		// Sessions are imported one at a time, so the ids line up with the input order. If any
		// import throws, the loop stops and the ids gathered so far are not returned.
		for (byte[] session : sessions) {
			String sessionId = importSession(session);
			sessionIds.add(sessionId);
		}
		return sessionIds;
	}

	public String importSessionAndReconfigure(byte[] session,
			JSONConfigureSession configureSession) throws Exception {

		String sessionId = importSession(session);

		// If the import gives no id, reconfiguration is skipped and null is returned.
		if (sessionId != null) {
			reconfigureSession(sessionId, configureSession);
		}

		return sessionId;
	}

	public JSONResult reconfigureSession(String sessionId,
			JSONConfigureSession configureSession) throws Exception {

		InSignTransportFormData form = new InSignTransportFormData();
		// The target session goes as a form field, while the configuration object is sent as the
		// JSON body.
		form.put("sessionId", sessionId);
		IInSignTransportResponse<JSONSessionResult, HttpRequest> resp = new InSignTransPortAdpaterFactoryJod(
				this.insignURL, this.controllerName, this.controllerPassword)
				.create().doJSONRequest(configureSession, form,
						"reconfigure Session", "reconfigureSession",
						JSONSessionResult.class);
		return (JSONResult) resp.getResponse();
	}

}
