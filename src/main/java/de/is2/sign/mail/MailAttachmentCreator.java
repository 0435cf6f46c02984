/*
 * Builds mail attachments from the documents of a session. Each path filters the session documents
 * through the base service and decides whether biometric data is embedded. It then makes either
 * one password-zipped archive of all documents or one attachment per processed document. Document
 * sizes and the zip password are recorded on the Aushaendigung passed in, and the zip file name
 * comes from the session display names plus a timestamp in the configured timezone.
 */
package de.is2.sign.mail;

import de.is2.sign.engine.SignEngineException;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignDocumentService;
import de.is2.sign.service.InSignMailConfigImmutable;
import de.is2.sign.service.InSignMailService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.util.IOUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.security.util.InMemoryResource;
import org.springframework.stereotype.Component;

@Component
public class MailAttachmentCreator {

	@Autowired
	@Qualifier(value = "inSignDocumentService")
	private InSignDocumentService documentService;

	@Autowired
	private InSignMailService inSignMailService;

	@Autowired
	@Qualifier(value = "inSignMailConfigImmutable")
	private InSignMailConfigImmutable inSignMailConfigImmutable;

	@Autowired
	private InSignBaseService baseService;

	@Value("${berater.timezone}")
	private String beraterTimezone;

	public MailAttachmentCreator() {
	}

	/**
	 * A null zip flag falls back to the configured zipattachments setting; a fresh Aushaendigung
	 * is used, so the recorded sizes and password are not returned to the caller.
	 */
	public ArrayList<MailAttachment> createAttachments(JSONSendDocuments input, Session session, Boolean zip,
													   boolean encrypt) throws NoSuchAlgorithmException, ZipException, IOException, SignEngineException {
		return createAttachments(input, session, new Aushaendigung(), zip != null ? zip.booleanValue() : inSignMailConfigImmutable.isZipattachments(), encrypt);
	}

	/**
	 * Encryption is on, so the result is a zip archive exactly when zipattachments is set in the
	 * mail config.
	 */
	public ArrayList<MailAttachment> createAttachments(JSONSendDocuments input, Session session) throws NoSuchAlgorithmException, ZipException, IOException, SignEngineException {
		return createAttachments(input, session, new Aushaendigung(), inSignMailConfigImmutable.isZipattachments(), true);
	}

	/**
	 * Returns null when the session enables document e-mail download; otherwise the documents are
	 * filtered and rendered twice, once for each list.
	 */
	public MailAttachmentContainer createAttachmentContainer(JSONSendDocuments input, Session session, Aushaendigung aushaendigung) throws ZipException, IOException, SignEngineException {
		if (session.getSessionConfigMutable().isDocumentEmailDownload()) {
			return null;
		} else {
			return new MailAttachmentContainer(
					createAttachments(input, session, aushaendigung, inSignMailConfigImmutable.isZipattachments(), false),
					createAttachments(input, session, aushaendigung, inSignMailConfigImmutable.isZipattachments(), true));
		}
	}

	/**
	 * The zip path needs both flags: zip true with encrypt false, or encrypt true with zip false,
	 * both give plain per-document files.
	 */
	public ArrayList<MailAttachment> createAttachments(JSONSendDocuments input, Session session, Aushaendigung aushaendigung,
													   boolean zipAttachment, boolean encryptAttachment) throws ZipException, IOException, SignEngineException {
		List<Document> filteredDocs = new ArrayList<>();
		// filterDocuments fills filteredDocs in place, given the input's send-must-be-read flag.
		baseService.filterDocuments(input.getSendMustberead(), session, filteredDocs);

		// get embed bio data setting: session may overwrite
		boolean isEmbedBioData = session.getSessionConfigMutable().getEmbedBioMetricDataInMailedDocuments() != null
				? session.getSessionConfigMutable().getEmbedBioMetricDataInMailedDocuments()
				: session.getSignEngineConfig().isEmbedBiometricData();

		try {
			if (zipAttachment && encryptAttachment) {
				return createZipAttachment(session, aushaendigung, isEmbedBioData, filteredDocs);
			} else {
				return createPlainAttachment(session, aushaendigung, isEmbedBioData, filteredDocs);
			}
		} catch (SignEngineException e) {
			Log.jlog.error("Fehler beim signieren des Dokuments!", e);
			throw new SignEngineException("Fehler beim signieren des Dokuments: " + e.getLocalizedMessage(), e);
		}
	}

