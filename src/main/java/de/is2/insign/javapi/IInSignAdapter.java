/*
 * Declares the operations a caller performs against the remote server. Most of them take an
 * InSignSessionHandle, which comes from createinSignSession or createinSignSessionOneRequest.
 * Session setup, loading and extra documents are passed in as InSignConfigurationData, which
 * InSignConfigurationBuilder fills. Replies come back as JSON result types, streams, byte arrays,
 * strings or URIs. Every remote operation declares the checked InSignAdapterException. The URI
 * builders declare none, so callers can use them without a try block. The interface extends
 * Serializable, so every implementation is serializable too.
 */
package de.is2.insign.javapi;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONCheckStatusResult;
import de.is2.sign.service.rest.json.JSONExternMultiuserResult;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONGUIPorpertiesList;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONSessionResult;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;
import de.is2.sign.service.rest.json.JSONSessionsResult;
import de.is2.sign.service.rest.json.JSONTransaktionsnummerResult;
import de.is2.sign.service.rest.json.JSONUserID;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.List;

public interface IInSignAdapter<T> extends Serializable {
	/**
	 * Returns the handle that the other session methods take; handles compare by session ID only
	 * (see InSignSessionHandle.equals).
	 */
	public InSignSessionHandle createinSignSession(InSignConfigurationData configurationData)
			throws InSignAdapterException;
	public JSONSessionStatusResult getStatus(InSignSessionHandle sessionHandle)
			throws InSignAdapterException;
	/**
	 * documentID selects one document by the ID it was added under in the configuration;
	 * getDocumentsZIP returns all of the session's documents as one stream.
	 */
	public InputStream getDocument(InSignSessionHandle sessionHandle, String documentID, boolean inline)
			throws InSignAdapterException;
	public InputStream getDocumentsZIP(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	/**
	 * Deprecated; the overload below takes the same request as one InSignConfigurationData instead
	 * of separate ID strings.
	 */
	@Deprecated
	public JSONSessionResult loadSession(InSignSessionHandle inSignSessionHandle, String seesionID, String transaktionsnummer)
			throws InSignAdapterException;
	public JSONSessionResult loadSession(InSignSessionHandle inSignSessionHandle, InSignConfigurationData loadSessionData)
			throws InSignAdapterException;
	/**
	 * There are two ways to list sessions: through an existing handle, or directly by a user ID
	 * without any handle.
	 */
	public JSONSessionsResult getAllUserSessions(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	public JSONSessionsResult getAllUserSessions(String userID)
			throws InSignAdapterException;
	/**
	 * The URL builders return URIs and, unlike the remote calls, declare no checked exception.
	 */
	public URI createStartURL(InSignSessionHandle inSignSessionHandle);
	public URI createBundelURL(InSignSessionHandle inSignSessionHandle, List<String> vorgangsnummern);
	public URI createVorgansverwaltungURL(InSignSessionHandle inSignSessionHandle, String predefinedVorgangsnummer)
			throws InSignAdapterException;
	/**
	 * There are four setExternal overloads: one user given by name fields (optionally with a
	 * mobile number and a second email), or a list of InsignExternUser with or without the
	 * sendMailInvite flag. The single-user forms return JSONExternUserResult and the list forms
	 * return JSONExternMultiuserResult.
	 */
	public JSONExternUserResult setExternal(InSignSessionHandle inSignSessionHandle, String role, String id,
			String lastname, String firstname, String email)
			throws InSignAdapterException;
	public JSONExternMultiuserResult setExternal(InSignSessionHandle inSignSessionHandle, List<InsignExternUser> users,
			Boolean sendMailInvite)
			throws InSignAdapterException;
	public JSONExternUserResult setExternal(InSignSessionHandle inSignSessionHandle, String role, String id,
			String lastname, String firstname, String email, String usersMobile, String email2)
			throws InSignAdapterException;
	public JSONExternMultiuserResult setExternal(InSignSessionHandle inSignSessionHandle, List<InsignExternUser> users)
			throws InSignAdapterException;
	public JSONBasicResult abortExternal( InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	public JSONCheckStatusResult getCheckStatus(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	public byte[] getBlobData(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	/**
	 * Takes a plain session ID rather than a handle; the returned owner can be paired with that ID
	 * in a new InSignSessionHandle.
	 */
	public JSONUserID getSessionOwner(String sessionID)
			throws InSignAdapterException;
	public JSONTransaktionsnummerResult getVorgangsnummer(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	public JSONBasicResult changeSessionOwner(InSignSessionHandle inSignSessionHandle, String newuserID)
			throws InSignAdapterException;
	/**
	 * Returns nothing, so failure is reported only through InSignAdapterException.
	 */
	public void deleteinSignSession(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	public JSONBasicResult deleteDocumentfromSession(InSignSessionHandle inSignSessionHandle, String documentID)
			throws InSignAdapterException;
	/**
	 * Returns an InSignSessionHandle, like the create methods, rather than a result object.
	 */
	public InSignSessionHandle addAdditionalDocument(InSignSessionHandle inSignSessionHandle, InSignConfigurationData addDocumentData)
			throws InSignAdapterException;
	public InSignSessionHandle createinSignSessionOneRequest(InSignConfigurationData configurationData)
			throws InSignAdapterException;
	public JSONExternUserResult updateToken(InSignSessionHandle inSignSessionHandle, JSONExternUserResult externuser)
			throws InSignAdapterException;
	public JSONSessionData getDocumentsFull(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	public JSONResult setSessionGUIProperty(InSignSessionHandle inSignSessionHandle, String property, String value)
			throws InSignAdapterException;
	public String addInSignUser(String sourceID, String default2FA, String phone, String email)
			throws InSignAdapterException;
	public JSONSessionsResult getInfoForSessions(List<String> vorgangsnummern)
			throws InSignAdapterException;
	public JSONBasicResult resetSignatures(InSignSessionHandle inSignSessionHandle)
			throws InSignAdapterException;
	public JSONSessionResult setcallbackurl(InSignSessionHandle inSignSessionHandle, String callbackURL, String callbackURLserver)
			throws InSignAdapterException;
	/**
	 * The String result has the same type as the Token parameter of createSSOStartURL and
	 * createPaymentURI.
	 */
	public String createSSOToken(String source, String bookmarkAndFunction, String id, String lastname, String firstname, String email, String phoneNumber, String group, String role, String OTA)
			throws InSignAdapterException;
	public URI createSSOStartURL(String Token);
	public URI createPaymentURI(String Vorgansnummer, String Token);
	public JSONGUIPorpertiesList getProperties()
			throws InSignAdapterException;
	public void sendDualscreenPushURL(String mobile, String text)
			throws InSignAdapterException;
}
