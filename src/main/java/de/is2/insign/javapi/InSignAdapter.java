/*
 * Implements the inSign client operations on top of a pluggable transport. Most server calls
 * follow one pattern: take a transport adapter from the factory, fill form fields and/or a JSON
 * body, call a named endpoint path, and return the decoded response. Session creation first
 * validates the configuration. It then either sends the session JSON and uploads each document
 * binary in a separate request, or embeds the binaries as Base64 and sends a single request. The
 * URL builders join a server base URI and a path through resolveURI, then add query parameters.
 * Failures are wrapped in InSignAdapterException and logged at SEVERE.
 */
package de.is2.insign.javapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONChangeOwner;
import de.is2.sign.service.rest.json.JSONCheckStatusResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureDocumentsResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONConfigureSignature;
import de.is2.sign.service.rest.json.JSONExternMultiuserResult;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONGUIPorpertiesList;
import de.is2.sign.service.rest.json.JSONGWGInfo;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONSessionIDList;
import de.is2.sign.service.rest.json.JSONSessionResult;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;
import de.is2.sign.service.rest.json.JSONSessionsResult;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.service.rest.json.JSONStartExternMultiuser;
import de.is2.sign.service.rest.json.JSONTransaktionsnummerResult;
import de.is2.sign.service.rest.json.JSONUserID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import jodd.util.Base64;
import jodd.util.StringUtil;
import jodd.util.URLCoder;

import org.apache.commons.io.IOUtils;

/**
 * Main implementation of IInSignAdapter. The transport between client and server
 * is implemented via {@link IInSignTransportAdapter}.
 *
 * @param <T> type of the transport.
 */
