/*
 * Determines the content type of an uploaded document stream with Apache Tika and maps it to one
 * of a few accepted kinds: PDF, PNG, JPEG, BMP or GIF. identify runs the type checks in a fixed
 * order and returns the first match as a Detected pair of MIME string and DocumentType.
 * getDocumentType and getMimeType unwrap that pair and turn any failure into a fallback value.
 * Each check runs its own detection on the same stream, so the stream must be back at its start
 * after every detection. One lazily created Tika detector serves all calls.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.DocumentType;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Detector für mime types der Dokumente
 *
 */
@Component
@Scope("singleton")
public class DocumentTypeDetector {

    /**
     * Created on first use by getDectector and reused afterwards; null until then.
     */
    private Detector detector;

    private static final String strMimeTypePDF = "application/pdf";
    private static final String strMimeTypePNG = "image/png";
    private static final String strMimeTypeJPEG = "image/jpeg";
    private static final String strMimeTypeBMP = "image/bmp";
    private static final String strMimeTypeGIF = "image/gif";
    private static final String strMimeTypeMSBMP = "image/x-ms-bmp";

    /**
     * Short lowercase names, not full MIME strings; the image list is the same set without pdf.
     */
    private static final String[] allowedMimeTypes = {"pdf", "png", "jpg", "jpeg","bmp","gif"};
    private static final String[] allowedImageMimeTypes = {"png", "jpg", "jpeg","bmp","gif"};

    /**
     * Herausfinden, was fuer ein Typ von Dokument geciem wurden ist.
     */
    public DocumentType getDocumentType(InputStream candidate){

        // identify returns null when no check matches, so getType() then throws a
        // NullPointerException that lands in the catch below; an unrecognised document and a read
        // error therefore both yield null.
        try {
             return identify(candidate).getType();
        } catch ( Exception e ) {
            Log.jlog.error(e );
            return null;
        }
    }

    public String getMimeType(InputStream candidate){
        try {
            // As in getDocumentType, an unknown type and an I/O error both end in the catch, but
            // here the fallback is an empty string instead of null.
            return identify(candidate).getMime();
        } catch ( Exception e ) {
            Log.jlog.error(e );
            return "";
        }
    }

    protected Detected identify( InputStream candidate ) throws IOException {
        Detected detected =null;

        // Order decides which MIME string is reported: image/bmp is tried before image/x-ms-bmp,
        // and both map to DocumentType.BMP. Each test repeats the detection, so a document that
        // matches nothing is examined six times.
        if (isPDFType(candidate)) {

            detected =  new Detected(strMimeTypePDF, DocumentType.PDF);

        } else if (isPNGType(candidate)) {

            detected =  new Detected(strMimeTypePNG,DocumentType.PNG);

        } else if (isJPEGType(candidate)) {

            detected =  new Detected(strMimeTypeJPEG,DocumentType.JPEG);

        } else if ( isBMPType(candidate) ) {

            detected =  new Detected(strMimeTypeBMP,DocumentType.BMP);
        } else if ( isGIFType(candidate) ) {
            detected =  new Detected(strMimeTypeGIF,DocumentType.GIF);

        } else if ( isMSBMPType(candidate) ) {

            detected =  new Detected(strMimeTypeMSBMP, DocumentType.BMP);

        }
        // Logs the enum name, or the literal text null when nothing matched.
        Log.jlog.info("Dokument-Type ist "+ (detected!=null?detected.getType().toString():"null" ) );

        return detected;
    }


    protected boolean isPDFType(InputStream candidate) throws IOException {
        Metadata md = new Metadata();
        MediaType mediaType = detect(candidate, md);
        // Comparing the base type drops MIME parameters, so a result carrying a parameter after
        // application/pdf still matches.
        return mediaType != null && asBaseTypeString(mediaType).startsWith(strMimeTypePDF);
    }

    protected boolean isPNGType(InputStream candidate) throws IOException {
        Metadata md = new Metadata();
        MediaType mediaType = detect(candidate, md);
        return mediaType != null && asBaseTypeString(mediaType).startsWith(strMimeTypePNG);
    }

    protected boolean isJPEGType(InputStream candidate) throws IOException {
        Metadata md = new Metadata();
        MediaType mediaType = detect(candidate, md);
        return mediaType != null && asBaseTypeString(mediaType).startsWith(strMimeTypeJPEG);
    }

    protected boolean isBMPType(InputStream candidate) throws IOException {
        Metadata md = new Metadata();
        MediaType mediaType = detect(candidate, md);
        return mediaType != null && asBaseTypeString(mediaType).startsWith(strMimeTypeBMP);
    }
    protected boolean isGIFType(InputStream candidate) throws IOException {
        Metadata md = new Metadata();
        MediaType mediaType = detect(candidate, md);
        return mediaType != null && asBaseTypeString(mediaType).startsWith(strMimeTypeGIF);
    }
    protected boolean isMSBMPType(InputStream candidate) throws IOException {
        Metadata md = new Metadata();
        MediaType mediaType = detect(candidate, md);
        return mediaType != null && asBaseTypeString(mediaType).startsWith(strMimeTypeMSBMP);
    }

    /**
     * The Metadata passed in is always a fresh, empty instance, so the detector has no file name
     * hint and works from the stream content.
     */
    protected MediaType detect(InputStream candidate, Metadata md) throws IOException {
        return  getDectector().detect(candidate, md);
    }

    protected String asBaseTypeString(MediaType mediaType) {
        return mediaType.getBaseType().toString();
    }

    protected Detector getDectector(){
        // A DefaultDetector gathers Tika's available detectors when it is built, so it is created
        // once and kept in the field.
        if(detector==null) {
            detector = new DefaultDetector();
        }
        return detector;
    }

    public static String[] getAllowedMimeTypes() {
        return allowedMimeTypes;
    }

    public static String[] getAllowedImageMimeTypes() {
        return allowedImageMimeTypes;
    }

    /**
     * Result holder pairing the MIME string reported to callers with the coarser DocumentType;
     * x-ms-bmp and bmp share one type but keep distinct MIME strings.
     */
    protected class Detected {

        private DocumentType type;
        private String mime;

        protected Detected(String mime, DocumentType type) {
            this.type = type;
            this.mime = mime;
        }
        public DocumentType getType() {
            return type;
        }
        public String getMime(){
            return mime;
        }
    }
}
