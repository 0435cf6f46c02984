/*
 * Builds and sends the "signature created" server-side callback for one signature of a session. It
 * looks up the signature's config and its external user, then fills a JSONSignatureCreatedData
 * with document data, the signer and signature counts. That object is serialized to JSON with
 * Jackson, and the string is handed with the session ID and the callback URL to
 * ServerSideCallback.doCallback. Counts are given for the whole session, for the signature's role
 * when it has one, and for the external signer summed over all of that signer's roles. If
 * serialization fails, the error is logged and no callback is sent.
 */
package de.is2.sign.callback;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.SignaturDurchfuehrungswegIDs;
import de.is2.sign.service.rest.json.JSONSignatureCreatedData;
import de.is2.sign.service.rest.json.JSONSignatureStatus;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope( "singleton" )
public class SignatureCreatedCallback 
{
	@Autowired
	private InSignBaseService baseservice;
	
	@Autowired
	private ServerSideCallback serverSideCallback;
	
	public void doSignatureCallback(Session session, SignatureData signature, HttpServletRequest request)
	{
		// Either lookup may return null. createCallbackData skips the role, display name and
		// signer parts in that case.
		SignatureConfig signatureConfigForSignature = session.findConfigForSignature(signature);
		ExternUser externalSigner = session.findExternUserForSignature(signature);

		final JSONSignatureCreatedData oData = createCallbackData(session, signature, signatureConfigForSignature, externalSigner);
		// A fresh ObjectMapper is built on every call.
		final ObjectMapper oObjectMapper = new ObjectMapper();
		final ServerSideCallBackEventIDs oEventID = ServerSideCallBackEventIDs.SIGNATURERSTELLT;
		String strData;
		try
		{
			strData = oObjectMapper.writeValueAsString(oData);
			// The URL is looked up only after serialization has succeeded, so a
			// JsonProcessingException skips both the lookup and the callback.
			final String serverSideCallBackURL = baseservice.getServerSideCallbackUrl(session, externalSigner);
			serverSideCallback.doCallback(session.getId(),
							serverSideCallBackURL,
							oEventID, 
							strData);
		}
		catch (JsonProcessingException oEx)
		{
			// Only Jackson's checked exception is caught here. Runtime exceptions from the URL
			// lookup or from doCallback propagate to the caller.
			Log.jlog.error("Callback " + oEventID.toString() + "konnte nicht ausgeführt werden.",
							oEx);
		}
	}
	
	private JSONSignatureCreatedData createCallbackData(final Session session,
					final SignatureData signature, 
					final SignatureConfig signatureConfigForSignature, 
					final ExternUser externalSigner) {
		final JSONSignatureCreatedData data = new JSONSignatureCreatedData();
		
		// The signing route is always set to MTAN, whatever the signature data holds.
		data.setSignaturDurchfuehrungsweg(SignaturDurchfuehrungswegIDs.MTAN.toString());
		data.setServerTimestamp(signature.getServertimestamp());
		data.setDokumentName(signature.getDokumentname());
		data.setDokumentChecksum(signature.getDokumentchecksum());
		data.setSigner(signature.getSigner());

		// With no config, role and display name stay null, and their fields and the role status
		// are simply not set on the data object.
		final String signatureRole = (signatureConfigForSignature != null) ? signatureConfigForSignature.getRole() : null;
		final String signatureDisplayname = (signatureConfigForSignature != null) ? signatureConfigForSignature.getDisplayname() : null;
		if(signatureRole != null) {
			data.setRole(signatureRole);
			data.setSignatureStatusRole(createSignatureStatusForRole(session, signatureRole));
		}
		if(signatureDisplayname != null) {
			data.setDisplayname(signatureDisplayname);
		}
		// The session-wide status is always included, while the role and signer statuses are
		// optional.
		data.setSignatureStatusSession(createSignatureStatusForSession(session));
		if(externalSigner != null)
		{
			JSONSignatureStatus signatureStatusSigner = createSignatureStatusForSigner(session, externalSigner);
			data.setSignatureStatusExternalSigner(signatureStatusSigner);
		}

		return data;
		
	}
	
	private JSONSignatureStatus createSignatureStatusForSession(final Session session) {
		final JSONSignatureStatus signatureStatusSession = new JSONSignatureStatus();
		// The total comes from the count including optional signatures, while the done count comes
		// from getNumberOfSignatures. For the required subset, the needed and needed-done counts
		// are used.
		signatureStatusSession.setNumSignatures(session.getNumberOfSignaturesNeededWithOptional());
		signatureStatusSession.setNumSignaturesDone(session.getNumberOfSignatures());
		signatureStatusSession.setNumSignaturesNeeded(session.getNumberOfSignaturesNeeded());
		signatureStatusSession.setNumSignaturesNeededDone(session.getNumberOfSignaturesNeededDone());
		return signatureStatusSession;
	}
	
	private JSONSignatureStatus createSignatureStatusForRole(final Session session, String role) {
		final JSONSignatureStatus signatureStatusSession = new JSONSignatureStatus();
		// The role-level status uses the same four counts as the session status, each taken for
		// the given role.
		signatureStatusSession.setNumSignatures(session.getNumberOfSignaturesForRole(role));
		signatureStatusSession.setNumSignaturesDone(session.getNumberOfSignaturesDoneForRole(role));
		signatureStatusSession.setNumSignaturesNeeded(session.getNumberOfSignaturesNeededForRole(role));
		signatureStatusSession.setNumSignaturesNeededDone(session.getNumberOfSignaturesNeededDoneForRole(role));
		return signatureStatusSession;
	}
	
	private JSONSignatureStatus createSignatureStatusForSigner(final Session session, final ExternUser externalSigner) {
		// Each counter adds up that role's value over all of the signer's roles. Example: roles A
		// (2 signatures, 1 done) and B (1 signature, 0 done) give numSignatures 3 and
		// numSignaturesDone 1. With no roles, all counts stay 0, and a role listed twice is
		// counted twice.
		int numSignaturesForSigner = 0;
		int numSignaturesDoneForSigner = 0;
		int numSignaturesNeededForSigner = 0;
		int numSignaturesNeededDoneForSigner = 0;

		for (String role : externalSigner.getRoles())
		{
			numSignaturesForSigner += session.getNumberOfSignaturesForRole(role);
			numSignaturesDoneForSigner += session.getNumberOfSignaturesDoneForRole(role);
			numSignaturesNeededForSigner += session.getNumberOfSignaturesNeededForRole(role);
			numSignaturesNeededDoneForSigner += session.getNumberOfSignaturesNeededDoneForRole(role);
		}
		
		final JSONSignatureStatus signatureStatusSigner = new JSONSignatureStatus();
		signatureStatusSigner.setNumSignatures(numSignaturesForSigner);
		signatureStatusSigner.setNumSignaturesDone(numSignaturesDoneForSigner);
		signatureStatusSigner.setNumSignaturesNeeded(numSignaturesNeededForSigner);
		signatureStatusSigner.setNumSignaturesNeededDone(numSignaturesNeededDoneForSigner);
		return signatureStatusSigner;
	}

}
