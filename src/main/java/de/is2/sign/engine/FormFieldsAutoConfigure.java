package de.is2.sign.engine;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.XfaForm;

import de.is2.sign.engine.parser.MetadataParser;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

/**
 * Spring singleton shared by all requests, so per-document state must stay in locals and
 * parameters, never in fields.
 */
@Component
@Scope("singleton")
public class FormFieldsAutoConfigure {

    @Autowired
    @Qualifier("metadataParser")
    private MetadataParser metadataParser;

    @Autowired
    @Qualifier("DWSReadonlyRemover")
    private DWSReadonlyRemover dwsReadonlyRemover;

    public static final String strTRUE = "true";
    public static final String strFALSE = "false";

    /**
     * Analysiert die PDF-Datei nach FormFields und fuegt diese, sofern sie nicht schon definiert sind, der documentobject.annotationconfigMap hinzu.
     * 
     * @param documentobject
     * @throws IOException
     * @throws DocumentStoreException 
     */
    public boolean autoConfigureFormFields(Document documentobject) throws IOException, DocumentStoreException {

        Log.jlog.info("Konfiguriere Formularfelder...");

        // The owner password is passed as UTF-8 bytes only when non-empty; null lets the reader
        // open the PDF without one.
        List<AnnotationConfiguration> fields = findFormFields(documentobject.getDocumentStorage().createInputStream(), StringUtils.isNotEmpty(documentobject.getOwnerPasswordForReading()) ? documentobject.getOwnerPasswordForReading().getBytes("UTF-8") : null);

        if (fields.size() > 0) {

            boolean addedFields = false;

            /* Es kann sein das die Formularfelder schon bei der Angabe der ids im Request definiert wurden. In dem Fall sollten
               sie aber nicht doppelt konfiguriert werden! */
            for (AnnotationConfiguration field : fields) {

                // Ids already configured from the request take precedence, and a scanned field
                // with the same id is dropped rather than overwriting it.
                if (documentobject.getAnnotationConfig(field.getId()) == null) {
                    documentobject.getAnnotationConfigMap().add(field);
                    addedFields = true;
                }
            }

            // True only if at least one new configuration was added, so a PDF whose fields were
            // all predefined reports false.
            return addedFields;
        }

        return false;
    }

    /**
     * Scannt die PDF-Datei nach Formularfeldern und gibt diese dann als AnnotateConfig-Objekte zurueck, womit
     * es dann moeglich ist deren Position und Attribute zu bestimmen.
     *  
     * @param instream Datenstrom mit dem aktuellen Inhalt der PDF
     * @param ownerpwdforreading 
     * @return Liste von AnnotationConfiguration-Objekten
     * @throws IOException
     */
    protected List<AnnotationConfiguration> findFormFields(InputStream instream, byte[] ownerpwdforreading) throws IOException {

        ArrayList<AnnotationConfiguration> ret = new ArrayList<AnnotationConfiguration>();
        InsignPdfReader reader = new InsignPdfReader(instream, ownerpwdforreading);
        InsignAcroFields acroFields = (InsignAcroFields)reader.getAcroFields();
        // Field names are the keys of the AcroForm map; fields of other types, such as signatures,
        // fall through the switch and are ignored.
        Collection fields = acroFields.getFields().keySet();

        // The XFA template is looked up only when the form has XFA, and a null here switches off
        // all XFA name handling below.
        XfaForm.Xml2SomTemplate xfaForm = (acroFields.getXfa ()!=null)?acroFields.getXfa().getTemplateSom():null;
        for (Object field : fields) {
            String fieldname = field.toString();
            int fieldtype = acroFields.getFieldType(fieldname);

            switch (fieldtype) {
                case AcroFields.FIELD_TYPE_CHECKBOX:
                    configureType("checkbox", ret, reader, acroFields, xfaForm, fieldname);
                    break;

                case AcroFields.FIELD_TYPE_RADIOBUTTON:
                    configureType("radio", ret, reader, acroFields, xfaForm, fieldname);
                    break;

                case AcroFields.FIELD_TYPE_TEXT:
                    configureType("text", ret, reader, acroFields, xfaForm, fieldname);
                    break;

                case AcroFields.FIELD_TYPE_COMBO:
                    configureType("combo", ret, reader, acroFields, xfaForm, fieldname);
                    break;

            }
        }

        if (ret.size() > 0) {
            Log.jlog.info(ret.size() + " Formularfelder gefunden.");
        }

        return ret;
    }

