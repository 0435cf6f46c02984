/*
 * Renders a single PDF page as a PNG with JPedal and writes it to the caller's stream. The
 * RenderParam overload first strips form fields with the FormStripper, then calls the byte-array
 * overload with the page number shifted from zero-based to one-based. That overload opens a fresh
 * decoder, sizes output by the normal or thumbnail resolution property, renders the page at high
 * resolution, and encodes it through the PNGWriter into memory before copying the bytes out. A
 * property reload clears the shared page cache.
 */
package de.is2.sign.engine.pdf2bmp;

import com.lowagie.text.DocumentException;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.FormStripper;
import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.png.PNGWriter;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jpedal.PdfDecoderServer;
import org.jpedal.constants.JPedalSettings;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.FontMappings;
import org.jpedal.io.PdfFileReader;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PageObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.ehcache.EhCacheCacheManager;

public class PDF2BitmapJPedal implements PDF2BitmapProvider, PropertyReloadingWatcher {

    /**
     * Name of the cache region emptied in propertiesRealoded.
     */
    public static final String PAGE_CACHE = "pages";

    private static final Map<String, Long> DEBUGMAP = new HashMap<String, Long>();

    /**
     * Split on "x" and passed as the extraction page size, e.g. "800x1000" becomes {"800",
     * "1000"}.
     */
    @Value("${pdfbitmap.resolution}")
    private String resolution;

    @Value("${pdfbitmap.resolutionThumb}")
    private String resolutionThumb;

    @Value("${pdfbitmap.format}")
    private String format;

    @Value("${pdfbitmap.thumbformat}")
    private String thumbformat;

    @Autowired
    @Qualifier("formStripper")
    private FormStripper formStripper;

    @Autowired
    @Qualifier("PNGWriter")
    private PNGWriter pngWriter;

    @Autowired
    @Qualifier("cacheManager")
    private EhCacheCacheManager cacheManager;

    public PDF2BitmapJPedal() {
        Log.jlog.info("Using " + this.getClass().getName());
        FontMappings.setFontReplacements();
    }

    @Override
    public void getPage(byte[] strippedPDF, OutputStream outputStream, String ownerPassword, boolean isThumb, int page)
            throws SignEngineException {
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        String[] res = isThumb ? resolutionThumb.split("x") : resolution.split("x");
        // A new decoder per call means no decoder state is shared between requests; it is closed
        // in the finally block even when rendering fails.
        PdfDecoderServer pdfdecoderserver = new PdfDecoderServer(true);
        pdfdecoderserver.addExternalHandler(false, 28);
        map.put(org.jpedal.constants.JPedalSettings.EXTRACT_AT_PAGE_SIZE, res);
        map.put(org.jpedal.constants.JPedalSettings.PAGE_SIZE_OVERRIDES_IMAGE, true);
        map.put(org.jpedal.constants.JPedalSettings.ALLOW_PAGES_SMALLER_THAN_PAGE_SIZE, true);
        map.put(org.jpedal.constants.JPedalSettings.USE_INT_PAGE_SIZE_FOR_SCALING, true);

        // This field is static, so the value applies to every JPedal file reader in the process,
        // not only this decoder.
        PdfFileReader.alwaysCacheInMemory = -1;
        // Closing the BufferedOutputStream also flushes and closes the caller's outputStream, so
        // the stream cannot be written to after this call.
        try (BufferedOutputStream buffer = new BufferedOutputStream(outputStream);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            pdfdecoderserver.openPdfArray(strippedPDF, ownerPassword);
            pdfdecoderserver.modifyNonstaticJPedalParameters(map);
            pdfdecoderserver.useTextExtraction();
            BufferedImage pageImage = pdfdecoderserver.getPageAsHiRes(page);
            // The PNG is built completely in memory first, so an encoding failure writes nothing
            // to the caller's stream.
            pngWriter.writePNG(pageImage, baos, isThumb);
            byte[] newBytesPdf = baos.toByteArray();

            IOUtils.write(newBytesPdf, buffer);

        } catch (PdfException | IOException e) {
            // PDF and I/O errors are logged and rethrown as SignEngineException; other runtime
            // exceptions pass through unwrapped.
            Log.jlog.error(e);
            throw new SignEngineException("Error rendering PDF", e);

        } finally {
            pdfdecoderserver.closePdfFile();
        }

    }

