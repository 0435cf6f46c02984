/*
 * Dumps every AcroForm field of a PDF as indented, brace-delimited text. Each field is written
 * with its name, value, flag names, type, and its value and widget dictionaries per widget index.
 * The appearance state entries of each widget index follow. The output is built with a PrintWriter
 * over a byte buffer and returned as a String. The helpers read field flags from /Ff and
 * annotation flags from /F of the first merged dictionary, and print dictionaries recursively.
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Ein Converter um FormField Daten eines PDF Dokumentes zu extrahieren
 */
@Component
public class FormConverter {

    /**
     * The owner password lets the reader open protected PDFs; the whole text is assembled in
     * memory before being returned.
     */
    public String convert(InputStream pdf, byte[] ownerPassword) throws IOException {
        InsignPdfReader reader = new InsignPdfReader(pdf, ownerPassword);
        InsignAcroFields fields = (InsignAcroFields)reader.getAcroFields();

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream( );
        PrintWriter writer = new PrintWriter(byteStream);

        writer.println("{");
        for (Map.Entry<String, AcroFields.Item> entry : (Iterable<Map.Entry<String, AcroFields.Item>>) fields.getFields().entrySet()) {
            AcroFields.Item field = entry.getValue();
            String name = entry.getKey();
            String value = fields.getField(name);
            int fieldtype = fields.getFieldType(name);

            writer.println("\t{");
            writer.println("\t\tname : '" + name + "',");
            writer.println("\t\tvalue : '" + value + "',");

            writer.print("\t\tflags : [");
            // Field flag bit 1 of /Ff is the read-only bit; the remaining labels test /F
            // annotation flag bits by their values 1 to 256.
            if( isFieldFlag(field, 1) ) {
                writer.print("'READ_ONLY',");
            }//if
            if( isAnnotFlag(field, 1) ) {
                writer.print("'INVISIBLE',");
            }//if
            if( isAnnotFlag(field, 2) ) {
                writer.print("'HIDDEN',");
            }//if
            if( isAnnotFlag(field, 4) ) {
                writer.print("'PRINT',");
            }//if
            if( isAnnotFlag(field, 16) ) {
                writer.print("'NOROTATE',");
            }//if
            if( isAnnotFlag(field, 32) ) {
                writer.print("'NOVIEW',");
            }//if
            if( isAnnotFlag(field, 64) ) {
                writer.print("'READONLY',");
            }//if
            if( isAnnotFlag(field, 128) ) {
                writer.print("'LOCKED',");
            }//if
            if( isAnnotFlag(field, 256) ) {
                writer.print("'TOGGLENOVIEW',");
            }//if
            // Each flag label carries its own trailing comma, so a non-empty list ends with a
            // comma before the closing bracket.
            writer.println("],");

            writer.print("\t\ttype : ");
            // Only checkbox, radio button, text and combo get a name; every other type, including
            // signature and push button, prints its numeric code in quotes.
            switch(fieldtype) {
                case InsignAcroFields.FIELD_TYPE_NONE:
                    writer.print("'" + fieldtype + "'");
                    break;
                case InsignAcroFields.FIELD_TYPE_PUSHBUTTON:
                    writer.print("'" + fieldtype + "'");
                    break;
                case InsignAcroFields.FIELD_TYPE_CHECKBOX:
                    writer.print("'CHECKBOX'");
                    break;
                case InsignAcroFields.FIELD_TYPE_RADIOBUTTON:
                    writer.print("'RADIOBUTTON'");
                    break;
                case InsignAcroFields.FIELD_TYPE_TEXT:
                    writer.print("'TEXT'");
                    break;
                case InsignAcroFields.FIELD_TYPE_COMBO:
                    writer.print("'COMBO'");
                    break;
                case InsignAcroFields.FIELD_TYPE_SIGNATURE:
                    writer.print("'" + fieldtype + "'");
                    break;
                default :
                    writer.print("'" + fieldtype + "'");
                    break;
            }//switch
            writer.println(",");

            // An item holds one entry per widget, so a field shown on several pages or places
            // prints a value dictionary, widget dictionary and state list for each index.
            for (int index = 0; index < field.size(); ++index) {
                writer.println("\t\tvalueDict : {" + printDict(3, true, field.getValue(index)) + "\n\t\t},");
                writer.println("\t\twidgetDict : {" + printDict(3, true, field.getWidget(index)) + "\n\t\t},");
                InsignAcroFields.States states = fields.getAppearanceStates(name, index);
                List<String> entries = states.getEntries();
                for( String stateentry : entries ) {
                    writer.println("\t\tstate(" + index + ") : " + stateentry);
                }//for
            }//for
            
            writer.println("\t}");
        }//for
        writer.println("}");
        
        // Closing flushes the PrintWriter into the byte buffer; reading the buffer before this
        // would lose buffered output.
        writer.close();

        return new String( byteStream.toByteArray( ) , "UTF-8");
    }//convert(InputStream, byte[])
    