    /**
     * Fuegt einen Eintrag der definierte {@link AnnotationConfiguration} hinzu
     * @param type Ein Feldtyp (text|radio|checkbox|combo)
     * @param ret
     * @param reader
     * @param acroFields
     * @param xfaForm
     * @param fieldname
     */
    protected void configureType (String type, ArrayList<AnnotationConfiguration> ret, InsignPdfReader reader, InsignAcroFields acroFields, XfaForm.Xml2SomTemplate xfaForm, String fieldname) {

        // Only non-text types can become a radio group; a checkbox with several items and more
        // than two states is configured as "radio".
        if (isRadioGroup(type, acroFields, fieldname)) {
            configureMultiType("radio", ret, reader, acroFields, xfaForm, fieldname);
        }
        else {
            configureSingleType(type, ret, reader, acroFields, xfaForm, fieldname);
        }
    }

    /**
     * Ermittelt, ob es sich bei einem Feld um eine Radiogroup handelt oder nicht.
     * @param type - Der uebergebene Typ
     * @param acroFields
     * @param fieldname
     * @return <code>true</code> wenn es sich um eine Radiogroup handelt
     */
    protected boolean isRadioGroup (String type, InsignAcroFields acroFields, String fieldname) {
        AcroFields.Item item = acroFields.getFieldItem(fieldname);
        // An unknown field name is treated as not a group and falls back to single-type handling.
        if (item==null) return false;
        if (! "text".equals(type)) {
            // Eine Gruppe setzt mehr als ein Fielditem voraus
            if (item.size()>1) {
                // Dann betrachten wir die States der Fielditems und pruefen, wieviele Einzelstates wir insgesamt haben
                HashSet<String> groupstates = new HashSet<String>();
                for (int itemindex = 0; itemindex< item.size(); itemindex++) {
                    InsignAcroFields.States states = acroFields.getAppearanceStates (fieldname, itemindex);
                    if (states!=null) {
                        List <String> stateentries = states.getEntries();
                        if (stateentries!=null) {
                            // RB als Checkbox wollen wir wie eine solche behandeln
                            if (stateentries.size()<=1) {
                                // A widget with zero or one state still counts "Off", so two
                                // widgets "A" and "B" give {Off, A, B}, which makes a group, while
                                // two identical "Yes" widgets give {Off, Yes}, which does not.
                                groupstates.add ("Off");
                            }
                            groupstates.addAll(stateentries);
                        }
                    }
                }
                // More than two distinct states means at least two different on-states besides
                // "Off".
                if (groupstates.size()>2) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Konfiguriert die einzelnen Fielditems einer Radiogroup.
     * Jedem Feld wird folgendes Format als Id mitgegeben:
     * fieldname#index.state
     * 
     * @param type 
     * @param ret
     * @param acroFields
     * @param fieldname
     */	            
    protected void configureMultiType(String type, ArrayList<AnnotationConfiguration> ret, InsignPdfReader reader, InsignAcroFields acroFields, XfaForm.Xml2SomTemplate xfaForm, String fieldname) {

        AcroFields.Item fieldItem = acroFields.getFieldItem(fieldname);
        // The XFA name is taken from the template name map; a name missing from it leaves
        // xfaName null.
        String xfaName = xfaForm != null && xfaForm.getName2Node().get(fieldname) != null ? ((Element)xfaForm.getName2Node().get(fieldname)).getAttribute("name"):null;

        for (int index = 0; index<fieldItem.size(); index++) {

            // Annotation-Flags: 1 = invisible, 2 = hidden, 32 = noview, 64 = readonly; Feld-Flag 1 = readonly
            boolean invisible = isFlag(fieldItem, index, 1);
            boolean hidden = isFlag(fieldItem, index, 2);
            // Readonly is set by either the annotation flag 64 or the field flag bit 1.
            boolean readonly = isFlag (fieldItem, index, 64) || isFieldFlag(fieldItem, index, 1);
            boolean noview = isFlag(fieldItem, index, 32);

            // Invisible fields werden nicht konfiguriert!
            if ((!invisible)&&(!hidden)&&(!noview)) {

                AnnotationConfiguration retelem = new AnnotationConfiguration();

                InsignAcroFields.States states = acroFields.getAppearanceStates (fieldname,index);
                List<String> entries = states.getEntries();
                // With "Off" removed, the remaining entries are the on-states, so entries.get(0)
                // is this widget's on-value.
                entries.remove("Off"); // die Off muss raus denn sie kommt immer mit

                String append = "";
                // Genau ein State oder eine echte Gruppe: das FieldItem bekommt immer einen Append
                if( entries.size() == 1 || states.isRealGroup()) {
                    append = "#"+index;
                }
                else {
				    // Hier haben wir zum ersten Mal das Problem, dass wir mehrere Items fuer ein Feld und mehrere States haben 
				    if (entries.size()>1) {                        
                        // With several on-states, the generic "Yes" is dropped so a more specific
                        // state name becomes the id suffix.
                        entries.remove("Yes");
                    }
                    if (fieldItem.size()>1) {
                        append = "#"+index;
                    }
                    if (entries.size()>1) {
                        Log.jlog.warn ("ACHTUNG: Fieldname \""+fieldname+"\" hat "+fieldItem.size()+" Fielditems, davon min. 1 mit "+entries.size()+" States!");
                    }
                }

                String[] newStates = entries.toArray(new String[0]);
                ArrayList<String> values = new ArrayList<String>();
                values.add(strTRUE);
                values.add(strFALSE);
                // A radio widget is configured as a true/false toggle; the state name lives only
                // in the id.
                retelem.setPossibleValues(values);

                // Pro index ein Eintrag der Dict aufmachen mit einem statewert default
                String thisState = newStates.length>0?newStates[0]:null;
                // The id has the form fieldname#index.state, for example "Choice#2.Red"; an empty
                // or missing state leaves off the ".state" part.
                String id = fieldname+append+((null!=thisState)&&(thisState.length()>0)?"."+thisState:"");
                String fieldValue = acroFields.getField(fieldname);
                if (xfaName!=null && fieldname.endsWith("]")){
                    // For an XFA name like "a.b[3]", the value is read from "a.b[0]", so all
                    // repeated instances share the first instance's value.
                    fieldValue = acroFields.getField(fieldname.substring(0,fieldname.lastIndexOf("["))+"[0]");
                }
                retelem.setDefaulttext(getDefault(fieldItem.getMerged(index), type, thisState, fieldValue));
                retelem.setMultiline(false);
                retelem.setType(type);
                retelem.setReadonly(readonly);
                retelem.setId(id);
                // A baseid is set whenever the id differs from the raw field name or XFA is
                // present, which ties the widget back to its field.
                if (!fieldname.equals(id) || xfaName!=null) {
                    retelem.setBaseid(xfaName!=null?xfaName:fieldname);
                }
                dwsReadonlyRemover.enableScriptReadonlys(reader,fieldname,retelem);

                // wir parsen jetzt noch den Tooltext aus und schauen, ob wir Metadaten vorfinden
                getMetadataParser().parseMetadata(fieldItem, fieldItem.getMerged(index), retelem, index, reader,fieldname,acroFields);

                ret.add(retelem);
            }
        }
    }

    /**
     * Hilfsmethode, die einfach nur Werte versorgt und aussortiert
     * @param type
     * @param ret
     * @param acroFields
     * @param fieldname
     */
    protected void configureSingleType(String type, ArrayList<AnnotationConfiguration> ret, InsignPdfReader reader, InsignAcroFields acroFields, XfaForm.Xml2SomTemplate xfaForm, String fieldname) {

        AcroFields.Item fieldItem = acroFields.getFieldItem(fieldname);
        // Feld-Flags: 1 = readonly, 4096 = multiline; Annotation-Flags: 1 = invisible, 2 = hidden, 32 = noview
        boolean readonly = isFieldFlag(fieldItem,0,1);
        boolean invisible = isFlag(fieldItem,0,1);
        boolean hidden = isFlag(fieldItem,0,2);
        boolean noview = isFlag(fieldItem,0,32);
        boolean multiline = isFieldFlag(fieldItem,0,4096);

        // Flags are read from the first widget only, so a hidden first widget suppresses every
        // widget of the field.
        if ((invisible)||(hidden)||(noview))
            return;
        
        for (int index = 0; index<fieldItem.size(); index++) {
            
            String xfaName = null;
            if (xfaForm!=null) {
                if (xfaForm.getName2Node().get(fieldname)!=null) {
                    xfaName = ((Element)xfaForm.getName2Node().get(fieldname)).getAttribute("name");
                }
            }

            AnnotationConfiguration retelem = new AnnotationConfiguration();

            // The suffix is one-based, for example "Name#1" and "Name#2", and only when the field
            // has several widgets.
            String append = fieldItem.size()>1?"#"+(index+1):"";

            retelem.setMultiline(multiline);
            retelem.setReadonly(readonly);
            retelem.setType(type);

            InsignAcroFields.States states = acroFields.getAppearanceStates (fieldname,index);
            List<String> entries = states.getEntries();

            // bei ComboBox haben wir Feldvalues und Feldtext, wobei nur der Wert gespeichert wird, zu dem sie gehoert ...
            HashMap<String, String> comboBoxValues = getComboBoxValues(acroFields, fieldname);
            // getListSelection is assumed to return at least one element; the export value is
            // mapped to its display text, and the result is null if it is not among the options.
            String comboBoxSelection = comboBoxValues.get(acroFields.getListSelection(fieldname)[0]);

            //empty states .. we could override them if entries is not empty
            if(comboBoxValues != null && !comboBoxValues.isEmpty())
                entries.addAll(comboBoxValues.values());

            entries.remove("Off");
            // For combos the current selection wins, falling back to the first option; with no
            // entries at all the state is null.
            String thisState = entries.size()>0?(comboBoxValues.isEmpty()?(entries.get(0)):(comboBoxSelection == null?entries.get(0):comboBoxSelection)):null;
            // Normalerweise sollten die ComboBoxValues leer sein, ansonsten aber brauchen wir diese hier auch.
            if (!comboBoxValues.isEmpty() && !entries.contains(thisState)) {
                entries.add(thisState);
            }
            retelem.setPossibleValues(entries);

            String fieldValue = acroFields.getField(fieldname); 
            if (xfaName!=null && fieldname.endsWith("]")){
                fieldValue = acroFields.getField(fieldname.substring(0,fieldname.lastIndexOf("["))+"[0]");
            }
            // Export values are replaced by display text, so the default text matches the possible
            // values.
            if (!comboBoxValues.isEmpty() && comboBoxValues.containsKey(fieldValue)){
                fieldValue = comboBoxValues.get(fieldValue);
            }
            retelem.setDefaulttext(getDefault(fieldItem.getMerged(index), type, thisState,fieldValue ));
            retelem.setId(fieldname+append);

            if ((append.length()>0) || xfaName!=null) {
                retelem.setBaseid(xfaName!=null?xfaName:fieldname);
            }

            
            // Im Falle eines FormItems prueft man jetzt noch auf Metadaten im TU-Feld
            if ( checkInderectReferences(fieldItem.getMerged(index))) {
                // wir parsen jetzt noch den Tooltext aus und schauen, ob wir Metadaten vorfinden
                getMetadataParser().parseMetadata(fieldItem, fieldItem.getMerged(index), retelem, index, reader,fieldname,acroFields);

                dwsReadonlyRemover.enableScriptReadonlys(reader,fieldname,retelem);
                ret.add(retelem);
            }else if (fieldItem.getPage(index) >= 0 ){
 
                // wir parsen jetzt noch den Tooltext aus und schauen, ob wir Metadaten vorfinden
                getMetadataParser().parseMetadata(fieldItem, fieldItem.getMerged(index), retelem, index, reader,fieldname,acroFields);
                dwsReadonlyRemover.enableScriptReadonlys(reader,fieldname,retelem);
                ret.add(retelem);

            }else{
                // Widgets without a page and without a string tooltip are logged and left out of
                // the result.
                PdfDictionary value = fieldItem.getValue(index);
                PdfDictionary merged = fieldItem.getMerged(index);
                PdfObject mergedPdfObject = merged.get(PdfName.TU);

                Log.jlog.error("Page index: " + fieldItem.getPage(index) + " kann nicht dargestellt werden. " 
                        +"Field ITEM TEXT: "+ getMetadataParser().getCaption(value) + "  ###### MERGED VALUE : " 
                        +getMetadataParser().getCaption(mergedPdfObject));
            }
        }
    }

    /**
     * Diese Methode prüft, ob der TU-Eintrag des Dictionaries direkt
     * ein Pdf String Objekt ist.
     * 
     * 
     * */
    private boolean checkInderectReferences(PdfDictionary pdfDictionary) {
        PdfObject tuObj = pdfDictionary.get(PdfName.TU);
        // An indirect reference or a missing TU yields false, despite the method name.
        if ( tuObj instanceof PdfString) {
            return true;
        }
    return false;
    }

    /**
     * Liest die Optionen einer ComboBox aus (Exportwert -> Anzeigetext)
     * 
     * */
    protected HashMap<String,String> getComboBoxValues(InsignAcroFields acroFields, String aName) {
        AcroFields.Item fd = acroFields.getFieldItem( aName);
        HashMap<String,String> comboBox = new HashMap<String,String>();

        if( null == fd) {
            return comboBox;
        }

        // Options are read from the first widget's merged dictionary.
        PdfArray ar = fd.getMerged( 0).getAsArray( PdfName.OPT);
        if( null == ar) {
            return comboBox;
        }

        for (int k = 0; k < ar.size(); ++k) {
            PdfObject obj = ar.getDirectObject( k);
            try{
                // Array entries are [export, display] pairs, while plain entries serve as both.
                if ( obj.isArray() ) {
                    PdfObject exportObj = (((PdfArray)obj).getDirectObject( 0));
                    PdfObject displayObj = (((PdfArray)obj).getDirectObject( 1));
                    String exportStr = exportObj.isString() ? ((PdfString)exportObj).toUnicodeString() : exportObj.toString();
                    String displayStr = displayObj.isString() ? ((PdfString)displayObj).toUnicodeString() : displayObj.toString();

                    comboBox.put( exportStr,  displayStr);
                }
                else {
                    if (obj.isString()){
                        comboBox.put(((PdfString)obj).toUnicodeString(), ((PdfString)obj).toUnicodeString());
                    }else{
                        comboBox.put(obj.toString(), obj.toString());
                    }
                }
            }catch (Exception e){

            }
        }
        return comboBox;
    }

    /**
     * Wertet fuer ein Feld mit gegebenem Typ das Checked-Flag aus und ermittelt entsprechend die
     * Default-Belegung
     * @param field
     * @param type
     * @param state
     * @param value
     * @return
     */
    protected String getDefault (PdfDictionary field, String type, String state, String value) {

        //Radiobutton und Checkbox und Radiogroups (als radio) : laut PDF specification sind
        //in den entsprechenden Feldern Information, ob das Feld gesetzt ist oder nicht ==> also nicht mehr
        //der Form Values XFDF Datei zu entnehmen ...
        if(!type.equals("radio") && !type.equals("checkbox")) {
            return value;
        }

        // The appearance state (/AS) decides checked-ness, not the field value; with no /AS the
        // field counts as unchecked.
        PdfObject asObj = field.get(PdfName.AS);

        if (asObj==null) {
            return strFALSE;
        }

        // decodeName turns a name like "/On" into "On", so it can be compared with the state taken
        // from the appearance entries.
        String as = PdfName.decodeName(asObj.toString());

        if (as.equals(state)) {
            return strTRUE;
        }

        return strFALSE;
    }

    /**
     * Checkt ob ein Flag im uebergebenen Parameter gesetzt ist.
     * @param fielditem
     * @param index
     * @param flag
     * @return
     */
    protected boolean isFieldFlag (AcroFields.Item fielditem, int index, int flag) {

        PdfNumber flags = getFieldFlags (fielditem, index);
        // A missing /Ff entry counts as all bits clear.
        return flags==null?false:(flags.intValue()&flag)!=0;
    }

    /**
     * Liefert eine Zahl mit den Flags zurueck, die das Feld besitzt.
     * @param fielditem
     * @param index
     * @return
     */
    protected PdfNumber getFieldFlags (AcroFields.Item fielditem, int index) {

        // This cast throws if /Ff is present but is not a number.
        return (PdfNumber)fielditem.getMerged(index).get(PdfName.FF);
    }

    /**
     * Prueft, ob das spezifizierte Flag bei dem uebergebenen Feld gesetzt ist oder nicht.
     * @param fielditem
     * @param index
     * @param flag
     * @return
     */
    protected boolean isFlag (AcroFields.Item fielditem, int index, int flag) {
        PdfNumber flags = getFlags (fielditem, index);
        return flags==null?false:(flags.intValue()&flag)!=0;
    }

    /**
     * Liefert eine Zahl mit den Flags zurueck, die das Feld besitzt.
     * @param fielditem
     * @param index
     * @return
     */
    protected PdfNumber getFlags (AcroFields.Item fielditem, int index) {
        // /F holds the annotation flags, while /Ff holds the field flags.
        return (PdfNumber)fielditem.getMerged(index).get(PdfName.F);
    }

    /**
     * Liefert den Tabindex des uebergebenen Feldes zurueck
     * @param acroFields 
     * @param fieldname
     * @param index
     * @return einen {@link Integer} mit dem Tabindex von fieldname oder <code>null</code>
     */
    protected Integer getTabIndex (InsignAcroFields acroFields, Object fieldname, int index) {
        AcroFields.Item fielditem = acroFields.getFieldItem(fieldname.toString());
        // Returns null for an unknown field name.
        return (fielditem!=null?fielditem.getTabOrder(index):null);
    }

    public void setMetadataParser(MetadataParser metadataParser) {
        this.metadataParser = metadataParser;
    }

    public MetadataParser getMetadataParser() {
        return metadataParser;
    }

    public void setDwsReadonlyRemover(DWSReadonlyRemover dwsReadonlyRemover) {
        this.dwsReadonlyRemover = dwsReadonlyRemover;
    }

    public DWSReadonlyRemover getDwsReadonlyRemover() {
        return dwsReadonlyRemover;
    }
}
