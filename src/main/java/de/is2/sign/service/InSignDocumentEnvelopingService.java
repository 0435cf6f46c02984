/*
 * Spring MVC controller that serves /get/documents/enveloped, taking a container PDF and streaming
 * it back with attachments filled in. One handler accepts multipart uploads and the other accepts
 * a raw application/octet-stream body. Both lock on a per-session object from the base service,
 * reload the session by id, and then pass the input stream, the response output stream and the
 * embedBioData flag to the document service's createEnvelope. Any exception from these handlers
 * goes to the base service's exception handling.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.lowagie.text.DocumentException;

import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.bipro.PDFAttachmentEngine;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.DocumentedType;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

@Controller
public class InSignDocumentEnvelopingService
{

	@Autowired
	@Qualifier("inSignDocumentService")
	private InSignDocumentService documentService;

	@Autowired
	@Qualifier("documentTypeDetector")
	private DocumentTypeDetector documentTypeDetector;

	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	@Autowired
	@Qualifier("PDFAttachmentEngine")
	private PDFAttachmentEngine attachmentEngine;
	
    /**
     * Read from the mail.usedocumentdisplayname property and converted to a boolean when the bean
     * is created.
     */
    @Value("${mail.usedocumentdisplayname}")
    private boolean useDisplayName;

	/**
	 * Multipart variant, which Spring selects by the request's multipart/form-data content type.
	 * The sessionid parameter is converted to a Session, and embedBioData is true unless the
	 * caller sends it.
	 */
	@DocumentedType(value = "Liefert ein an die Funktion gesendetes Containerdokument mit Attachments befüllt zurück", publicapi = true)
	@RequestMapping(value = "/get/documents/enveloped", method =
		{ RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = "multipart/form-data", produces = "application/pdf")
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public void getEnvelopedDocuments(HttpServletRequest request, HttpServletResponse resp, @RequestParam("sessionid") Session session, MultipartFile file, @RequestParam(value = "embedBioData", required = false, defaultValue = "true") boolean embedBioData)
		throws IOException,
		DocumentException,
		SignEngineException
	{
		// Synchronizing on the object the base service returns for this session id stops
		// concurrent envelope requests for the same session from running together. Reloading the
		// session inside the lock makes the work use the stored state rather than the instance
		// bound from the request.
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = baseservice.getSessionAccessor().getSession(session.getId());
			// Fall back to the first uploaded part when no file was bound
			if (file == null && request instanceof DefaultMultipartHttpServletRequest)
			{
				DefaultMultipartHttpServletRequest defaultMultipartHttpServletRequest = (DefaultMultipartHttpServletRequest) request;
				// Only the first file name is used. If the multipart request has no file parts,
				// next() throws NoSuchElementException instead of reaching the null check below.
				file = defaultMultipartHttpServletRequest.getFile(defaultMultipartHttpServletRequest.getFileNames().next());
			}
			if (file == null)
			{
				// This exception, like any other thrown here, is answered by handleExceptions.
				throw new DocumentException("File must be given!");

			}
			// The PDF is written straight into the response stream by createEnvelope, so the
			// handler returns nothing.
			getDocumentService().createEnvelope(session, file.getInputStream(), resp.getOutputStream(), embedBioData);
		}
	}

	/**
	 * Same URL, chosen when the content type is application/octet-stream. The raw request body is
	 * bound to stream and passed on without a null check.
	 */
	@DocumentedType(value = "Liefert ein an die Funktion gesendetes Containerdokument mit Attachments befüllt zurück", publicapi = true)
	@RequestMapping(value = "/get/documents/enveloped", method =
		{ RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = "application/octet-stream", produces = "application/pdf")
	@ResponseBody
	@Secured("CONTENT_OWNER")
	public void getEnvelopedDocuments(HttpServletRequest request, HttpServletResponse resp, @RequestParam("sessionid") Session session, InputStream stream, @RequestParam(value = "embedBioData", required = false, defaultValue = "true") boolean embedBioData)
		throws IOException,
		DocumentException,
		SignEngineException
	{
		synchronized (baseservice.getSemaphore(session.getId()))
		{
			session = baseservice.getSessionAccessor().getSession(session.getId());
			getDocumentService().createEnvelope(session, stream, resp.getOutputStream(), embedBioData);
		}
	}

	/**
	 * Handles exceptions raised by this controller's request handlers and leaves writing the error
	 * response to the base service.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException
	{
		getBaseservice().handleExceptions(request, response, exp);
	}

	/**
	 * Both handlers read the document service through getDocumentService, so a replacement set
	 * here is what createEnvelope is called on.
	 */
	public void setDocumentService(InSignDocumentService documentService)
	{
		this.documentService = documentService;
	}

	public InSignDocumentService getDocumentService()
	{
		return documentService;
	}

	public void setDocumentTypeDetector(DocumentTypeDetector documentTypeDetector)
	{
		this.documentTypeDetector = documentTypeDetector;
	}

	public DocumentTypeDetector getDocumentTypeDetector()
	{
		return documentTypeDetector;
	}

	public void setBaseservice(InSignBaseService baseservice)
	{
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice()
	{
		return baseservice;
	}

	public void setAttachmentEngine(PDFAttachmentEngine attachmentEngine)
	{
		this.attachmentEngine = attachmentEngine;
	}

	public PDFAttachmentEngine getAttachmentEngine()
	{
		return attachmentEngine;
	}
}