    /**
     * Writes one line per key at the given indent, skipping /Fields and /DR in any letter case. A
     * nested dictionary recurses one tab deeper without a leading newline and is wrapped in braces
     * on lines of its own. Any other value is written as its toString in quotes, e.g. "T :
     * 'name',".
     */
    protected String printDict(int einrueckungInTabs, boolean neueZeile, PdfDictionary dict) {
        StringBuilder ret = new StringBuilder( );
        makeIndentWithTab(einrueckungInTabs, neueZeile, ret);
        for( PdfName key : (Iterable<PdfName>)dict.getKeys() ) {
            if( ! "fields".equalsIgnoreCase(PdfName.decodeName( key.toString()) )&& 
                ! "dr".equalsIgnoreCase( PdfName.decodeName( key.toString()) ) ) {
                PdfObject val = dict.get(key);
                if( val.isDictionary( ) ) {
                    String strval = printDict(einrueckungInTabs + 1, false, (PdfDictionary)val);
                    makeIndentWithTab(einrueckungInTabs, true, ret);
                    ret.append(PdfName.decodeName( key.toString( ) ) + " : {" + strval);
                    makeIndentWithTab(einrueckungInTabs, true, ret);
                    ret.append("},");
                }//if
                else {
                    String strval = val.toString( );
                    makeIndentWithTab(einrueckungInTabs, true, ret);
                    ret.append(PdfName.decodeName( key.toString( ) ) + " : '" + strval + "',");
                }//else
            }//if
        }//for
        return ret.toString();
    }//printDict(int, boolean, PdfDictionary)
    
    /**
     * Optionally starts a new line, then appends the given number of tabs; e.g. 3 with a newline
     * gives "\n\t\t\t".
     */
    private void makeIndentWithTab( int einrueckungInTabs, boolean neueZeile, StringBuilder ret ) {
        if(neueZeile) {
            ret.append("\n");
        }//if
        for(int i=0; i<einrueckungInTabs; i++) {
            ret.append("\t");
        }//for
    }//makeIndentWithTab(int, boolean, StringBuilder)

    /**
     * Uses the merged dictionary of the first widget, where field and widget entries are combined.
     */
    protected PdfNumber getFieldFlags(AcroFields.Item fielditem)
    {
        return (PdfNumber)fielditem.getMerged(0).get(PdfName.FF);
    }//getFieldFlags(Item)
    
    protected boolean isFieldFlag(AcroFields.Item fielditem, int flag)
    {
        PdfNumber flags = getFieldFlags(fielditem);
        // A missing /Ff means no flags are set; e.g. Ff 3 with flag 1 gives true, Ff 2 gives
        // false.
        return flags == null ? false : (flags.intValue() & flag) != 0;
    }//isFieldFlag(Item, int)

    private boolean isAnnotFlag(AcroFields.Item fielditem, int flag)
    {
        // Reads the annotation /F entry of the first widget; as with /Ff, a missing entry reports
        // every flag as unset.
        PdfNumber flags = (PdfNumber)fielditem.getMerged(0).get(PdfName.F);
        return flags == null ? false : (flags.intValue() & flag) != 0;
    }//isAnnotFlag(Item, int)

}//class FormConverter
