package de.is2.sign.engine;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfStamper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Klasse die Formularfelder/interaktive Felder aus einem Dokument entfernt.
 * 
 */
@Component
@Scope("singleton")
public class FormStripper {

    @Resource
    private ISignEngine signEngine;

    /**
     * Entfernt Formularfelder
     * @param param
     * @param ownerpwdforreading
     * @return
     * @throws DocumentException
     * @throws IOException
     * @throws de.is2.sign.service.model.exceptions.DocumentStoreException
     */
    @Cacheable(value = "strippedforms", key="#p0.document.documentStorage.checksum + #p0.stripformfields")
    public byte [] removeFormFields (RenderParam param, String ownerpwdforreading) throws DocumentException, IOException, DocumentStoreException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (param.isStripformfields()) {

            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            // The document is locked only while its storage is copied into memory, so parsing then
            // works on a private copy.
            synchronized (param.getDocument()) {
                IOUtils.copy(param.getDocument().getDocumentStorage().createInputStream(), buf);
            }

            InsignPdfReader reader = new InsignPdfReader(new ByteArrayInputStream(buf.toByteArray()), StringUtils.isNotEmpty(ownerpwdforreading) ? ownerpwdforreading.getBytes("UTF-8") : null);

            //check if we have forms at all ... if no forms found do not strip anything
            if(reader.getAcroFields() == null || reader.getAcroFields().getFields().size() <= 0) {
                // No forms to remove, so return the reader bytes immediately
                IOUtils.write(buf.toByteArray(), out);
                out.close();
                return out.toByteArray();
            }

            PdfStamper stamper = new InsignPdfStamper (reader, out);

            InsignAcroFields fields = (InsignAcroFields)stamper.getAcroFields();
            HashMap fieldMap = fields.getFields ();
            // The names are copied first because removeField changes the map being iterated.
            Iterator<String> fieldnames = new HashSet<String> (fieldMap.keySet()).iterator();

            // Liste der sich in diesem Pdf befindlichen Signaturfelder
            HashSet<String> signatureName = new HashSet<String> (reader.getAcroFields().getSignatureNames());

            while (fieldnames.hasNext()) {
                String fieldname = fieldnames.next();

                // Signaturfelder duerfen in keinem Fall entfernt werden!
                if (! signatureName.contains(fieldname)) {
                    fields.removeField (fieldname);
                } else {
                    Log.jlog.debug("Not removing signature field " + fieldname);
                }
            }
            // Closing the stamper writes the PDF into out, so toByteArray must come after this
            // call.
            stamper.close ();
            out.close ();

            return out.toByteArray ();
        }

        // Without stripping, the stored bytes pass through unchanged and without the document
        // lock.
        IOUtils.copy(param.getDocument().getDocumentStorage().createInputStream(), out);
        out.close ();

        return out.toByteArray ();
    }

    /**
     * Setzt alle Formularfelder auf leer und gibt true zurück, wenn Formularfelder vorhanden waren
     * @param data
     * @param out
     * @return
     * @throws DocumentException
     * @throws IOException
     */
    public boolean emptyFormFields(InputStream data, OutputStream out) throws DocumentException, IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        IOUtils.copy(data, buf);

        PdfReader reader = new PdfReader(new ByteArrayInputStream(buf.toByteArray()));

        //check if we have forms at all ... if no forms found do not change anything
        if(reader.getAcroFields() == null || reader.getAcroFields().getFields().size() <= 0) {
            // No forms to empty, so return the reader bytes immediately
            IOUtils.write(buf.toByteArray(), out);
            // Closes the caller's stream on this path as well, so out cannot be written to after
            // the call.
            out.close();
            return false;
        }
            
        PdfStamper stamper = new PdfStamper(reader, out);
        AcroFields fields = stamper.getAcroFields();
        HashMap fieldMap = fields.getFields ();
        // The names are copied before setField changes the fields.
        Iterator<String> fieldnames = new HashSet<String> (fieldMap.keySet()).iterator();

        while (fieldnames.hasNext()) {
            String fieldname = fieldnames.next();
            fields.setField(fieldname, "");
        }

        // The stamper has to be closed to flush the changed PDF into out before it is closed.
        stamper.close();
        out.close();
        return true;
    }

    public ISignEngine getSignEngine() {
        return signEngine;
    }

    public void setSignEngine(ISignEngine signEngine) {
        this.signEngine = signEngine;
    }

}