	private ArrayList<MailAttachment> createPlainAttachment(Session session, Aushaendigung aushaendigung, boolean isEmbedBioData,
															List<Document> filteredDocs) throws SignEngineException, IOException {
		// create output
		ArrayList<MailAttachment> attachments = new ArrayList<>();
		for (Document doc : filteredDocs) {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			try {
				// The whole processed document is buffered in memory before it becomes the
				// attachment resource.
				getDocumentService().writeProcessedDocument(byteOut, session, doc, isEmbedBioData);
				MailAttachment attachment = new MailAttachment();
				attachment.setResource(new ByteArrayResource(byteOut.toByteArray()));
				// The name is the display name with extension or the uploaded file name, per
				// config, passed through makefilenameForMail.
				attachment.setName(IOUtil.makefilenameForMail(inSignMailConfigImmutable.isUseDisplayName() ?
						doc.getDisplayNameWithExtension() : doc.getUploadedFileName()));
				attachments.add(attachment);
				// Records the size in bytes under the document id.
				aushaendigung.getDocSize().put(doc.getId(), byteOut.toByteArray().length);
			} finally {
				if (Collections.singletonList(byteOut).get(0) != null) {
					byteOut.close();
				}
			}
		}
		return attachments;
	}

	private ArrayList<MailAttachment> createZipAttachment(Session session, Aushaendigung aushaendigung,
														  boolean isEmbedBioData, List<Document> filteredDocs) throws ZipException, IOException, SignEngineException {
		ArrayList<MailAttachment> attachments = new ArrayList<>();

		// The password is trimmed, and this same trimmed value is what gets stored on the
		// Aushaendigung.
		String pwd = session.getSessionConfigMutable().getZipPassword().trim();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// All filtered documents go into one archive written to bos, using the encryption method
		// and naming choice from the mail config.
		getDocumentService().getDocumentsZipped(bos, session, filteredDocs, isEmbedBioData,
				pwd,
				inSignMailConfigImmutable.getZipencmethod(),
				inSignMailConfigImmutable.isUseDisplayName(),
				false, aushaendigung);
		bos.close();

		String attachmentName = getNameZippedDocs(session);

		// Stores the password used, when a handover record is given.
		if(aushaendigung != null) {
			aushaendigung.setZipPw(pwd);
		}

		MailAttachment attachment = new MailAttachment();
		// One attachment carries every document, in contrast to the plain path.
		attachment.setResource(new InMemoryResource(bos.toByteArray()));
		attachment.setName(attachmentName);
		attachments.add(attachment);
		return attachments;
	}

	/**
	 * Parts are joined with spaces: display name "Offer" and customer "Smith" give "Offer - Smith
	 * " plus the time; only the customer gives "Smith " plus the time; neither gives "Dokumente "
	 * plus the time. The result is cleaned by makefilenameForMail and ends with ".zip".
	 */
	public String getNameZippedDocs(Session session) {
		String displayname = session.getDisplayname() != null ? session.getDisplayname().trim() : "";
		String displaycustomer = session.getDisplaycustomer() != null ? session.getDisplaycustomer().trim() : "";
		StringBuilder attachmentName = new StringBuilder();

		attachmentName.append(displayname.equals("") ? "" : displayname + " ");
		attachmentName.append(displaycustomer.equals("") ? "" :
				attachmentName.toString().equals("") ? displaycustomer + " " : "- " + displaycustomer + " ");
		attachmentName.append(attachmentName.toString().equals("") ? "Dokumente " : "");

		Date dt = new Date();
		// Periods replace colons in the time; an unknown berater.timezone id makes
		// TimeZone.getTimeZone fall back to GMT.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH.mm");
		df.setTimeZone(TimeZone.getTimeZone(this.beraterTimezone));
		attachmentName.append(df.format(dt));
		String attachmentStr = attachmentName.toString();
		attachmentStr = IOUtil.makefilenameForMail(attachmentStr);
		attachmentStr = attachmentStr + ".zip";
		return attachmentStr;
	}

	/**
	 * Whether the zip is encrypted depends only on isZipPasswordEnabled of the given config.
	 */
	public boolean isEncryptZipFile(InSignMailConfigImmutable config){
		return config.isZipPasswordEnabled();
	}

	public boolean isEncryptZipFile(){
		return isEncryptZipFile(inSignMailConfigImmutable);
	}

	public boolean isZipFile(){
		return inSignMailConfigImmutable.isZipattachments();
	}

	public void setDocumentService(InSignDocumentService documentService) {
		this.documentService = documentService;
	}

	/**
	 * Both attachment paths reach the document service through this getter, so a service set with
	 * setDocumentService is the one used.
	 */
	public InSignDocumentService getDocumentService() {
		return documentService;
	}

	public void setInSignMailService(InSignMailService inSignMailService) {
		this.inSignMailService = inSignMailService;
	}

	public InSignMailService getInSignMailService() {
		return inSignMailService;
	}

	public void setInSignMailConfigImmutable(InSignMailConfigImmutable inSignMailConfigImmutable) {
		this.inSignMailConfigImmutable = inSignMailConfigImmutable;
	}

	public InSignMailConfigImmutable getInSignMailConfigImmutable() {
		return inSignMailConfigImmutable;
	}

	public void setBaseService(InSignBaseService baseService) {
		this.baseService = baseService;
	}

	public InSignBaseService getBaseService() {
		return baseService;
	}
}