public class InSignAdapter<T> implements IInSignAdapter<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared static logger named after the simple class name. Every wrapped failure below is
	 * logged here at SEVERE before it is rethrown, and logObject writes here at INFO.
	 */
	static final Logger logger = Logger.getLogger(InSignAdapter.class.getSimpleName());

	/**
	 * The only instance state, fixed at construction. Each method that talks to the server calls
	 * create() once at its start and uses that one adapter for every request in that call,
	 * including the per-document uploads.
	 */
	private final IInSignTransportAdapterFactory<IInSignTransportAdapter<T>> transportAdapterFactory;

	/**
	 * Constructor.
	 * 
	 * @param transportAdapterFactory	the factory for the transport adapter
	 */
	public InSignAdapter(IInSignTransportAdapterFactory<IInSignTransportAdapter<T>> transportAdapterFactory) {
		this.transportAdapterFactory = transportAdapterFactory;
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#createinSignSession(de.is2.insign.javapi.InSignConfigurationData)
	 */
	@Override
	public InSignSessionHandle createinSignSession(InSignConfigurationData configData) throws InSignAdapterException {

		String msg = "Create new inSign session";
		IInSignTransportAdapter<T> transportadapter = transportAdapterFactory.create();

		try {
			// Runs before any request is built, so a rejected configuration sends nothing. Its
			// IllegalArgumentException is caught by the catch below and rethrown wrapped, like
			// every other failure in this method.
			validate(configData);

			// The session configuration goes as the JSON body with no form fields. The response
			// carries the new session ID and, through getClient(), the transport client that is
			// passed on to each upload.
			IInSignTransportResponse<JSONConfigureDocumentsResult, T> resp = transportadapter.doJSONRequest(
					configData.getConfigureSession(),
					null,
					msg,
					"configure/session",
					JSONConfigureDocumentsResult.class);

			// The handle pairs the session ID returned by the server with the owner taken from the
			// caller's configuration (foruser), not with an owner reported by the server.
			InSignSessionHandle inSignSessionHandle = new InSignSessionHandle(resp.getResponse().getSessionid(),
					configData.getConfigureSession().getForuser());

			// now upload the binaries:
			for (JSONConfigureDocument doc : configData.getConfigureSession().getDocuments()) {
				// Uploads run one by one after the session exists. If one fails, the loop stops
				// and the exception is rethrown, so the documents before it stay uploaded while
				// the rest are never sent.
				uploaddoc(transportadapter, configData, inSignSessionHandle, doc, resp.getClient());
			}

			// The handle is only returned once every document binary has been uploaded.
			return inSignSessionHandle;

		} catch (Exception e) {
			// Catches any Exception, including validation errors and NullPointerExceptions from
			// missing configuration parts, and turns it into one InSignAdapterException with a
			// fixed message and the original as cause.
			InSignAdapterException exp = new InSignAdapterException("Create new inSign session failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}

	}
	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#createinSignSessionOneRequest(de.is2.insign.javapi.InSignConfigurationData)
	 */
	@Override
	public InSignSessionHandle createinSignSessionOneRequest(InSignConfigurationData configData) throws InSignAdapterException {

		String msg = "Create new inSign session";
		IInSignTransportAdapter<T> transportadapter = transportAdapterFactory.create();

		try {
			// Uses the same checks as the two-step variant. Those checks look for binaries through
			// getDocumentInfo or the inline file, while the loop below reads getDocumentBinaries.
			validate(configData);
			// embed the binaries Base64-encoded into the configuration request
			for (JSONConfigureDocument doc : configData.getConfigureSession().getDocuments()) {
				
				// A document without an entry in getDocumentBinaries keeps its inline file. The
				// stream is read fully into memory, and IOUtils.toByteArray does not close it.
				if (configData.getDocumentBinaries().get(doc.getId()) == null) {
					continue;
				}
				// The Base64 bytes replace the document's inline file on the caller's own
				// configuration object, so the configuration is changed after this call. Each
				// binary is held fully in memory twice: as raw bytes and as Base64 bytes.
				byte[] binary=IOUtils.toByteArray(configData.getDocumentBinaries().get(doc.getId()).getDocbinary());
				doc.setFile(Base64.encodeToByte(binary));
			}

			// One request carries the configuration together with every embedded file. Unlike
			// createinSignSession, no uploaddoc calls follow.
			IInSignTransportResponse<JSONConfigureDocumentsResult, T> resp = transportadapter.doJSONRequest(
					configData.getConfigureSession(),
					null,
					msg,
					"configure/session",
					JSONConfigureDocumentsResult.class);

			InSignSessionHandle inSignSessionHandle = new InSignSessionHandle(resp.getResponse().getSessionid(),
					configData.getConfigureSession().getForuser());

			return inSignSessionHandle;

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Create new inSign session failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}

	}

	/**
	 * Sends the binary of one document to configure/uploaddocument, tagged with the session and
	 * document IDs. The source is the registered InSignDocumentInfo stream if one exists,
	 * otherwise the document's inline file bytes.
	 */
	private void uploaddoc(IInSignTransportAdapter<T> transportadapter, InSignConfigurationData configData,
			InSignSessionHandle inSignSessionHandle, JSONConfigureDocument doc, IInSignTransportClient<T> client)
			throws InSignAdapterException {
		String msg = "Uploading document binary to inSign";

			try {

				// This lookup decides all three source-dependent values below: file name, file
				// size and the stream to send.
				InSignDocumentInfo docInfo = configData.getDocumentInfo(doc.getId());

				InSignTransportFormData form = new InSignTransportFormData();
				// Without a registered info, the name is built from the display name. For example,
				// a display name of "contract" becomes "contract.pdf".
				form.put("filename", (docInfo != null) ? docInfo.getFileName() : (doc.getDisplayname() + ".pdf")); 
				// The size is sent as decimal text. For example, an inline file of 2048 bytes
				// gives "2048". With a registered info, its declared size is used instead.
				form.put("filesize", String.valueOf((docInfo != null) ? docInfo.getFileSize() : doc.getFile().length));
				form.put("docid", doc.getId());
				form.put("sessionid", inSignSessionHandle.getSessionID());

				// binary:
				InputStream file=null;
				// The assignment inside the ternary runs only in the inline branch, so file is
				// non-null exactly when inline bytes were sent. A null response type is passed and
				// the result is discarded.
				transportadapter.doBinaryRequest((docInfo != null)?docInfo.getDocbinary():(file=new ByteArrayInputStream(doc.getFile())), 
						form, msg, "configure/uploaddocument", null);

				// The caller-supplied stream is closed here, after the request has returned.
				if (docInfo != null) {
					docInfo.getDocbinary().close();
				}
				if (file != null) {
					file.close();
				}
			} catch (Exception e) {
				// Wrapped and logged here. createinSignSession and addAdditionalDocument then
				// catch and wrap this exception once more.
				InSignAdapterException exp = new InSignAdapterException("Uploading document binary to inSign failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}

	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#setcallbackurl(de.is2.insign.javapi.InSignSessionHandle, java.lang.String, java.lang.String)
	 */
	@Override
	public JSONSessionResult setcallbackurl(InSignSessionHandle inSignSessionHandle, String callbackurl, String callbackurlabschliessen)
			throws InSignAdapterException {

		String msg = "setting callbackurl";
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			// Both callback URLs are sent exactly as given, next to the session ID. No JSON body
			// is sent for this endpoint.
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("callbackurl", callbackurl);
			form.put("callbackurlabschliessen", callbackurlabschliessen);
			form.put("sessionid", inSignSessionHandle.getSessionID());

			return transportAdapter.doJSONRequest(null, form, msg,"configure/setcallbackurl", JSONSessionResult.class)
					.getResponse();
		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("setting callbackurl failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#getStatus(de.is2.insign.javapi.InSignSessionHandle)
	 */
	@Override
	public JSONSessionStatusResult getStatus(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {

		String msg = "Getting inSign session status";
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			InSignTransportFormData form = new InSignTransportFormData();
			// The session ID is the only form field. The decoded JSONSessionStatusResult is
			// returned unchanged.
			form.put("sessionid", inSignSessionHandle.getSessionID());

			IInSignTransportResponse<JSONSessionStatusResult, T> resp = transportAdapter.doJSONRequest(
					null, form, msg, "get/status", JSONSessionStatusResult.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Getting inSign session status failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}

	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#getDocumentsFull(de.is2.insign.javapi.InSignSessionHandle)
	 */
	@Override
	public JSONSessionData getDocumentsFull(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {

		String msg = "Getting inSign info";
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("sessionid", inSignSessionHandle.getSessionID());
			// Annotations are always requested as the literal "true", and callers have no way to
			// turn them off.
			form.put("includeAnnotations", "true");

			IInSignTransportResponse<JSONSessionData, T> resp = transportAdapter.doJSONRequest(
					null, form, msg, "get/documents/full", JSONSessionData.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Getting inSign info failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}

	}
	/**
	 * Sends the same form fields as getDocumentsFull, including includeAnnotations, but calls
	 * get/documents/gwg and decodes the response as JSONGWGInfo.
	 */
	public JSONGWGInfo getGWGInfo(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {

		String msg = "Getting inSign info";
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("sessionid", inSignSessionHandle.getSessionID());
			form.put("includeAnnotations", "true");

			IInSignTransportResponse<JSONGWGInfo, T> resp = transportAdapter.doJSONRequest(
					null, form, msg, "get/documents/gwg", JSONGWGInfo.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Getting inSign info failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}

	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#getDocument(de.is2.insign.javapi.InSignSessionHandle, java.lang.String, boolean)
	 */
	@Override
	public InputStream getDocument(InSignSessionHandle inSignSessionHandle, String documentID, boolean includeBiometricData) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Download inSign document";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionid", inSignSessionHandle.getSessionID());
				form.put("docid", documentID); 
				// String.valueOf turns the flag into "true" or "false".
				form.put("includebiodata", String.valueOf(includeBiometricData));

				// Asking for byte[].class gets the raw response body. The whole document is held
				// in memory, and the returned stream reads from that array.
				IInSignTransportResponse<byte[], T> resp = transportAdapter.doJSONRequest(null, form, msg,
						"get/document", byte[].class);

				return new ByteArrayInputStream(resp.getResponse());

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Download inSign document failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}

	}

	/**
	 * Same pattern as getDocument, but only the session ID is sent, to get/documents/download. The
	 * full response is buffered in memory before a stream over it is returned.
	 */
	@Override
	public InputStream getDocumentsZIP(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
	
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Download inSign documents-zip";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionid", inSignSessionHandle.getSessionID());

				IInSignTransportResponse<byte[], T> resp = transportAdapter.doJSONRequest(null, form, msg,
						"get/documents/download", byte[].class);

				return new ByteArrayInputStream(resp.getResponse());

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Download inSign documents-zip failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}

	}
	
	/**
	 * Uploads the caller's stream with the session ID and the fixed file name "envelope.pdf" as a
	 * binary request. The response bytes are then returned as an in-memory stream. The method does
	 * not close the stream it is given.
	 */
	public InputStream getDokumentsEnveloped(InSignSessionHandle inSignSessionHandle, InputStream enveloped) throws InSignAdapterException	{
	
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Download inSign documents envelope";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionid", inSignSessionHandle.getSessionID());
				form.put("filename", "envelope.pdf");

				IInSignTransportResponse<byte[], T> resp = transportAdapter.doBinaryRequest(enveloped,form, msg,
						"get/documents/enveloped", byte[].class);

				return new ByteArrayInputStream(resp.getResponse());

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Download inSign documents envelope failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
		
	}
	
	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#loadSession(de.is2.insign.javapi.InSignSessionHandle, java.lang.String, java.lang.String)
	 */
	@Override
	@Deprecated
	public JSONSessionResult loadSession(InSignSessionHandle inSignSessionHandleToLoad, String newOwnerMobile, String newCallback) throws InSignAdapterException {

		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Loading inSign session";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				// Only the ID of the session to load is sent. No JSON body goes with it.
				form.put("sessionidtoload", inSignSessionHandleToLoad.getSessionID());

				IInSignTransportResponse<JSONSessionResult, T> resp = transportAdapter.doJSONRequest(null, form, msg,
						"persistence/loadsession", JSONSessionResult.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Loading inSign session failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}

	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#loadSession(de.is2.insign.javapi.InSignSessionHandle, de.is2.insign.javapi.InSignConfigurationData)
	 */
	@Override
	public JSONSessionResult loadSession(InSignSessionHandle inSignSessionHandleToLoad, InSignConfigurationData configData) throws InSignAdapterException {

		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Loading inSign session";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionidtoload", inSignSessionHandleToLoad.getSessionID());

				// A null configData is allowed here and leads to a request without a JSON body.
				// Otherwise, configData's load-session JSON is sent as the body.
				IInSignTransportResponse<JSONSessionResult, T> resp = transportAdapter.doJSONRequest(configData!=null?configData.getLoadSession():null, form, msg,
						"persistence/loadsession", JSONSessionResult.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Loading inSign session failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}

	}

	/**
	 * Builds a minimal session configuration with no documents: owner, fixed display name
	 * "authorizing-session", mTAN recipient and callback URL. It is posted to configure/session,
	 * and the new handle is returned with the response's client. Both Vorgangsverwaltung URL
	 * builders call this with a null mobile.
	 */
	private InSignAuthorizingSession<T> createAuthorizingSession(IInSignTransportAdapter<T> transportAdapter,
			String owner, String mobile, String callback) throws InSignAdapterException {

		String msg = "Create authorizing inSign session";

		JSONConfigureSession cfg = new JSONConfigureSession();
		cfg.setForuser(owner);
		cfg.setDisplayname("authorizing-session");
		cfg.setMtanRecipient(mobile);
		cfg.setCallbackURL(callback);
		
		try {
			IInSignTransportResponse<JSONSessionResult, T> resp = transportAdapter.doJSONRequest(
					cfg,
					null,
					msg,
					"configure/session",
					JSONSessionResult.class);

			// The owner stored in the new handle is the one passed in, not a value read from the
			// response.
			return new InSignAuthorizingSession<T>(
					new InSignSessionHandle(resp.getResponse().getSessionid(), owner), resp.getClient());
		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Create authorizing inSign session failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}

	}

	@Deprecated
	public void deleteinSignSessionFromMemory(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
	}

	public void deleteinSignSessionFromDB(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Delete inSign session from database";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionidtodelete", inSignSessionHandle.getSessionID());

				// A null response type is given and nothing is returned, so failure is only
				// signalled by the wrapped exception.
				transportAdapter.doJSONRequest(null, form, msg, "persistence/delete", null);
			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Delete inSign session from database failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#deleteDocumentfromSession(de.is2.insign.javapi.InSignSessionHandle, java.lang.String)
	 */
	@Override
	public JSONBasicResult deleteDocumentfromSession(InSignSessionHandle inSignSessionHandle, String documentID) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		// The message is built before the try block. A null handle therefore throws
		// NullPointerException here, unwrapped, and the same text with " failed" appended becomes
		// the exception message below.
		String msg = "Delete Document " + documentID + " from inSign session: " + inSignSessionHandle.getSessionID();

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				// This endpoint uses its own form field names rather than "sessionid" and "docid".
				form.put("sessionidtodeletefrom", inSignSessionHandle.getSessionID());
				form.put("documentidtodelete", documentID);

				IInSignTransportResponse<JSONBasicResult, T> resp = transportAdapter.doJSONRequest(null, form, msg, "persistence/deletedocument", JSONBasicResult.class);
				return resp.getResponse();
			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException(msg + " failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}
	
	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#deleteinSignSession(de.is2.insign.javapi.InSignSessionHandle)
	 */
	@Override
	public void deleteinSignSession(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {

		// The database delete runs first. If it throws, the exception propagates and the second
		// call is skipped.
		deleteinSignSessionFromDB(inSignSessionHandle);
		deleteinSignSessionFromMemory(inSignSessionHandle);
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#getAllUserSessions(de.is2.insign.javapi.InSignSessionHandle)
	 */
	@Override
	public JSONSessionsResult getAllUserSessions(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Get all inSign session from the user from database";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				// The user is identified through one of their sessions rather than by a user ID.
				form.put("sessionid", inSignSessionHandle.getSessionID());

				IInSignTransportResponse<JSONSessionsResult, T> resp = transportAdapter.doJSONRequest(null, form, msg,
						"get/sessions", JSONSessionsResult.class);
				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Get all inSign session from the user from database failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#getAllUserSessions(java.lang.String)
	 */
	@Override
	public JSONSessionsResult getAllUserSessions(String user) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Get all inSign session from the from database for user";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				// The user is given directly as the "user" form field, and the call goes to
				// get/usersessions.
				form.put("user", user);

				IInSignTransportResponse<JSONSessionsResult, T> resp = transportAdapter.doJSONRequest(null, form, msg,
						"get/usersessions", JSONSessionsResult.class);
				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException(
						"Get all inSign session from the from database for user failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#getInfoForSessions(java.util.List)
	 */
	@Override
	public JSONSessionsResult getInfoForSessions(List<String> sessionids) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Get info from database for list of sessions";

			try {
				JSONSessionIDList sessionidlist = new JSONSessionIDList();
				// The list of IDs travels as a JSON body and no form fields are sent. An empty
				// list is passed on as it is.
				sessionidlist.setSessionids(sessionids);

				IInSignTransportResponse<JSONSessionsResult, T> resp = transportAdapter.doJSONRequest(sessionidlist,
						null, msg, "get/querysessions", JSONSessionsResult.class);
				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Get info from database for list of sessions failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}
	
	/**
	 * Checks the creation rules. configData must not be null. Document IDs must be unique. Each
	 * document needs a binary, and signature IDs must be unique within a document. Any breach
	 * throws IllegalArgumentException, naming the document or signature ID.
	 */
	private void validate(InSignConfigurationData configData) {

		if (configData == null) {
			throw new IllegalArgumentException("configData must not be null.");
		}

		// Holds the IDs of the documents already checked. A second document with the same ID, for
		// example two docs with ID "d1", fails on its turn.
		HashSet<String> docused = new HashSet<>();

		for (JSONConfigureDocument doc : configData.getConfigureSession().getDocuments()) {
			if (docused.contains(doc.getId())) {
				throw new IllegalArgumentException("documentID '" + doc.getId() + "' was used for more than one document. documentIDs must be unique.");
			}

			// A binary must come from exactly one place. Either no info is registered and the
			// inline file is set, or an info is registered and its stream is set. A registered
			// info with a null stream fails even if an inline file exists.
			if ((configData.getDocumentInfo(doc.getId()) == null && doc.getFile() == null)
					|| (configData.getDocumentInfo(doc.getId()) != null && configData.getDocumentInfo(doc.getId()).getDocbinary() == null)) {
				throw new IllegalArgumentException("document with ID '" + doc.getId() + "' has no binary data.");
			}

			docused.add(doc.getId());
			
			// A new set is made for each document, so the same signature ID may appear in
			// different documents but not twice in one.
			HashSet<String> signused = new HashSet<>();
			
			// Documents without a signature list skip only the signature check. Their ID is
			// already recorded above.
			if (doc.getSignatures() == null) {
				continue;
			}
			for (JSONConfigureSignature sig : doc.getSignatures()) {
				if (signused.contains(sig.getId())) {
					throw new IllegalArgumentException("In document with ID '" + doc.getId() + "' the signatureID '" + sig.getId() + "' was used for more than one document. signatureIDs must be unique per document.");
				}
				
				signused.add(sig.getId());
			}
		}
	}

	/***
	 * Erzeugt einen kurzen MD5 Hash (Hex-Zeichen 1 bis 7 des Digests)
	 * 
	 * @param str
	 *            Zeichen die gehasht werden sollen
	 * @return gekürzter Hash, bei einem Fehler der unveränderte Eingabewert
	 */

	private String create8CharMD5Hash(final String str) {
		// The input is the fallback result, so any failure below returns the text unhashed. A null
		// input throws inside the try and is caught, so null is returned.
		String ret = str;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			// printHexBinary gives 32 upper-case hex characters for the 16-byte digest.
			// substring(1, 8) keeps the 7 characters at indices 1 to 7 and drops the first one.
			ret = DatatypeConverter.printHexBinary(digest).substring(1, 8);
		} catch (Exception e) {
			// fall back to the unhashed value
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#createStartURL(de.is2.insign.javapi.InSignSessionHandle)
	 */
	@Override
	public URI createStartURL(InSignSessionHandle sessionHandle) {
		// The adapter is only used to read the external server URL. It is created before the
		// argument check, so a bad handle still triggers one factory call.
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		if (sessionHandle == null || StringUtil.isBlank(sessionHandle.getSessionID())) { 
			throw new IllegalArgumentException("sessionHandle must not be null or empty.");
		}

			try {
				// With an external server path of "/insign", resolveURI gives "/insign/index", and
				// the session ID is then added as the query parameter "sessionid".
				String url = URLCoder.build(resolveURI(transportAdapter.getExternalServerURL(), "index").toString()).queryParam("sessionid", sessionHandle.getSessionID()).toString();
				return new URI(url);
			} catch (URISyntaxException e) {
				// An invalid URI makes this method return null rather than throw, so callers must
				// handle null.
				return null;
			}
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#createBundelURL(de.is2.insign.javapi.InSignSessionHandle, java.util.List)
	 */
	@Override
	public URI createBundelURL(InSignSessionHandle sessionHandle, List<String> docList) {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		if (sessionHandle == null || StringUtil.isBlank(sessionHandle.getSessionID())) { 
			throw new IllegalArgumentException("sessionHandle must not be null or empty.");
		}

			try {
				// Built from getServerURL, unlike the start and Vorgangsverwaltung URLs, which use
				// getExternalServerURL.
				URLCoder.Builder builder = URLCoder.build(resolveURI(transportAdapter.getServerURL(), "index").toString()).queryParam("sessionid", sessionHandle.getSessionID());
				// Document parameters are numbered from 1 in list order. For [a, b], the URL gets
				// docid1=hash(a) and then docid2=hash(b) because of the post-increment. An empty
				// list leaves only sessionid.
				int i = 1;
				for (String docid : docList) {
					// Each document ID is sent in its 7-character hashed form, or unchanged if
					// hashing fails. A null docList throws NullPointerException, which this catch
					// does not handle.
					builder = builder.queryParam("docid" + i++, create8CharMD5Hash(docid));
				}
				return new URI(builder.toString());
			} catch (URISyntaxException e) {
				return null;
			}
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#createVorgansverwaltungURL(de.is2.insign.javapi.InSignSessionHandle, java.lang.String)
	 */
	@Override
	public URI createVorgansverwaltungURL(InSignSessionHandle sessionHandle, String callbackURL) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		if (sessionHandle == null || StringUtil.isBlank(sessionHandle.getSessionID())) { 
			throw new IllegalArgumentException("sessionHandle must not be null or empty.");
		}

		// Each call creates a new authorizing session on the server, owned by the given session's
		// owner and carrying the callback URL. Its failures come out as InSignAdapterException
		// from that helper.
		InSignAuthorizingSession<T> authorizingSession = createAuthorizingSession(transportAdapter, sessionHandle.getOwner(), null, callbackURL);
		
			try {
				// The URL points to "load" with the authorizing session's ID, not the ID of the
				// session that was passed in.
				String url = URLCoder.build(resolveURI(transportAdapter.getExternalServerURL(), "load").toString()).queryParam("sessionid", authorizingSession.getInSignSessionHandle().getSessionID()).toString();
				return new URI(url);
			} catch (URISyntaxException e) {
				// Unlike createStartURL, a bad URI is reported as an exception rather than as
				// null.
				throw new InSignAdapterException("Cannot process URI", e);
			}
	}
	
	public URI createVorgansverwaltungURL(InSignSessionHandle sessionHandle, String callbackURL, String baseURL) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		if (sessionHandle == null || StringUtil.isBlank(sessionHandle.getSessionID())) { 
			throw new IllegalArgumentException("sessionHandle must not be null or empty.");
		}

		InSignAuthorizingSession<T> authorizingSession = createAuthorizingSession(transportAdapter, sessionHandle.getOwner(), null, callbackURL);
		
			try {
				// baseURL is joined as plain text without resolveURI. A base ending in "/"
				// therefore yields "//load", and the external server URL is not used.
				String url = URLCoder.build(baseURL + "/load").queryParam("sessionid", authorizingSession.getInSignSessionHandle().getSessionID()).toString();
				return new URI(url);
			} catch (URISyntaxException e) {
				throw new InSignAdapterException("Cannot process URI", e);
			}
	}
	

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#setExternal(de.is2.insign.javapi.InSignSessionHandle, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public JSONExternUserResult setExternal(InSignSessionHandle inSignSessionHandle, String recipient, String recipientCC, String sender, String subject, String text) throws InSignAdapterException {

		// Delegates with null salutation and null note.
		return setExternal(inSignSessionHandle, recipient, recipientCC, sender, subject, text, null, null);
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#setExternal(de.is2.insign.javapi.InSignSessionHandle, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public JSONExternUserResult setExternal(InSignSessionHandle inSignSessionHandle, String recipient, String recipientCC, String sender, String subject, String text, String salutation, String note) throws InSignAdapterException {
		String msg = "Setting session to 'extern'";

		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			// The mail details go in the JSON body, while the session ID travels separately as a
			// form field.
			JSONStartExtern doc = new JSONStartExtern();
			doc.setRecipient(recipient);
			doc.setRecipientcc(recipientCC);
			doc.setSender(sender);
			doc.setSubject(subject);
			doc.setText(text);
			doc.setSalutation(salutation);
			doc.setNote(note);

			InSignTransportFormData form = new InSignTransportFormData();
			form.put("sessionid", inSignSessionHandle.getSessionID());

			IInSignTransportResponse<JSONExternUserResult, T> resp = transportAdapter.doJSONRequest(doc, form, msg,
					"extern/begin", JSONExternUserResult.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Setting session to 'extern' failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}
	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#setExternal(de.is2.insign.javapi.InSignSessionHandle, java.util.List)
	 */
	@Override
	public JSONExternMultiuserResult setExternal(InSignSessionHandle inSignSessionHandle, List<InsignExternUser> users) throws InSignAdapterException {

		// Delegates with keepexistingusers left null.
		return setExternal(inSignSessionHandle, users, null);
	}
	
	
	
	
	@Override
	public JSONExternMultiuserResult setExternal(InSignSessionHandle inSignSessionHandle, List<InsignExternUser> users, Boolean keepexistingusers) throws InSignAdapterException {
		String msg = "Setting session to 'extern for multiple Users'";

		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			ArrayList<JSONStartExtern> userList = new ArrayList<JSONStartExtern>(); 
			// Each caller-side user is copied field by field into a request object, keeping list
			// order. A null list throws inside the try and is wrapped.
			for(final InsignExternUser user : users) {
				JSONStartExtern externUser = new JSONStartExtern();
				externUser.setRecipient(user.getRecipient());
				externUser.setRecipientcc(user.getRecipientcc());
				externUser.setRecipientsms(user.getRecipientsms());
				externUser.setRoles(user.getRoles());
				externUser.setSendEmails(user.isSendEmails());
				externUser.setSender(user.getSender());
				externUser.setSubject(user.getSubject());
				externUser.setText(user.getText());
				externUser.setNote(user.getNote());
				externUser.setSalutation(user.getSalutation());
				externUser.setSingleSignOnEnabled(user.isSingleSignOnEnabled());
				externUser.setSendSMS(user.isSendSMS());
				externUser.setPassword(user.getPassword());
				externUser.setRoletype(user.getRoleType());
				externUser.setCallbackURL(user.getCallBackURL());
				externUser.setOrderNumber(user.getOrderNumber());
				userList.add(externUser);
			}
			
			JSONStartExternMultiuser multiuserList = new JSONStartExternMultiuser();
			// The Boolean is passed on as given, so null, true and false all reach the request
			// object.
			multiuserList.setKeepExisiting(keepexistingusers);
			multiuserList.setExternUsers(userList);
			
			
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("sessionid", inSignSessionHandle.getSessionID());

			IInSignTransportResponse<JSONExternMultiuserResult, T> resp = transportAdapter.doJSONRequest(multiuserList, form, msg,
					"extern/beginmulti", JSONExternMultiuserResult.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Setting session to 'extern for multiple Users' failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}	
	@Override
	public JSONExternUserResult updateToken(final InSignSessionHandle session, final JSONExternUserResult user) throws InSignAdapterException {
		String msg = "Updating Extern-User with new token";

		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
				
			InSignTransportFormData form = new InSignTransportFormData();
			// Only the session ID and the user's current token are sent. The server's reply is
			// returned as the updated user result.
			form.put("sessionid", session.getSessionID());
			form.put("token", user.getToken());
			
			IInSignTransportResponse<JSONExternUserResult, T> resp = transportAdapter.doJSONRequest(null, form, msg,
					"extern/newtoken", JSONExternUserResult.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Updating Extern-User with new token failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
		
	
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#abortExternal(de.is2.insign.javapi.InSignSessionHandle)
	 */
	@Override
	public JSONBasicResult abortExternal(InSignSessionHandle inSignOldSessionHandle) throws InSignAdapterException {
		String msg = "Aborting 'extern' session";

		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			// An empty client-info object is sent as the JSON body. The session goes in the form
			// field "oldsessionid" rather than "sessionid".
			JSONClientInfo clientInfo = new JSONClientInfo();

			InSignTransportFormData form = new InSignTransportFormData();
			form.put("oldsessionid", inSignOldSessionHandle.getSessionID());

			IInSignTransportResponse<JSONBasicResult, T> resp = transportAdapter.doJSONRequest(clientInfo, form, msg,
					"extern/abort", JSONBasicResult.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Aborting 'extern' session failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}

	/* (non-Javadoc)
	 * @see de.is2.insign.javapi.IInSignAdapter#resetSignatures(de.is2.insign.javapi.InSignSessionHandle)
	 */
	@Override
	public JSONBasicResult resetSignatures(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
		String msg = "Resetting signatures";

		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

		try {
			// As in abortExternal, an empty client-info body goes with the session ID form field.
			JSONClientInfo clientInfo = new JSONClientInfo();

			InSignTransportFormData form = new InSignTransportFormData();
			form.put("sessionid", inSignSessionHandle.getSessionID());

			IInSignTransportResponse<JSONBasicResult, T> resp = transportAdapter.doJSONRequest(clientInfo, form, msg,
					"configure/resetsignatures", JSONBasicResult.class);

			return resp.getResponse();

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Resetting signatures failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}
	
	/**
	 * Logs the object as JSON at INFO level.
	 * 
	 * @param obj
	 *            the object to log
	 * @return the JSON, or an empty string if INFO is not loggable
	 */
	public String logObject(Object obj) {

		// A Gson instance is built on each call, and only when INFO is loggable. Otherwise nothing
		// is serialized and an empty string is returned.
		if (logger.isLoggable(Level.INFO)) {
			Gson gson = new GsonBuilder().create();
			String val = gson.toJson(obj);
			logger.info(val);
			return val;
		}

		return "";
	}

	/**
	 * Resolve an URI with a path. Returns the given URI unchanged if the result is not a valid URI.
	 */
	public static URI resolveURI(URI uri, String path) {

		try {
			
			// The given path is appended after a slash, then doubled slashes are collapsed. For
			// example, "/insign/" with "index" gives "/insign//index", which becomes
			// "/insign/index". An empty base path gives "/index".
			String resolvedpath = (uri.getPath() + "/" + path).replaceAll("//", "/");
			// Only the path is replaced. Scheme, user info, host, port, query and fragment are
			// copied from the input.
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), resolvedpath, uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			// If the rebuilt URI is invalid, the input URI is returned as it was, without the path
			// appended.
			return uri;
		}
	}

	@Override
	public JSONCheckStatusResult getCheckStatus(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Get status from inSign session";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				// Sends the session ID to get/checkstatus and returns the decoded result.
				form.put("sessionid", inSignSessionHandle.getSessionID());

				IInSignTransportResponse<JSONCheckStatusResult, T> resp = transportAdapter.doJSONRequest(
						null, form, msg, "get/checkstatus", JSONCheckStatusResult.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Get status from inSign session failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}

	}
	
	@Override
	public byte[] getBlobData(InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Get blob data from inSign session";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionid", inSignSessionHandle.getSessionID());

				// The raw bytes are returned directly, unlike getDocument, which wraps them in a
				// stream.
				IInSignTransportResponse<byte[], T> resp = transportAdapter.doJSONRequest(
						null, form, msg, "get/blobdata", byte[].class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Get blob data from inSign session failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}

	}

	/**
	 * returns the session owner from a session
	 */
	@Override
	public JSONUserID getSessionOwner(final String sessionID) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Get status from inSign session";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				// Takes a plain session ID string instead of a handle, so no owner information is
				// needed on the caller's side.
				form.put("sessionid", sessionID);

				IInSignTransportResponse<JSONUserID, T> resp = transportAdapter.doJSONRequest(
						null, form, msg, "get/sessionowner", JSONUserID.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Get status from inSign session failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}
	
	@Override
	public JSONTransaktionsnummerResult getVorgangsnummer(final InSignSessionHandle inSignSessionHandle) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Get vorgangsnummer from inSign session";

			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionid", inSignSessionHandle.getSessionID());

				// Sends the session ID to get/vorgangsnummer and returns the decoded
				// JSONTransaktionsnummerResult.
				IInSignTransportResponse<JSONTransaktionsnummerResult, T> resp =
					transportAdapter.doJSONRequest(null, form, msg, "get/vorgangsnummer", JSONTransaktionsnummerResult.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Get vorgangsnummer from inSign session failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}
	
	@Override
	public JSONBasicResult changeSessionOwner(InSignSessionHandle inSignSessionHandle, String newOwner) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		String msg = "Change session owner from inSign session to " + newOwner;

			try {
				// The new owner and the session ID both travel in the JSON body, and no form
				// fields are sent. The message built above includes the new owner, so a null owner
				// appears as "null".
				JSONChangeOwner json = new JSONChangeOwner();
				json.setNewowner(newOwner);
				json.setSessionid(inSignSessionHandle.getSessionID());

				IInSignTransportResponse<JSONBasicResult, T> resp = transportAdapter.doJSONRequest(
						json, null, msg, "configure/changeOwner", JSONBasicResult.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException(msg + " failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
		
	}
	
	
	
	public JSONBasicResult storeFormData(InSignSessionHandle inSignSessionHandle, JSONSessionData data) throws InSignAdapterException {
		
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		
			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionid", inSignSessionHandle.getSessionID());

				// The form data goes as the JSON body with the session ID as a form field, sent to
				// the path "rest/store/documents".
				IInSignTransportResponse<JSONBasicResult, T> resp = transportAdapter.doJSONRequest(
						data, form, "Store form data", "rest/store/documents", JSONBasicResult.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Store form data failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
		
	}
	
	@Override
	public InSignSessionHandle addAdditionalDocument(InSignSessionHandle inSignSessionHandle, InSignConfigurationData configData) throws InSignAdapterException {
		String msg = "Create new inSign session";
		IInSignTransportAdapter<T> transportadapter = transportAdapterFactory.create();

		try {
			// The added documents must pass the same checks as at session creation, including
			// unique IDs and a binary for each.
			validate(configData);

			InSignTransportFormData form = new InSignTransportFormData();
			// One form holding the target session ID is reused for every document request in the
			// loop below.
			form.put("sessionid", inSignSessionHandle.getSessionID());

			
			for (JSONConfigureDocument doc : configData.getConfigureSession().getDocuments()) {
			
				// Each document's configuration is registered with the existing session before its
				// binary is uploaded.
				IInSignTransportResponse<JSONBasicResult, T> resp = transportadapter.doJSONRequest(
						doc,
						form,
						msg,
						"configure/addAdditionalDocument",
						JSONBasicResult.class);
				// The next document is only started after this upload finishes. A failure stops
				// the loop, and the documents before it stay added.
				uploaddoc(transportadapter, configData, inSignSessionHandle, doc, resp.getClient());
			}

			// No new session is created, so the caller's handle is returned unchanged.
			return inSignSessionHandle;

		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Create new inSign session failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}
	
	
	
	@Override
	public JSONResult setSessionGUIProperty(InSignSessionHandle inSignSessionHandle, String propertyName, String propertyValue) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		
			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("sessionid", inSignSessionHandle.getSessionID());
				form.put("propertyName", propertyName);
				form.put("propertyValue", propertyValue);

				// The property name and value are sent as form fields together with the session
				// ID.
				IInSignTransportResponse<JSONBasicResult, T> resp = transportAdapter.doJSONRequest(
						null, form, "Update GUI Property", "configure/updateGUIProperty", JSONBasicResult.class);
				
				// The response is decoded as JSONBasicResult and handed back through a cast to
				// JSONResult.
				return (JSONResult)resp.getResponse();
			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Store form data failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
		
	}
	
	
	@Override
	public String addInSignUser(String userid, String fullName, String email, String language) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		
			try {
				InSignTransportFormData form = new InSignTransportFormData();
				form.put("id", userid);
				form.put("fullName", fullName);
				form.put("email", email);
				form.put("language", language);

				// The form object is passed in the JSON body position and no separate form is
				// given. Only the user ID is taken from the decoded response.
				IInSignTransportResponse<JSONUserID, T> resp = transportAdapter.doJSONRequest(
						form, null, "Add User to inSign", "configure/adduser", JSONUserID.class);
				
				return resp.getResponse().getUserID();
			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Adding user failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
		
	}
	
	@Override
	public String createSSOToken(String userid, String fullName, String email, String title, String phone, String surname, String language, String roles, String customizing, String metaInfo) throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		
		try {
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("id", userid);
			form.put("fullName", fullName);
			form.put("email", email);
			form.put("language", language);
			form.put("roles", roles);
			form.put("surname", surname);
			form.put("phone", phone);
			form.put("title", title);
			form.put("customizing", customizing);
			form.put("metaInfo", metaInfo);


			// Like addInSignUser, the form is passed in the body position. The response is decoded
			// as a plain String, which is returned as the token.
			IInSignTransportResponse<String, T> resp = transportAdapter.doJSONRequest(
					form, null, "Creating OTP for SSO", "configure/createSSO", String.class);
			
			return resp.getResponse();
		} catch (Exception e) {
			InSignAdapterException exp = new InSignAdapterException("Creating SSO-Token failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}
	
	
	@Override
	public URI createSSOStartURL(String ssotoken) {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		if (ssotoken == null || StringUtil.isBlank(ssotoken)) { 
			throw new IllegalArgumentException("ssotoken must not be null or empty.");
		}

			try {
				// The URL is built from the external server URL plus "start", with the token as
				// the query parameter "ssotoken".
				String url = URLCoder.build(resolveURI(transportAdapter.getExternalServerURL(), "start").toString()).queryParam("ssotoken", ssotoken).toString();
				return new URI(url);
			} catch (URISyntaxException e) {
				return null;
			}
	}
	
	
	@Override
	public URI createPaymentURI(String path, String token) {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		if (token == null || StringUtil.isBlank(token)) { 
			throw new IllegalArgumentException("token must not be null or empty.");
		}

			try {
				// The path is appended directly after "start". For example, "/pay" gives a path
				// ending in "/start/pay", and the token is added as the query parameter "token".
				String url = URLCoder.build(resolveURI(transportAdapter.getExternalServerURL(), "start" + path).toString()).queryParam("token", token).toString();
				return new URI(url);
			} catch (URISyntaxException e) {
				return null;
			}
	}
	
	
	/**
	 * returns the properties list
	 */
	@Override
	public JSONGUIPorpertiesList getProperties() throws InSignAdapterException {
		IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();

			try {

				// Neither a body nor form fields are sent. The server returns the whole GUI
				// property list.
				IInSignTransportResponse<JSONGUIPorpertiesList, T> resp = transportAdapter.doJSONRequest(
						null, null, "Get inSign GUI properties", "configure/getproperties", JSONGUIPorpertiesList.class);

				return resp.getResponse();

			} catch (Exception e) {
				InSignAdapterException exp = new InSignAdapterException("Get inSign GUI properties failed", e);
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
	}
	
	
	@Override
	public void sendDualscreenPushURL(String clientId, String url) throws InSignAdapterException {
		final IInSignTransportAdapter<T> transportAdapter = transportAdapterFactory.create();
		
		try {
			InSignTransportFormData form = new InSignTransportFormData();
			form.put("clientId", clientId);
			form.put("url", url);
			
			// The decoded String response is ignored, so only a failure is reported, through the
			// wrapped exception.
			transportAdapter.doJSONRequest(null, form, "Send Dualscreen Push URL", "dualscreen/pushcustomurl", String.class);
        } catch (Exception e) {
            InSignAdapterException exp = new InSignAdapterException("Send Dualscreen Push URL failed", e);
            logger.log(Level.SEVERE, exp.getMessage(), exp);
            throw exp;
        }
	}
}
