/*
 * Reads a PDF from a Document's storage and turns each unsigned signature field into a
 * SignatureConfig. It takes settings from custom bPRO_ keys in the field dictionary, the form's
 * SigFlags, the field position and the TU text, which configureRolesForSigField may split into
 * role and display name with a configured regex. It also tells whether a document has signed
 * signature fields, and it probes how far the document may be changed: canReadOrWrite checks the
 * certification level and then tries a throw-away stamp, first in append mode and then in
 * non-append mode. Each public reading method opens its own reader from a new input stream from
 * the document storage. The typed getters fall back to a default when a key is missing or holds
 * the wrong PDF type.
 */
package de.is2.sign.engine.bipro;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.DocumentException;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfStamper;
import com.lowagie.text.pdf.PdfBoolean;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import de.is2.sign.engine.PagePositionConverter;
import de.is2.sign.engine.parser.MetadataParser;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.utils.FormFieldUtils;
import de.is2.sign.utils.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class DocumentReaderBIPRO262
{
  /**
   * Turns a field's raw positions into the config's position; page numbers come back one-based.
   */
  @Autowired
  @Qualifier(value = "pagePositionConverter")
  private PagePositionConverter pagePositionConverter;

  @Autowired
  @Qualifier(value = "pdfUtils")
  private PdfUtils pdfUtils;

  @Autowired
  @Qualifier(value = "formFieldUtils")
  private FormFieldUtils fieldUtils;

  @Autowired
  @Qualifier(value = "metadataParser")
  private MetadataParser metadataParser;

  /**
   * Must match the whole TU text and define at least two groups, because group(2) is read whenever
   * it matches.
   */
  @Value(value = "${unterschriften.rollenbasiert.regex}")
  private String roleBasedRegex;

  /**
   * A null or empty owner password is passed on as null, so the reader is opened without a
   * password.
   */
  public List<SignatureConfig> findBiPRO262SignatureConfigs(final Document doc, final boolean showHiddenSignatures,
      final boolean roleBasedActive) throws IOException, DocumentStoreException, SignatureReadException
  {
    return findBiPRO262SignatureConfigs(doc, StringUtils.isNotEmpty(doc.getOwnerPasswordForReading()) ? doc
        .getOwnerPasswordForReading().getBytes("UTF-8") : null, showHiddenSignatures, roleBasedActive);
  }

  public boolean hasSignedSignatureFields(final Document doc) throws IOException, DocumentStoreException
  {
    return hasSignedSignatureFields(doc, doc.getDocumentStorage().createInputStream());
  }

  /**
   * True when the form lists at least one signature name; the stream is read by a reader created
   * here and is not closed here.
   */
  public boolean hasSignedSignatureFields(final Document doc, final InputStream stream) throws IOException,
      DocumentStoreException
  {
    final InsignPdfReader reader = new InsignPdfReader(stream, StringUtils.isNotEmpty(doc.getOwnerPasswordForReading()) ? doc
        .getOwnerPasswordForReading().getBytes("UTF-8") : null);
    final InsignAcroFields acroFields = (InsignAcroFields) reader.getAcroFields();
    return acroFields.getSignatureNames().size() > 0;
  }

  public List<SignatureConfig> findBiPRO262SignatureConfigs(final Document doc, final byte[] ownerPassword,
      final boolean showHiddenSignatures, final boolean roleBasedActive) throws IOException, SignatureReadException,
      DocumentStoreException
  {
    final ArrayList<SignatureConfig> ret = new ArrayList<SignatureConfig>();
    final InsignPdfReader reader = new InsignPdfReader(doc.getDocumentStorage().createInputStream(), ownerPassword);
    final InsignAcroFields acroFields = (InsignAcroFields) reader.getAcroFields();
    // Only blank (unsigned) signature fields become configs; fields that already carry a signature
    // are skipped.
    final ArrayList fields = acroFields.getBlankSignatureNames();
    for (final Object fieldname : fields)
    {
      final AcroFields.Item item = acroFields.getFieldItem(fieldname.toString());
      // A name backed by more than one item aborts the whole read, so the caller never gets a
      // partial list and index 0 below is unambiguous.
      if (item.size() > 1)
        throw new SignatureReadException("Duplicate signaturefield with fieldname " + fieldname.toString(),
            "upload.error.sigconfigfailed.duplicatesign");

      // The merged dictionary of the single item holds both the bPRO_ keys and the TU entry read
      // below.
      final PdfDictionary signdict = item.getValue(0);
      final float[] pos = acroFields.getFieldPositions(fieldname.toString());
      final SignatureConfig retelem = new SignatureConfig();
      retelem.setSource("pdf");
      retelem.setVersion(getStringSafe(signdict, "bPRO_sigVersion", null));
      retelem.setShowdate(getBoolSafe(signdict, "bPRO_showSigSubDate", false));
      retelem.setShowlocation(getBoolSafe(signdict, "bPRO_showSigSubLocation", false));
      retelem.setShowtext(getBoolSafe(signdict, "bPRO_showSigSubText", false));
      retelem.setMisc(getStringSafe(signdict, "bPRO_sigMisc", null));
      // SigFlags is a bit set on the form dictionary; a missing form or flag yields 0. For
      // example, SigFlags 3 sets both signatureexists (bit 1) and appendonly (bit 2), while 2 sets
      // only appendonly.
      retelem.setSignatureexists(
          (getNumberSafe(reader.getAcroForm(), PdfName.SIGFLAGS, 0) & PdfWriter.SIGNATURE_EXISTS) > 0);
      retelem.setAppendonly(
          (getNumberSafe(reader.getAcroForm(), PdfName.SIGFLAGS, 0) & PdfWriter.SIGNATURE_APPEND_ONLY) > 0);
      retelem.setTechid(fieldname.toString());
      retelem.setId(retelem.getTechid());
      retelem.setPosition(getPagePositionConverter().convertPosition(reader, fieldname.toString(), pos, true));
      // convertPosition yields one-based page numbers; the configuration uses zero-based ones
      retelem.getPosition().setPage(retelem.getPosition().getPage() - 1);

      // The field's TU text is the role source; no display name is passed, so the regex match or
      // the role itself decides it.
      final String role = getStringSafe(signdict, PdfName.TU, null);
      configureRolesForSigField(roleBasedActive, retelem, role, null);

      getMetadataParser().parseMetadata(item, signdict, retelem, 0, reader, fieldname.toString(), acroFields);
      // Visibility is only changed when the caller asks for hidden signatures, and only after the
      // metadata parser has filled in the config.
      if (showHiddenSignatures && fieldUtils.isHidden(retelem))
        fieldUtils.setVisible(retelem);

      // bPRO_iS2_Order replaces posindex only when it is present as a number; otherwise the value
      // already in the config is written back unchanged.
      retelem.setPosindex(getNumberSafe(signdict, "bPRO_iS2_Order", retelem.getPosindex()));
      ret.add(retelem);
    }
    Log.jlog.debug("bipro fields:" + new ObjectMapper().writeValueAsString(ret));
    return ret;
  }

  /**
   * Sets role, display name and quick info on the config. With role-based mode off, or no TU text,
   * the role is stored as given and the display name falls back to it. For example, if group 1
   * matches "Customer " and group 2 matches " client", the role becomes "client" and the display
   * name "Customer". The pattern is compiled anew on every call.
   */
  public void configureRolesForSigField(final boolean roleBasedActive, final SignatureConfig signcfgmodel,
      String role, String displayname)
  {
    if (roleBasedActive && null != role)
    {
      // The configured pattern splits the embedded role text:
      // group 1 is the display name, group 2 the technical role.
      // Without a match the whole text is used as role and display name.
      final Pattern rolePattern = Pattern.compile(roleBasedRegex);
      final Matcher matcher = rolePattern.matcher(role);
      String identifiedDisplayname = role;
      // matches() needs the whole text to match, so text with extra surrounding characters keeps
      // the untouched role.
      if (matcher.matches())
      {
        identifiedDisplayname = matcher.group(1);
        final String identifiedTechRole = matcher.group(2);
        if (StringUtils.isNotBlank(identifiedTechRole))
          role = StringUtils.trim(identifiedTechRole);

        // a display name passed in takes precedence over the one found in the pattern
        if (StringUtils.isBlank(displayname) && StringUtils.isNotBlank(identifiedDisplayname))
          displayname = StringUtils.trim(identifiedDisplayname);

      }
      // Covers both a non-match and an empty group 1, where the display name becomes the role,
      // which may already be the trimmed technical role.
      if (StringUtils.isBlank(displayname))
        displayname = role;
      signcfgmodel.setRole(role);
      signcfgmodel.setDisplayname(displayname);
      signcfgmodel.setQuickinfo(displayname);
    }
    else
    {
      // Only logs; a null role is still stored as null.
      if (roleBasedActive && StringUtils.isBlank(role))
        Log.jlog.debug("no pdf embedded role found for role based signature.");

      if (StringUtils.isBlank(displayname))
        displayname = role;
      signcfgmodel.setRole(role);
      signcfgmodel.setDisplayname(displayname);
      signcfgmodel.setQuickinfo(displayname);
    }
  }

  /**
   * Accepts a PdfName or any object whose toString is the key name. The dictionary must not be
   * null, unlike in getNumberSafe.
   */
  public boolean getBoolSafe(final PdfDictionary dict, final Object name, final boolean defaultvalue)
  {
    final PdfObject pdfval = dict
        .get(name instanceof PdfName ? (PdfName) name : new PdfName(name.toString()));
    if (pdfval != null && !(pdfval instanceof PdfBoolean))
    {
      Log.jlog.warn("Invalid typed value in pdf attribute " + (name) + ".");
      return defaultvalue;
    }
    final PdfBoolean val = (PdfBoolean) pdfval;
    return (val != null ? val.booleanValue() : defaultvalue);
  }

  public String getStringSafe(final PdfDictionary dict, final Object name, final String defaultvalue)
  {
    final PdfObject pdfval = dict
        .get(name instanceof PdfName ? (PdfName) name : new PdfName(name.toString()));
    if (pdfval != null && !(pdfval instanceof PdfString))
    {
      Log.jlog.warn("Invalid typed value in pdf attribute " + (name) + ".");
      return defaultvalue;
    }
    final PdfString val = (PdfString) pdfval;
    return (val != null ? val.toString() : defaultvalue);
  }

  /**
   * A null dictionary yields the default, as the SigFlags lookups depend on. Non-integer numbers
   * are truncated by intValue, so 2.9 becomes 2.
   */
  public int getNumberSafe(final PdfDictionary dict, final Object name, final int defaultvalue)
  {
    PdfObject pdfval = null;
    if (dict != null)
      pdfval = dict.get(name instanceof PdfName ? (PdfName) name : new PdfName(name.toString()));
    if (pdfval != null && !(pdfval instanceof PdfNumber))
    {
      Log.jlog.warn("Invalid typed value in pdf attribute " + (name) + ".");
      return defaultvalue;
    }
    final PdfNumber val = (PdfNumber) pdfval;
    return (val != null ? val.intValue() : defaultvalue);
  }

  /**
   * Returns NONE when the document cannot be opened and READ for certification level 1 without
   * trying to stamp. Otherwise it returns WRITE if an append-mode stamp works, WRITE_NONAPPENDMODE
   * if only a full rewrite works, and READ if neither works. Unlike the other methods, an empty
   * password is passed here as an empty byte array rather than null.
   */
  public ReadWriteAbility canReadOrWrite(final Document doc)
  {
    PdfReader reader;
    try
    {
      reader = new InsignPdfReader(doc.getDocumentStorage().createInputStream(),
          null == doc.getOwnerPasswordForReading() ? null : doc.getOwnerPasswordForReading().getBytes("UTF-8"));
      // Level 1 means a certified document that forbids changes; any other level goes on to the
      // stamping tests.
      switch (reader.getCertificationLevel())
      {
        case 1: // certified, no changes allowed
          return ReadWriteAbility.READ; // no writabilty at all
      }
    }
    catch (BadPasswordException oExp)
    {
      Log.jlog.debug("Document " + doc.getDisplayname()
          + " is set to unreadable because reading produced an BadPasswordException.");
      return ReadWriteAbility.NONE;
    }
    catch (IOException e)
    {
      Log.jlog.debug("Document " + doc.getDisplayname()
          + " is set to unreadable because reading produced an IOException.");
      return ReadWriteAbility.NONE;

    }
    catch (DocumentStoreException e)
    {
      Log.jlog.debug("Document " + doc.getDisplayname()
          + " is set to unreadable because reading produced an DocumentStoreException.");
      return ReadWriteAbility.NONE;
    }
    if (testStamping(doc, true))
    {
      return ReadWriteAbility.WRITE;
    }
    if (testStamping(doc, false))
    {
      return ReadWriteAbility.WRITE_NONAPPENDMODE;
    }
    return ReadWriteAbility.READ;
  }

  /**
   * Draws the text "test" on page 1 into an in-memory buffer only, so the stored document is
   * untouched. Page 1 must exist. Any of the four caught exceptions gives false; other exceptions
   * propagate to the caller.
   */
  protected boolean testStamping(final Document doc, final boolean appendMode)
  {
    try
    {
      final PdfReader reader = new InsignPdfReader(doc.getDocumentStorage().createInputStream(),
          null == doc.getOwnerPasswordForReading() ? null : doc.getOwnerPasswordForReading().getBytes("UTF-8"));
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The version character '\0' keeps the document's own PDF version.
      final PdfStamper stamper = new InsignPdfStamper(reader, out, '\0', appendMode);
      final PdfContentByte pdfPageContents = stamper.getOverContent(1);
      pdfPageContents.setRGBColorFill(0, 0, 100);
      final BaseFont baseFont = pdfUtils.getBaseFont(reader, Color.black);
      pdfPageContents.beginText();
      pdfPageContents.setFontAndSize(baseFont, 19.2f);
      pdfPageContents.showTextAligned(PdfContentByte.ALIGN_LEFT, "test", 100, 100, 0);
      pdfPageContents.endText();
      stamper.close();
      // re-read the stamped output to make sure it can still be opened
      new InsignPdfReader(out.toByteArray(), null == doc.getOwnerPasswordForReading() ? null
          : doc.getOwnerPasswordForReading().getBytes("UTF-8"));
      return true;
    }
    catch (final BadPasswordException oExp)
    {
      // ignore
      Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode="
          + appendMode + " ==> BadPasswordException");
    }
    catch (final IOException e)
    {
      // ignore
      Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode="
          + appendMode + " ==> IOException");
    }
    catch (final DocumentException e)
    {
      // ignore
      Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode="
          + appendMode + " ==> DocumentException:", e);
    }
    catch (DocumentStoreException e)
    {
      // ignore
      Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode="
          + appendMode + " ==> DocumentStoreException:", e);
    }
    return false;
  }

  /**
   * findBiPRO262SignatureConfigs reaches the converter and the metadata parser through these
   * getters, so a replaced instance set here is the one used.
   */
  public void setPagePositionConverter(final PagePositionConverter pagePositionConverter)
  {
    this.pagePositionConverter = pagePositionConverter;
  }

  public PagePositionConverter getPagePositionConverter()
  {
    return pagePositionConverter;
  }

  public void setPdfUtils(final PdfUtils pdfUtils)
  {
    this.pdfUtils = pdfUtils;
  }

  public PdfUtils getPdfUtils()
  {
    return pdfUtils;
  }

  public void setFieldUtils(final FormFieldUtils fieldUtils)
  {
    this.fieldUtils = fieldUtils;
  }

  public FormFieldUtils getFieldUtils()
  {
    return fieldUtils;
  }

  public void setMetadataParser(final MetadataParser metadataParser)
  {
    this.metadataParser = metadataParser;
  }

  public MetadataParser getMetadataParser()
  {
    return metadataParser;
  }
}
