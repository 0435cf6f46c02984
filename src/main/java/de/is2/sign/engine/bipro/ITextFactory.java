/*
 * Creates an InsignPdfStamper for a PDF stream, preferring append mode and falling back to a full
 * rewrite when the pdf.noappendmode property is set, the document contains JavaScript or the
 * append-mode open throws. The input is read once into a byte array so it can be parsed again for
 * the fallback and handed to PDFProblemReporter. Both failed attempts are reported, but only a
 * failure in non-append mode reaches the caller.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfStamper;

import de.is2.sign.engine.JavaScriptRemover;
import de.is2.sign.utils.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ITextFactory
{
  @Value(value = "${pdf.noappendmode}")
  private boolean noappendmode;

  @Autowired
  @Qualifier("PDFProblemReporter")
  private PDFProblemReporter pDFProblemReporter;

  @Autowired
  @Qualifier(value = "javaScriptRemover")
  private JavaScriptRemover javaScriptRemover;

  @Autowired
  @Qualifier(value = "pdfUtils")
  private PdfUtils pdfUtils;

  /**
   * step, filename and transaktionsnummer only feed the problem reports. version is cast to a char
   * and used as the PDF version of the output. The input stream is read to its end but not closed
   * here.
   */
  public InsignPdfStamper createStamper(final int step, final int version, final OutputStream dest,
      final InputStream in, final String filename, final String transaktionsnummer, final String ownerPasswordForReading,
      boolean tryappendMode) throws IOException, DocumentException
  {
    final byte[] inStream = IOUtils.toByteArray(in);
    InsignPdfStamper stamper = null;
    boolean appendmode = tryappendMode;
    // The global setting overrides the caller's wish for append mode.
    if (noappendmode)
    {
      appendmode = false;
    }
    if (appendmode)
    {
      try
      {
        final InsignPdfReader reader = new InsignPdfReader(inStream,
            ownerPasswordForReading == null ? null : ownerPasswordForReading.getBytes("UTF-8"));
        // Documents containing scripts switch to the non-append path below instead of failing.
        if (javaScriptRemover.hasJavaScripts(reader))
        {
          // documents containing scripts are opened in non-append mode
          appendmode = false;
        }
        else
        {
          stamper = new InsignPdfStamper(reader, dest, (char) version, true);
        }
      }
      catch (final Exception oExp)
      {
        pDFProblemReporter.reportPDFProblem(new ByteArrayInputStream(inStream), oExp, filename, transaktionsnummer, "File cannot be opened in append mode. Opening in non-append mode. (step" + step
            + ")");
        // try non append mode
        appendmode = false;
      }
    }
    if (!appendmode)
    {
      try
      {
        final InsignPdfReader reader = new InsignPdfReader(inStream,
            ownerPasswordForReading == null ? null : ownerPasswordForReading.getBytes("UTF-8"));
        stamper = new InsignPdfStamper(reader, dest, (char) version, false);
      }
      catch (final IOException oExp2)
      {
        // Each report gets its own stream over the buffer, which the stamper attempt has not
        // consumed.
        pDFProblemReporter.reportPDFProblem(new ByteArrayInputStream(inStream), oExp2, filename, transaktionsnummer, "File cannot be opened. (step" + step + ")");
        throw oExp2;
      }
      catch (final DocumentException oExp2)
      {
        pDFProblemReporter.reportPDFProblem(new ByteArrayInputStream(inStream), oExp2, filename, transaktionsnummer, "File cannot be opened. (step" + step + ")");
        throw oExp2;
      }
    }

    if (stamper != null)
    {
      // The substitution font is used for form field appearances whose own font cannot render the
      // text.
      stamper.getAcroFields().addSubstitutionFont(getPdfUtils().makeSubstutionFont(Color.BLACK));
    }

    return stamper;
  }

  public void setPDFProblemReporter(final PDFProblemReporter pDFProblemReporter)
  {
    this.pDFProblemReporter = pDFProblemReporter;
  }

  public PDFProblemReporter getPDFProblemReporter()
  {
    return pDFProblemReporter;
  }

  public void setJavaScriptRemover(final JavaScriptRemover javaScriptRemover)
  {
    this.javaScriptRemover = javaScriptRemover;
  }

  public JavaScriptRemover getJavaScriptRemover()
  {
    return javaScriptRemover;
  }

  public void setPdfUtils(final PdfUtils pdfUtils)
  {
    this.pdfUtils = pdfUtils;
  }

  public PdfUtils getPdfUtils()
  {
    return pdfUtils;
  }
}
