/*
 * Finds or deletes JavaScript entries in a PDF by handing PdfDictionaryTraversal a
 * JavaScriptEntryVisitor, which filters each visited key and value and passes only matching
 * entries to an inner visitor. removeJavaScripts gives that inner visitor a REMOVE answer for each
 * match. hasJavaScripts gives it a flag that is set on the first match and read back through
 * finished().
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.service.Log;
import de.is2.sign.utils.PdfDictionaryTraversal;
import de.is2.sign.utils.PdfDictionaryTraversal.EntryAction;
import de.is2.sign.utils.PdfDictionaryTraversal.EntryVisitor;

import java.beans.ConstructorProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Remover um javascript in einem pdf doc zu entfernen.
 * Beruecksichtigt werden nur JS-Eintraege (/JS*); Inhalte, die mit "AF" beginnen, bleiben erhalten.
 * 
 *
 */
@Component
@Scope("singleton")
public class JavaScriptRemover {

	@Autowired
	private PdfDictionaryTraversal pdfDictionaryTraversal;
	
	/**
	 * The traversal runs over the stamper's reader, so removals change the document the stamper
	 * writes. The inner visitor never reports finished, so finished gives no early end here.
	 */
	public void removeJavaScripts(PdfStamper stamper){
		EntryVisitor visitor = new JavaScriptEntryVisitor(new EntryVisitor() {
			public boolean finished(){ return false;}
			public EntryAction visit(PdfName pdfKey, String value) {
				return EntryAction.REMOVE;
			}
		});
		pdfDictionaryTraversal.traverse(stamper.getReader(), visitor);
	}
	
    /**
     * Prueft, ob das Dokument JavaScript enthaelt.
     * 
     * @param pdfReader
     */
    public boolean hasJavaScripts(PdfReader pdfReader){
        
        EntryVisitor visitor = new JavaScriptEntryVisitor(new EntryVisitor() {
        	private boolean hasJavaScript = false;
            public boolean finished(){ return hasJavaScript;}
            public EntryAction visit(PdfName pdfKey, String value) {
                Log.jlog.debug("found JS Function : "+value);
                hasJavaScript = true;
                return EntryAction.NOTHING;
            }
        });
        pdfDictionaryTraversal.traverse(pdfReader, visitor);
        // The wrapper's finished() forwards to the inner flag, so this is true once at least one
        // matching entry was visited.
        return visitor.finished();
    }

	public PdfDictionaryTraversal getPdfDictionaryTraversal() {
		return pdfDictionaryTraversal;
	}

	public void setPdfDictionaryTraversal(
			PdfDictionaryTraversal pdfDictionaryTraversal) {
		this.pdfDictionaryTraversal = pdfDictionaryTraversal;
	}
	
	public class JavaScriptEntryVisitor implements EntryVisitor{
		/**
		 * The inner visitor receives only entries that pass both filters in visit, and it supplies
		 * the finished answer.
		 */
		private final EntryVisitor visitor;

		@ConstructorProperties({"visitor"})
		public JavaScriptEntryVisitor(EntryVisitor visitor) {
			this.visitor = visitor;
		}

		public boolean finished() {
			return visitor.finished();
		}

		public EntryAction visit(PdfName pdfKey, String value) {
            // An indexOf equal to 0 means the key must begin with "/JS". "/JS" goes on to the
            // value check, while "/S" or "/JavaScript" return NOTHING, since the match is
            // case-sensitive.
            if (pdfKey.toString().indexOf("/JS")!=0){
            	// interessiert uns nicht
            	return EntryAction.NOTHING;
            }
            if (value.toString().startsWith("AF")){
            	// Inhalte mit Praefix "AF" werden nicht beruecksichtigt
            	return EntryAction.NOTHING;
            }
            // immer delegieren wenn die Bedingungen TRUE sind
			return visitor.visit(pdfKey, value);
		}
		
	}

}