    @Override
    public void getPage(RenderParam param, OutputStream outputStream, String ownerPassword) throws SignEngineException {
        byte[] strippedPDF;
        {
            try {
                // Stripping errors stop the call before any rendering and are wrapped as
                // SignEngineException.
                strippedPDF = formStripper.removeFormFields(param, ownerPassword);
            } catch (DocumentException | IOException | DocumentStoreException e) {
                Log.jlog.error(e);
                throw new SignEngineException("Error stripping formfields", e);
            }
            // RenderParam pages count from zero while the renderer counts from one, so page 0 is
            // rendered as page 1.
            getPage(strippedPDF, outputStream, ownerPassword, param.isMakeThumbnail(), param.getPage() + 1);
        }
    }

    /**
     * Returns an empty string when form fields are stripped or a thumbnail is made; otherwise the
     * SHA-256 hex of the collected signature bytes followed by the SHA-256 hex of all other
     * fields' values, 128 characters in total.
     */
    private String getFormFieldHash(RenderParam param, int page, PdfDecoderServer pdfdecoderserver) {
        String formFieldHash = "";
        if (!param.isStripformfields() && !param.isMakeThumbnail()) {
            pdfdecoderserver.decodePage(page);
            List<FormObject>[] formListArray = pdfdecoderserver.getFormRenderer().getCompData().getFormList(true);
            List<FormObject> formList = formListArray[page];
            // Sorting by object reference id, in place, makes the hash independent of the order in
            // which the renderer lists the fields.
            Collections.sort(formList, new FormObjectComparator());
            byte[] bytesSignature = new byte[0];
            StringBuilder formStrings = new StringBuilder();
            for (FormObject form : formList) {
                if (form.getFormType() == 11) {// signature
                    FormObject sigObject = (FormObject) form.getDictionary(38);
                    if (sigObject != null) {
                        if (!sigObject.getTextStreamValue(1568843969).isEmpty()) {
                            bytesSignature = ArrayUtils.addAll(bytesSignature,
                                    sigObject.getTextStreamValueAsByte(1216184967));
                        }

                    }
                } else {
                    formStrings.append(form.getFormValue());
                }

            }
            formFieldHash = DigestUtils.sha256Hex(bytesSignature) + DigestUtils.sha256Hex(formStrings.toString());

        }

        return formFieldHash;
    }

    /**
     * SHA-256 hex over the page's stream bytes followed by the page object's data, so the result
     * is always 64 characters.
     */
    private String getPageHash(int page, PdfDecoderServer pdfdecoderserver) {
        PdfObjectReader objectReader = pdfdecoderserver.getIO();
        String referenceforPage = objectReader.getReferenceforPage(page);
        PageObject pageObject = new PageObject(referenceforPage);
        pageObject.setPageNumber(page);
        PdfFileReader fileReader = objectReader.getObjectReader();
        fileReader.readObject(pageObject);

        byte[] bytesPdfPage = fileReader.readPageIntoStream(pageObject);
        String pageHash = DigestUtils.sha256Hex(ArrayUtils.addAll(bytesPdfPage, fileReader.readObjectData(pageObject)));
        return pageHash;
    }

    /**
     * Orders form objects by ascending object reference id; equal ids compare as 0.
     */
    private static class FormObjectComparator implements Comparator<FormObject> {
        @Override
        public int compare(FormObject obj1, FormObject obj2) {
            int refID1 = obj1.getObjectRefID();
            int refID2 = obj2.getObjectRefID();
            if (refID1 > refID2) {
                return 1;
            } else if (refID1 < refID2) {
                return -1;
            }
            return 0;
        }
    }

    @Override
    public void propertiesRealoded() {

        // Every entry in the page cache is removed on each reload, not only pages touched by
        // changed properties.
        Cache cache = cacheManager.getCache(PAGE_CACHE);
        cache.clear();

    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setThumbformat(String thumbformat) {
        this.thumbformat = thumbformat;
    }

    public String getThumbformat() {
        return thumbformat;
    }

}
