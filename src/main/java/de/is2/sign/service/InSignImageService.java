/*
 * Serves images of document pages over HTTP: full-size page images and thumbnails, either as raw
 * bytes with an image content type or as a Base64 data URI sent as plain text. PDF documents are
 * rendered one page at a time through the PDF-to-bitmap provider, with render parameters built
 * from the session's configuration. Other documents return their stored file image unchanged. Each
 * of the four endpoints synchronizes on the semaphore the base service hands out for the session
 * before it reads the document. Exceptions thrown by endpoints go to the base service's exception
 * handler.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.pdf2bmp.PDF2BitmapProvider;
import de.is2.sign.security.NoDocumentException;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ImageStorage;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.util.Base64;
import de.is2.sign.util.URLCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping({"/image"})
/**
 * Unter <signengine>/image finden sich alle Abfragen von Bildern von Dokumentseiten.
 */
public class InSignImageService {

    // Prefix for the fallback content type, so a file extension of "gif" yields "image/gif".
    private static final String IMAGE="image/";
    
    @Autowired
    @Qualifier("documentAccessor")
    protected DocumentAccessor documentAccessor;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("pdf2imgprovider")
    private PDF2BitmapProvider pDF2BitMapProvider;

    /**
     * Schreibt das Bild einer Dokumentseite in die Antwort.
     * PDF-Seiten werden als PNG gerendert, andere Dokumente werden im eigenen Bildformat geliefert.
     * @param sessionLoadable Session-Identifikator.
     * @param docid Id des Dokuments.
     * @param page Seitennummer.
     * @param response
     * @throws Exception
     */
    @DocumentedType("Dokumentseite als PNG liefern")
    @RequestMapping(value = "/getdocumentpageimage", method = RequestMethod.GET)
    @Secured({"CONTENT_OWNER"})
    public void getDocumentPageImage(
            @NotEmpty @RequestParam("sessionid") SessionLoadable sessionLoadable,
            @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam("docid") String docid,
            @NotEmpty @RequestParam("page") int page,
            HttpServletResponse response)
            throws Exception {

        Session session=sessionLoadable.getSession();
        // The session is first loaded only to get its id for the lock, then loaded again inside
        // the lock so that the document lookup works on the session as it stands while the lock is
        // held.
        synchronized (baseservice.getSemaphore(session.getId())) {
            session=sessionLoadable.getSession();
            Document doc = getDocumentAccessor().getDocument(session, docid);
            if (doc == null) {
                // A missing document ends the request with this exception, which handleExceptions
                // turns into the error response.
                throw new NoDocumentException();
            }

            try {
                // The content type is set before any body bytes are written, since headers can no
                // longer change once the response is committed.
                response.setContentType(getPageImageContentType(doc));
                getDocumentPageByte(session, doc, page, response.getOutputStream());
                response.flushBuffer();
            } catch (IOException e) {
                // I/O failures are only logged, so the client may receive a partial or empty body.
                Log.jlog.error(e);
            }
        }
    }

    @DocumentedType("Dokumentseite als Thumbnail-PNG liefern")
    @RequestMapping(value = "/getdocumentthumbnail", method = RequestMethod.GET)
    @Secured({"CONTENT_OWNER"})
    public void getDocumentThumbnail(
            @NotEmpty @RequestParam("sessionid") SessionLoadable session,
            @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam("docid") String docid,
            @NotEmpty @RequestParam("page") int page,
            HttpServletResponse resp)
            throws IOException {

        // The document is looked up directly on the session rather than through the accessor; an
        // unknown docid or a document without storage writes no body at all.
        synchronized (baseservice.getSemaphore(session.getSessionid())) {
            Document doc = session.getSession().getDocument(docid);
            if (null != doc) {
                if (doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null && doc.getDocumentStorage().getDocumentType().isPDF()) {
                    try {
                        // getAndStoreThumb calls size() on this list for page 0, so it must exist
                        // before the first render.
                        if (doc.getPageThumbNails() == null) {
                            doc.setPageThumbNails(new LinkedList<ImageStorage>());
                        }
                        // The thumbnail is rendered here and again in the try-with-resources
                        // below; only the bytes from the second call are streamed to the client.
                        getAndStoreThumb(session.getSession(), page, doc);
                        resp.setContentType(getPageImageContentType(doc));
                        try (ByteArrayInputStream input = new ByteArrayInputStream(getAndStoreThumb(session.getSession(), page, doc))) {
                            IOUtils.copy(input, resp.getOutputStream());
                            resp.flushBuffer();
                        }
                    } catch (IOException e) {
                        Log.jlog.error("thumb for page " + page + " was not produced correctly!", e);
                    }
                } else if (doc.getDocumentStorage() != null) {
                    resp.setContentType(getPageImageContentType(doc));
                    IOUtils.write(doc.getDocumentStorage().getFileImage(), resp.getOutputStream());
                    resp.flushBuffer();
                }
            }
        }
    }
    
