/*
 * Reads a PDF form field's flags, length limits, position, format script and appearance into an
 * IFieldConfiguration, and writes an AnnotationData's settings back onto an iText TextField.
 * parseMetadata is the read path: it takes the required flag from the field flags and lets a name
 * suffix override it, derives max and exact length, and asks the page position converter for the
 * position. It then decodes the appearance into a throwaway BaseField and turns its numeric codes
 * into names. The parse methods taking a BaseField emit those names, and the ones taking a String
 * map them back to codes for writeFieldMetadata.
 */
package de.is2.sign.engine.parser;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseField;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TextField;

import de.is2.sign.engine.ColorConverter;
import de.is2.sign.engine.PagePositionConverter;
import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationData;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class MetadataParser {

    @Autowired
    private @Qualifier("pagePositionConverter") PagePositionConverter pagePositionConverter;

    @Autowired
    private @Qualifier("colorConverter") ColorConverter colorConverter;

    public void parseMetadata(AcroFields.Item fieldItem, PdfDictionary merged, IFieldConfiguration retelem, int index,
            PdfReader reader, String fieldname, InsignAcroFields acroFields) {

        // The field flags come from the first merged widget dictionary; bit value 2 is the PDF
        // Required flag, and a missing Ff entry counts as not required.
        PdfNumber flags = (PdfNumber) fieldItem.getMerged(0).get(PdfName.FF);
        retelem.setRequired((flags == null) ? false : (flags.intValue() & 2) != 0);

        // A field name suffix overrides the required flag of the PDF field
        if (fieldname.toLowerCase().matches("^.+_optional$")) {
            // The match is on the lower-cased name and needs at least one character before the
            // suffix: "Email_OPTIONAL" turns required off, while a name that is only "_optional"
            // keeps the PDF flag.
            retelem.setRequired(false);
        } else if (fieldname.toLowerCase().matches("^.+_required$")) {
            retelem.setRequired(true);
        }

        PdfNumber maxlen = (PdfNumber) merged.get(PdfName.MAXLEN);

        // comb field: comb set, multiline, password and file select not set
        boolean exactLength = flags != null && (flags.intValue() & 0x1103000) == 16777216;

        retelem.setMaxlen((maxlen != null ? maxlen.intValue() : null));
        // Exact length is reported only for a comb field that also has MaxLen; e.g. flags
        // 0x1000000 with MaxLen 5 give 5, while flags 0x1001000 (comb plus multiline) or no MaxLen
        // give null.
        retelem.setExactlen((exactLength && maxlen != null) ? maxlen.intValue() : null);
        // Tab order and position are looked up for the widget at index, so a field with several
        // widgets yields the values of that one widget.
        retelem.setPosindex(fieldItem.getTabOrder(index));
        retelem.setPosition(getPagePositionConverter().convertPosition(reader, fieldname,
                acroFields.getFieldPosition(fieldItem, index), false));
        retelem.setScript(getFieldScript(merged));

        // BaseField is abstract, so an empty anonymous subclass with no writer, box or name serves
        // only as a holder that decodeGenericDictionary fills with the field's appearance values.
        BaseField tx = new BaseField(null, null, null) {
        };
        // A failure while decoding or converting the appearance is logged and swallowed; the
        // required, length, position and script values set above stay, and properties after the
        // failing step remain unset.
        try {
            acroFields.decodeGenericDictionary(merged, tx);
            retelem.setBackgroundcolor(colorConverter.awt2html(tx.getBackgroundColor()));
            retelem.setBordercolor(colorConverter.awt2html(tx.getBorderColor()));
            retelem.setBordersize(Double.toString(tx.getBorderWidth()));
            if (tx.getFont() != null) {
                retelem.setFont(tx.getFont().getPostscriptFontName());
            }

            // Font size is rounded to the nearest whole number, e.g. 9.5 becomes 10.
            retelem.setSize(Math.round(tx.getFontSize()));
            retelem.setTextcolor(colorConverter.awt2html(tx.getTextColor()));

            parseBorderStyle(retelem, tx);
            parseAlignment(retelem, tx);
            parseVisibility(retelem, tx);

        } catch (Exception e) {
            Log.jlog.warn("Error parsing Field: " + fieldname, e);
        }

    }

    /**
     * Builds a readable label: the text "null" for a missing object, decoded Unicode for strings,
     * fixed words for arrays and streams, and the object's own text otherwise.
     */
    public String getCaption(PdfObject object) {
        if (object == null) {
            return "null";
        }
        switch (object.type()) {
        case PdfObject.STRING: {
            return ((PdfString) object).toUnicodeString();
        }
        case PdfObject.ARRAY: {
            return "Array";
        }
        case PdfObject.STREAM: {
            return "Stream";
        }
        case PdfObject.INDIRECT: {
            // An indirect reference is resolved and described as the reference text, then " -> ",
            // then the caption of the object it points to.
            PdfObject reffedObject = PdfReader.getPdfObject(object);
            String reffedCaption = getCaption(reffedObject);
            return object.toString() + " -> " + reffedCaption;
        }
        default: {
            return object.toString();
        }

        }

    }

    /**
     * Codes outside 0 to 3 are kept as their digits, e.g. 7 becomes "7", so
     * parseVisibility(String) still reads back 7.
     */
    public void parseVisibility(IFieldConfiguration retelem, BaseField tx) {
        switch (tx.getVisibility()) {
        case 0:
            retelem.setVisibility("VISIBLE");
            break;
        case 1:
            retelem.setVisibility("HIDDEN");
            break;
        case 2:
            retelem.setVisibility("VISIBLE_BUT_DOES_NOT_PRINT");
            break;
        case 3:
            retelem.setVisibility("HIDDEN_BUT_PRINTABLE");
            break;
        default:
            retelem.setVisibility(String.valueOf(tx.getVisibility()));
            break;
        }
    }

    public void parseAlignment(IFieldConfiguration retelem, BaseField tx) {
        switch (tx.getAlignment()) {
        case 0:
            retelem.setTextalign("LEFT");
            break;
        case 1:
            retelem.setTextalign("CENTER");
            break;
        case 2:
            retelem.setTextalign("RIGHT");
            break;
        default:
            retelem.setTextalign(String.valueOf(tx.getAlignment()));
            break;
        }
    }

    public void parseBorderStyle(IFieldConfiguration retelem, BaseField tx) {
        switch (tx.getBorderStyle()) {
        case 0:
            retelem.setBorderstyle("SOLID");
            break;
        case 1:
            retelem.setBorderstyle("DASHED");
            break;
        case 2:
            retelem.setBorderstyle("BEVELED");
            break;
        case 3:
            retelem.setBorderstyle("INSET");
            break;
        case 4:
            retelem.setBorderstyle("UNDERLINE");
            break;
        default:
            retelem.setBorderstyle(String.valueOf(tx.getBorderStyle()));
            break;
        }
    }

    /**
     * Surrounding spaces are removed and case is ignored, so " hidden " gives 1; blank text gives
     * null, and other text must be a whole number or Integer.valueOf throws NumberFormatException.
     * The argument must not be null because trim runs first.
     */
    public Integer parseVisibility(String visibility) {
        visibility = visibility.trim();
        if (StringUtils.isBlank(visibility)) {
            return null;
        } else if ("VISIBLE".equalsIgnoreCase(visibility)) {
            return 0;
        } else if ("HIDDEN".equalsIgnoreCase(visibility)) {
            return 1;
        } else if ("VISIBLE_BUT_DOES_NOT_PRINT".equalsIgnoreCase(visibility)) {
            return 2;
        } else if ("HIDDEN_BUT_PRINTABLE".equalsIgnoreCase(visibility)) {
            return 3;
        } else {
            return Integer.valueOf(visibility);
        }
    }

    /**
     * Same rules as parseVisibility(String), e.g. "right" gives 2 and "5" gives 5.
     */
    public Integer parseAlignment(String alignment) {
        alignment = alignment.trim();
        if (StringUtils.isBlank(alignment)) {
            return null;
        } else if ("CENTER".equalsIgnoreCase(alignment)) {
            return 1;
        } else if ("LEFT".equalsIgnoreCase(alignment)) {
            return 0;
        } else if ("RIGHT".equalsIgnoreCase(alignment)) {
            return 2;
        } else {
            return Integer.valueOf(alignment);
        }
    }

    public Integer parseBorderStyle(String style) {
        style = style.trim();
        if (StringUtils.isBlank(style)) {
            return null;
        } else if ("DASHED".equalsIgnoreCase(style)) {
            return 1;
        } else if ("BEVELED".equalsIgnoreCase(style)) {
            return 2;
        } else if ("INSET".equalsIgnoreCase(style)) {
            return 3;
        } else if ("SOLID".equalsIgnoreCase(style)) {
            return 0;
        } else if ("UNDERLINE".equalsIgnoreCase(style)) {
            return 4;
        } else {
            return Integer.valueOf(style);
        }
    }

    /**
     * Reads the JavaScript of the format action, found under the F entry of the field's
     * additional-actions dictionary.
     */
    public String getFieldScript(PdfDictionary merged) {
        // An AA entry resolving to a number counts as no actions, which also keeps the dictionary
        // cast below from failing on it.
        if (PdfReader.getPdfObject(merged.get(PdfName.AA)) instanceof PdfNumber) {
            return null;
        }
        PdfDictionary aa = (PdfDictionary) PdfReader.getPdfObject(merged.get(PdfName.AA));
        if (null != aa) {
            PdfDictionary f = (PdfDictionary) PdfReader.getPdfObject(aa.get(PdfName.F));
            if (null != f) {

                PdfObject pdfObject = PdfReader.getPdfObject(f.get(PdfName.JS));
                if (pdfObject instanceof PdfString) {
                    PdfString js = (PdfString) pdfObject;
                    String script = js.toString().trim();

                    // Only scripts beginning with these format function names are returned; any
                    // other script text yields null.
                    if (script.startsWith("AFNumber_Format") || script.startsWith("AFDate_Format")
                            || script.startsWith("AFTime_Format") || script.startsWith("AFSpecial_Format")
                            || script.startsWith("AFPercent_Format")) {
                        // The event argument is inserted after the first opening parenthesis, e.g.
                        // AFNumber_Format(2, 0, 0, 0, "", true) becomes AFNumber_Format(event, 2,
                        // 0, 0, 0, "", true).
                        String scriptMod = script.replaceFirst("\\(", "(event, ");
                        return scriptMod;
                    }

                } else if (pdfObject instanceof PRStream) {
                    PRStream stream = (PRStream) pdfObject;
                }

            }
        }
        return null;
    }

    /**
     * Text and name are always copied, while each appearance value is applied only when present,
     * so blank values leave the TextField's defaults.
     */
    public void writeFieldMetadata(TextField field, AnnotationData txt) {
        field.setText(txt.getText());
        field.setFieldName(txt.getId());
        if (StringUtils.isNotBlank(txt.getBackgroundcolor())) {
            field.setBackgroundColor(getColorConverter().html2awt(txt.getBackgroundcolor()));
        }
        if (StringUtils.isNotBlank(txt.getBordercolor())) {
            field.setBorderColor(getColorConverter().html2awt(txt.getBordercolor()));
        }
        if (StringUtils.isNotBlank(txt.getBordersize())) {
            // Border size must be numeric text such as "1.5"; anything else makes Float.valueOf
            // throw NumberFormatException.
            field.setBorderWidth(Float.valueOf(txt.getBordersize()));
        }
        if (StringUtils.isNotBlank(txt.getBorderstyle())) {
            field.setBorderColor(getColorConverter().html2awt(txt.getBordercolor()));
        }
        if (StringUtils.isNotBlank(txt.getBordercolor())) {
            field.setBorderColor(getColorConverter().html2awt(txt.getBordercolor()));
        }
        if (StringUtils.isNotBlank(txt.getVisibility())) {
            // The isNotBlank checks guard the String parsers, which need non-null input.
            field.setVisibility(parseVisibility(txt.getVisibility()));
        }
        if (StringUtils.isNotBlank(txt.getBorderstyle())) {
            field.setBorderStyle(parseBorderStyle(txt.getBorderstyle()));
        }
        if (StringUtils.isNotBlank(txt.getTextalign())) {
            field.setAlignment(parseAlignment(txt.getTextalign()));
        }
        // Only a positive size is applied; null or 0 keeps the existing font size.
        if (txt.getSize() != null && txt.getSize() > 0) {
            field.setFontSize(txt.getSize());
        }

        // Each option is OR-ed into the current options, so flags set earlier or already present
        // are kept.
        if (BooleanUtils.isTrue(txt.getMultiline())) {
            field.setOptions(field.getOptions() | TextField.MULTILINE);
        }

        if (BooleanUtils.isTrue(txt.getReadonly())) {
            // Value 1 is the read-only field flag, and 2 below is the required flag that
            // parseMetadata reads.
            field.setOptions(field.getOptions() | 1);
        }

        if (BooleanUtils.isTrue(txt.getRequired())) {
            field.setOptions(field.getOptions() | 2);
        }

    }

    public void setPagePositionConverter(PagePositionConverter pagePositionConverter) {
        this.pagePositionConverter = pagePositionConverter;
    }

    public PagePositionConverter getPagePositionConverter() {
        return pagePositionConverter;
    }

    public void setColorConverter(ColorConverter colorConverter) {
        this.colorConverter = colorConverter;
    }

    public ColorConverter getColorConverter() {
        return colorConverter;
    }

}
