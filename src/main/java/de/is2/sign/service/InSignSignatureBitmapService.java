/*
 * Serves a stored signature of a session document as a PNG image for GET /getimage/signature. The
 * handler decodes the document and signature ids, then takes the session's semaphore from the base
 * service. Holding it, the handler reloads the session from the session accessor, finds the
 * document and its signature, turns the signature bitmap into an image with the signature-to-image
 * bean and streams it as PNG. Exceptions from the handler are passed to the base service through
 * the controller's exception handler.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.NoDocumentException;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.util.URLCode;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/getimage")
public class InSignSignatureBitmapService {

    @Autowired
    @Qualifier("documentParser")
    protected DocumentParser documentParser;
    @Autowired
    @Qualifier("documentAccessor")
    protected DocumentAccessor documentAccessor;

    @Autowired
    @Qualifier("signature2Image")
    private Signature2Image signature2Image;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @DocumentedType(value = "Eine vorhandene Unterschriften als Bitmap zur\u00fcckliefern")
    @RequestMapping(value = "/signature", method = RequestMethod.GET, produces = MediaType.IMAGE_PNG_VALUE)
    @Secured({ "CONTENT_OWNER" })
    public void getSignatureImage(@NotNull @RequestParam("sessionid") final Session session,
            @NotNull @RequestParam("docid") final String docid, @NotNull @RequestParam("signid") final String signid,
            @NotNull @RequestParam(value = "width", required = false) Float width,
            @NotNull @RequestParam(value = "height", required = false) Float height, HttpServletResponse resp)
            throws Exception {

        // Ids arrive encoded and are decoded with URLCode first; the decoded forms are used for
        // logging and for the document and signature lookups.
        String docidDecoded = URLCode.decode(docid);
        String signidDecoded = URLCode.decode(signid);
        Log.jlog.debug("Loading signature with id: " + signidDecoded);

        // Locking the per-session semaphore serialises this read with other requests that lock the
        // same object, so the document is not read while another such request changes it. The lock
        // is held until the PNG has been flushed.
        synchronized (baseservice.getSemaphore(session.getId())) {

            // /////////////////
            // document should only be modified by one request at the time
            // so try to get the newest session object from the session
            // Accessor
            // /////////////////
            Session locSession = baseservice.getSessionAccessor().getSession(session.getId());
            // The session passed in as a parameter may be stale, so the document is looked up in
            // the copy just reloaded from the session accessor.
            Document doc = getDocumentAccessor().getDocument(locSession, docidDecoded);

            // A missing document is an error: NoDocumentException leaves the lock and is answered
            // through handleExceptions.
            if (doc == null) {
                throw new NoDocumentException();
            }
            // lade Signatur
            SignatureData signdata = doc.getSignature(signidDecoded);
            // A missing signature is not treated as an error: it is logged and the method returns
            // without writing anything, so the client gets an empty response instead of an image.
            if (signdata == null) {
                Log.jlog.error("Nothing found for id: " + signidDecoded + ", aborting! No image sent!");
                return;
            }
            // ImageIO.write needs a RenderedImage, so the decoded image must be one (a
            // BufferedImage, for example); any other Image type fails at the cast below with a
            // ClassCastException.
            java.awt.Image image = signature2Image.decodeToImage(signdata.getSignatureBitmap());
            resp.setContentType("image/png");
            ImageIO.write((RenderedImage) image, "PNG", resp.getOutputStream());
            // Flushing commits the headers and the PNG bytes while the session lock is still held.
            resp.flushBuffer();
        }
    }

    /**
     * Every exception that escapes a handler of this controller, including NoDocumentException, is
     * turned into a response by the base service.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
            throws JsonGenerationException, JsonMappingException, IOException {
        this.getBaseservice().handleExceptions(request, response, exp);
    }

    /**
     * @param documentParser
     *            the documentParser to set
     */
    public void setDocumentParser(final DocumentParser documentParser) {
        this.documentParser = documentParser;
    }

    /**
     * @return the documentParser
     */
    public DocumentParser getDocumentParser() {
        return documentParser;
    }

    /**
     * @param documentAccessor
     *            the documentAccessor to set
     */
    public void setDocumentAccessor(final DocumentAccessor documentAccessor) {
        this.documentAccessor = documentAccessor;
    }

    /**
     * @return the documentAccessor
     */
    public DocumentAccessor getDocumentAccessor() {
        return documentAccessor;
    }

    /**
     * @param signature2Image
     *            the signature2Image to set
     */
    public void setSignature2Image(final Signature2Image signature2Image) {
        this.signature2Image = signature2Image;
    }

    /**
     * @return the signature2Image
     */
    public Signature2Image getSignature2Image() {
        return signature2Image;
    }

    /**
     * @param baseservice
     *            the baseservice to set
     */
    public void setBaseservice(final InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    /**
     * @return the baseservice
     */
    public InSignBaseService getBaseservice() {
        return baseservice;
    }

}