    // Renders one page at thumbnail size after touching the session, and returns the PNG bytes, or
    // null after logging a render or I/O error. Only page 0 is cached on the document, and only
    // while its thumbnail list is still empty. The caller must make sure that list is not null.
    protected byte[] getAndStoreThumb(Session session, int page, Document doc) {
        synchronized (baseservice.getSemaphore(session.getId())) {
            session.touch(false);
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
                // The owner password for reading is passed so that protected PDFs can be opened
                // for rendering.
                getPDF2BitMapProvider().getPage(makeRenderParam(session, doc, page, true), stream, null != doc ? doc.getOwnerPasswordForReading() : null);
                ImageStorage thumbStore = new ImageStorage();
                thumbStore.setBinarydata(stream.toByteArray());
                // nur das Thumbnail der ersten Seite wird am Dokument gespeichert
                if (page == 0 && doc != null && doc.getPageThumbNails().size() == 0) {
                    doc.getPageThumbNails().add(thumbStore);
                }
                return thumbStore.getBinarydata();
            } catch (IOException | SignEngineException e) {
                Log.jlog.error("Error creating thumbnail. ", e);
            }
        }
        return null;
    }

    @DocumentedType("Dokumentseite als Base64 Thumbnail-PNG liefern")
    @RequestMapping(value = "/getdocumentthumbnail64", method = RequestMethod.GET)
    @Secured({"CONTENT_OWNER"})
    public void getDocumentThumbnailB64(
            @NotEmpty 
            @RequestParam("sessionid") SessionLoadable session,
            @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam("docid") String docid,
            @NotEmpty @RequestParam("page") Integer page,
            HttpServletResponse resp)
            throws IOException {

        synchronized (baseservice.getSemaphore(session.getSessionid())) {
            // Unlike the first two endpoints, this one URL-decodes docid before the lookup, as
            // getDocumentPageImageB64 also does.
            String docidDecoded = URLCode.decode(docid);
            Document doc = session.getSession().getDocument(docidDecoded);
            if (null != doc) {
               byte[] singlePageBinaryData;
               byte[] singlePageBinaryDataBase64;
                if (doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null && doc.getDocumentStorage().getDocumentType().isPDF()) {
                        if (doc.getPageThumbNails() == null) {
                            doc.setPageThumbNails(new LinkedList<ImageStorage>());
                        }
                        singlePageBinaryData = getAndStoreThumb(session.getSession(),page,doc);
                        // The PNG bytes are Base64-encoded and prefixed with the data URI header,
                        // so the plain-text answer can be used directly as an image source.
                        singlePageBinaryDataBase64 = addBase64Header(Base64.encodeToByte(singlePageBinaryData, false));
                        flush(resp, singlePageBinaryDataBase64);
                } else if (doc.getDocumentStorage() != null) {
                    // For non-PDF documents the stored file image is encoded; it still receives
                    // the PNG data URI header from addBase64Header.
                    byte[] singlePageByte = addBase64Header(Base64.encodeToByte(doc.getDocumentStorage().getFileImage(), false));
                    flush(resp, singlePageByte);
                }
            }
        }
    }

    // Writes the prepared bytes as text/plain and flushes them, which commits the response.
    private void flush(HttpServletResponse resp, byte[] singlePageByte) throws IOException {
        resp.setContentType("text/plain");
        IOUtils.copy(new ByteArrayInputStream(singlePageByte), resp.getOutputStream());
        resp.flushBuffer();
    }

    @DocumentedType("Dokumentseite als Base64 encodiertes PNG liefern")
    @RequestMapping(value = "/getdocumentpageimageb64", method = RequestMethod.GET)
    @Secured({"CONTENT_OWNER"})
    public void getDocumentPageImageB64(
            @NotEmpty @RequestParam("sessionid") SessionLoadable session,
            @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam("docid") String docid,
            @NotEmpty @RequestParam("page") int page,
            HttpServletResponse resp)
            throws NoDocumentException {

        synchronized (baseservice.getSemaphore(session.getSessionid())) {
            String docidDecoded = URLCode.decode(docid);
            Document doc = getDocumentAccessor().getDocument(session.getSession(), docidDecoded);
            if (doc == null) {
                throw new NoDocumentException();
            }
            // The page is rendered into memory first because Base64 encoding needs the complete
            // image bytes.
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
                getDocumentPageByte(session.getSession(), doc, page, stream);
                byte[] singlePageByte = addBase64Header(Base64.encodeToByte(stream.toByteArray(), false));
                flush(resp,singlePageByte);
            } catch (IOException e) {
                Log.jlog.error(e);
            }
        }
    }

    // PDF pages are rendered to PNG, so their type is image/png. JPEG documents are sent as
    // image/jpeg, and any other type becomes "image/" plus the type's file extension.
    protected String getPageImageContentType(Document doc) {
        if (doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null && doc.getDocumentStorage().getDocumentType().isPDF()) {
            return "image/png";
        } else if (doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null && doc.getDocumentStorage().getDocumentType().isJPEG()) {
            return "image/jpeg";
        } else {
            return IMAGE + doc.getDocumentStorage().getDocumentType().getFile_extension();
        }
    }

    // Writes one page to the stream: PDFs are rendered at full size, and other documents have
    // their stored image copied. Nothing happens, not even a flush, when the document or session
    // is null. Render errors are only logged as warnings, so the stream may stay empty.
    protected void getDocumentPageByte(Session session, Document doc, int page, OutputStream outputStream) throws IOException {
        if(null!=doc && session!=null) {
            session.touch(false);
            if (doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null && doc.getDocumentStorage().getDocumentType().isPDF()) {
                try 
                  {
                    RenderParam param = makeRenderParam(session, doc, page, false) ;
                    getPDF2BitMapProvider().getPage(param, outputStream, doc.getOwnerPasswordForReading());
                } catch (SignEngineException e) {
                    Log.jlog.warn("Fehler bei PDF2PNG.", e);
                }
            } else if (doc.getDocumentStorage() != null) {
                IOUtils.write(doc.getDocumentStorage().getFileImage(), outputStream);
                // Only the non-PDF path marks the document as read, through the instance the
                // accessor returns for the same id.
                getDocumentAccessor().getDocument(session, doc.getId()).setHasbeenread(true);
            }
            // Flushing hands already written bytes to the underlying stream, for example the
            // servlet output.
            outputStream.flush();
        }
    }

    // Collects everything the renderer needs for one page: the document, the engine and watermark
    // configuration from the session, the transaction number, the page index and the thumbnail
    // flag.
    private RenderParam makeRenderParam(Session session, Document document, int page, boolean makeThumbnail) {
        RenderParam param = new RenderParam();
        param.setDocument(document);
        param.setSignengineConfig(session.getSignEngineConfig());
        param.setWatermarkConfig(session.getSessionConfigMutable().getWaterMarkConfig());
        param.setTransaktionsnummer(session.getTransaktionsnummer());
        param.setPage(page);
        // Form fields are stripped only if form editing is explicitly allowed and the document is
        // not read-only. A null allowFormEditing gives false, and so does a read-only document
        // with editing allowed.
        param.setStripformfields(document.getAllowFormEditing() != null && document.getAllowFormEditing() && !document.isReadonly());
        param.setMakeThumbnail(makeThumbnail);
        return param ;
    }
    
    public PDF2BitmapProvider getPDF2BitMapProvider(){
        return pDF2BitMapProvider;
    }
    
    public void setPDF2BitMapProvider(PDF2BitmapProvider pDF2BitMapProvider){
        this.pDF2BitMapProvider = pDF2BitMapProvider;
    }
    
    private byte[] addBase64Header(byte[] encPage) throws UnsupportedEncodingException {
        // The header "data:image/png;base64," is 22 bytes in UTF-8, so 100 encoded bytes produce a
        // 122-byte array with the payload starting at index 22.
        byte[] encPageHeader="data:image/png;base64,".getBytes("UTF-8");
        byte[] enc= new byte[encPageHeader.length+encPage.length]; // neues byte array, mit der Grösse beider byte arrays.
        System.arraycopy(encPageHeader, 0, enc, 0, encPageHeader.length); // header
        System.arraycopy(encPage, 0, enc, encPageHeader.length, encPage.length); // daten
        return enc;
    }

    // Exceptions from any endpoint in this controller, including NoDocumentException, are
    // delegated to the base service, which writes the error response.
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public void setDocumentAccessor(DocumentAccessor documentAccessor) {
        this.documentAccessor = documentAccessor;
    }

    public DocumentAccessor getDocumentAccessor() {
        return documentAccessor;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }
}
