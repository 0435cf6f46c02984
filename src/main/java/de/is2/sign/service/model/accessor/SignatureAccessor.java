package de.is2.sign.service.model.accessor;

import de.is2.sign.model.signature.ICommonAnnotationData;
import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.SignatureInfo;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.User;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.util.TimeUtil;

import javax.servlet.http.HttpServletRequest;

import org.dozer.DozerBeanMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SignatureAccessor {

	@Autowired
	private DozerBeanMapper beanMapper;

	@Autowired
	private SecurityInfo securityInfo;

	@Autowired
	private UserAccessor userAccessor;

	/**
	 * Kopiere den relevanten Datenimhalt vom {@link SignatureConfig} nach {@link SignatureData}.
	 * 
	 * @param signatureConfig
	 * @param signdata
	 */
	public void copyFromConfig(final SignatureConfig signatureConfig, final SignatureData signdata) {
		if (signatureConfig != null) {
			signdata.setRequired(signatureConfig.getRequired());
			signdata.setFont(signatureConfig.getFont());
			signdata.setMaxlen(signatureConfig.getMaxlen());
			signdata.setScript(signatureConfig.getScript());
			signdata.setBackgroundcolor(signatureConfig.getBackgroundcolor());
			signdata.setBordercolor(signatureConfig.getBordercolor());
			signdata.setBordersize(signatureConfig.getBordersize());
			signdata.setBorderstyle(signatureConfig.getBorderstyle());
			signdata.setQuickinfo(signatureConfig.getQuickinfo());
			signdata.setVisibility(signatureConfig.getVisibility());
			signdata.setTextcolor(signatureConfig.getTextcolor());
			signdata.setTextalign(signatureConfig.getTextalign());
		} else {
			// mindestens required auf true setzen
			signdata.setRequired(true);
		}
	}

	/**
	 * Befüllt eine Signatur mit Werten aus dem signatureconfig und der eingegangenen JSON Repräsentation des Signaturfeldes.
	 * 
	 * @param doc Das Dokument zu dem die Signatur gehört
	 * @param field Das eingegangene Signaturenfeld in Java-Repräsentation
	 * @param id Die ID der Signatur
	 * @param signature Eine Referenz auf das Signaturfeld im Dokumentenmodell. Welches befüllt werden soll!
	 * @param signatureConfig Referenz auf die Signaturkonfiguration des Felds
	 * @return
	 */
	public SignatureData createModelSignature(final Document doc, final JSONAnnotation field, final String id, final SignatureData signature,
			final SignatureConfig signatureConfig) {
		SignatureData signdata = signature;
		if (signdata == null) {
			signdata = new SignatureData();
		}

		if (field.getSignatureData() != null) {
			// Incoming values are mapped onto the existing object, so fields the JSON leaves unset
			// keep their current values.
			beanMapper.map(field.getSignatureData(), signdata);
		}

		// Gibt es eine Konfiguration, werden Position und TabIndex aus dieser übernommen
		if (signatureConfig != null) {
			// A configured field always wins: position is deep-copied so later changes do not
			// alter the config, and the tab index comes from the config too.
			signdata.setPosition(signatureConfig.getPosition().deepcopy());
			signdata.setPosindex(signatureConfig.getPosindex());
		}
		// ansonsten die Position des Feldes übernehmen, ist das Position-Objekt null, dann wird es erzeugt.

		else if (field.getPosition() != null) {
			if (signdata.getPosition() == null) {
				signdata.setPosition(new PagePosition());
			}

			// Die fieldref muss beim Übernehmen der Position erhalten bleiben.
			final String fieldref = signdata.getPosition().getFieldref();
			beanMapper.map(field.getPosition(), signdata.getPosition());
			signdata.getPosition().setFieldref(fieldref);

		}

		// Null or 0 both mean unset and get the next free index on the page.
		if (signdata.getPosindex() == null || signdata.getPosindex() == 0) {
			signdata.setPosindex(calcPosIndex(signdata, doc));
		}

		if (field.getSignatureDataEncrypted() != null) {
			signdata.setSignatureDataEncrypted(field.getSignatureDataEncrypted());
		}

		if (field.getSignatureInfo() != null) {
			// A fresh SignatureInfo replaces any existing one rather than merging into it.
			signdata.setSignatureInfo(new SignatureInfo());
			beanMapper.map(field.getSignatureInfo(), signdata.getSignatureInfo());
		}

		signdata.setId(id);
		return signdata;
	}

	/**
	 * Befüllt den serverseitig gefüllten Header-Anteil der Signatur (IP, timestamp, etc).
	 * 
	 * @param request
	 * @param session
	 * @param doc
	 * @param signdata
	 */
	public void fillSignData(final HttpServletRequest request, final Session session, final Document doc, final SignatureData signdata) {
		signdata.setDokumentchecksum(doc.calcChecksum());
		signdata.setDokumentname(doc.getDocumentStorage().getUploadedFileName() + ":" + doc.getDisplayname());
		signdata.setTransaktionsnummer(session.getTransaktionsnummer());
		signdata.setServertimestamp(TimeUtil.getUTCTimeStamp());

		signdata.setClientip(request.getRemoteAddr());
		signdata.setServerip(request.getLocalAddr());
		signdata.setServername(request.getLocalName());

		String header = request.getHeader("user-agent");
		if(header != null)
			header  = header.substring(0, Math.min(250, header.length()));
		signdata.setUseragent( header);

		signdata.setSigner(securityInfo.getUserName() != null ? securityInfo.getUserName() : session.getUser());
		//Mail und mobile sind optional
		final String signerContactData = getSignerContactData(session, signdata);
		// Contact data is capped at 500 characters; "mail mobile" is trimmed, so one missing part
		// leaves no stray space.
		signdata.setSignerContactData(cutToMaxLength(signerContactData, 500));
	}

	private String cutToMaxLength(final String str, final int maxLength) {
		if (str.length() <= maxLength)
			return str;
		return str.substring(0, maxLength);
	}

	/**
	 * Sammelt Daten zum Unterzeichner.
	 * @param session
	 * @param signdata
	 * @return
	 */
	protected String getSignerContactData(final Session session, final SignatureData signdata) {
		String mail = "";
		String mobile = "";

		// An extern signer takes precedence; otherwise the session owner's mail is used, or the
		// session's extern recipient for extern sessions.
		ExternUser externalSigner = findExternalSigner(session, signdata);
		if (externalSigner != null) {
			mail = externalSigner.getRecipient();
			mobile = externalSigner.getRecipientsms();
		} else {
			if (!session.isExtern()) {
				final User user = userAccessor.getUser(session.getUser());
				if (user != null)
					mail = user.getEmail();
			} else {
				mail = session.getMaildata().getEmpfaengerExtern();
			}
		}

		// If only mobile is set the result is just the mobile, and if neither is, the empty
		// string.
		return String.format("%s %s", mail, mobile).trim();
	}

    /**
     * Versucht den User zur Signatur ausfindig zu machen. Der Wert wird geliefert, wenn es ein
     * externer Nutzer ist, ansonsten wird null geliefert.
     * 
     * @param session
     * @param signdata
     * @return
     */
	private ExternUser findExternalSigner(Session session, SignatureData signdata) {
		ExternUser externalSigner = session.findExternUserForSignature(signdata);
		if (externalSigner != null) {
			return externalSigner;
		}

		// Falls back to the logged-in extern user when the signature itself maps to none.
		AutenticatedExternUser externUSER = securityInfo.getExternUSER();
		if (externUSER != null) {
			String idExternUser = externUSER.getExternTokenData().getUserid();
			return session.findExternUser(idExternUser);
		}

		return null;
	}

	/**
	 * Erzeugt anhand aller vorhandenen Felder einen maximalen postindex>0 auf der Seite des gegebenen Feldes (hat also einen
	 * groesseren Wert als alle anderen vorhandenen)
	 * 
	 * @param data das Feld, dessen Seite betrachtet wird
	 * @param doc das Dokument mit den vorhandenen Feldern
	 * @return den einen Wert groesser als das alle vorhandenen Felder postindex auf der Seite
	 */
	public int calcPosIndex(final ICommonAnnotationData data, final Document doc) {
		final int page = data.getPosition().getPage();
		int maxTabIndex = 0;

		for (final IFieldConfiguration cfg : doc.getSignatureConfigMap()) {
			maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(), maxTabIndex, page);
		}

		for (final IFieldConfiguration cfg : doc.getAnnotationConfigMap()) {
			maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(), maxTabIndex, page);
		}

		for (final AnnotationData cfg : doc.getAnnotationMap()) {
			maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(), maxTabIndex, page);
		}

		for (final SignatureData cfg : doc.getSignatureMap()) {
			// Signatures without a tab index are skipped here; the config lists are passed to int
			// without such a check.
			if (cfg.getPosindex() != null) {
				maxTabIndex = calcMaxIndex(cfg.getPosition(), cfg.getPosindex(), maxTabIndex, page);
			}
		}
		// Example: fields on this page with indexes 2 and 5 and one on another page with 9 give 6;
		// an empty page gives 1.
		return ++maxTabIndex;
	}

	public int calcMaxIndex(final PagePosition pos, final int posIndex, final int maxTabIndex, final int page) {
		int res = maxTabIndex;
		// Only fields on the same page count; others leave the running maximum unchanged.
		if (pos.getPage() == page) {
			res = Math.max(maxTabIndex, posIndex);
		}

		return res;
	}
}
