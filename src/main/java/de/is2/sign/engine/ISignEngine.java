/*
 * Declares what a signing engine offers: a name, rendering a processed document into an output
 * stream, adding a signature, stamping annotations through a given PdfStamper and writing
 * watermarks to a stream. Each method reports failure through the exception types it declares.
 */
package de.is2.sign.engine;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

/**
 * Interface für die Signiersoftware.
 *
 */
public interface ISignEngine {

  /**
   * Gibt unseren Name für die Signatursoftware zurück
   * @return
   */
  String getName();

  /**
   * Writes the result into out instead of returning it. The password, flags and expandedAnnots set
   * steer the rendering, and any failure surfaces as SignEngineException.
   */
  void getProcessedDocument(WaterMarkConfig watermarkConfig, ISignEngineConfig signEngineConfig, Document document, String password,
                            OutputStream out, boolean showTermsOfService, boolean createsigpaper, boolean forcenoviewfields, Set<String> expandedAnnots,
                            boolean hasxfdf, String signReason) throws SignEngineException;

  /**
   * Unlike getProcessedDocument, this takes no output stream and returns nothing. The signature
   * data, its reason and a Base64-encoded image are all passed in as arguments.
   */
  void addSignature(WaterMarkConfig watermarkConfig, ISignEngineConfig signEngineConfig, Document document, SignatureData signatureData, String password, boolean treatAsSignPaper, boolean showTermsOfService, String signReason,
                    String base64EncodedImage)
          throws SignEngineException;


  public abstract void stampAnnotations(Document documentObject, PdfStamper stp, boolean removeAnnotLinks,
		boolean nocopy) throws DocumentException, IOException,
		SignEngineConfigException;

	public abstract void stampWatermarks(WaterMarkConfig waterMarkConfig, String ownerPassword, Document doc, ISignEngineConfig isec, OutputStream out)
      throws IOException, DocumentStoreException, DocumentException;

}
