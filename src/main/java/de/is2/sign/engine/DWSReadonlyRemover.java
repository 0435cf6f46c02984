package de.is2.sign.engine;

import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.PdfName;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.utils.PdfDictionaryTraversal;
import de.is2.sign.utils.PdfDictionaryTraversal.EntryAction;
import de.is2.sign.utils.PdfDictionaryTraversal.EntryVisitor;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Forms (e.g. DWS forms) that lock fields with JavaScript
 * (<code>getField("name").readonly = true</code>) lose that lock once scripts are removed. The
 * lock is therefore carried over into the field configuration.
 */
@Component("DWSReadonlyRemover")
public class DWSReadonlyRemover {

	@Autowired
	private PdfDictionaryTraversal pdfDictionaryTraversal;

	/**
	 * All scripts of a document, collected once per reader.
	 */
	private final Map<InsignPdfReader, String> scripts = new WeakHashMap<InsignPdfReader, String>();

	/**
	 * Marks the field read-only when the last script assignment to its readonly property sets it
	 * to true.
	 */
	public void enableScriptReadonlys(InsignPdfReader reader, String fieldname, AnnotationConfiguration config) {
		// Pattern.quote makes names such as "a.b[0]" match literally. Either quote style is
		// accepted, as are spaces around the dot, the parentheses and "=".
		Matcher m = Pattern.compile("getField\\(\\s*[\"']" + Pattern.quote(fieldname)
				+ "[\"']\\s*\\)\\s*\\.\\s*readonly\\s*=\\s*(true|false)").matcher(getScripts(reader));
		String last = null;
		// Only the last assignment counts, so a later "= false" cancels an earlier "= true".
		while (m.find()) {
			last = m.group(1);
		}
		if ("true".equals(last)) {
			Log.jlog.debug("Field " + fieldname + " is set read-only by script");
			config.setReadonly(true);
		}
	}

	/**
	 * Synchronized because the bean is shared and WeakHashMap is not thread-safe. An entry goes
	 * away once its reader is garbage-collected.
	 */
	protected synchronized String getScripts(InsignPdfReader reader) {
		String js = scripts.get(reader);
		if (js == null) {
			final StringBuilder all = new StringBuilder();
			pdfDictionaryTraversal.traverse(reader, new EntryVisitor() {
				public EntryAction visit(PdfName key, String data) {
					// Names print with their leading slash, so this matches /JS and any other key
					// that starts with it.
					if (key.toString().startsWith("/JS")) {
						all.append(data).append('\n');
					}
					return EntryAction.NOTHING;
				}

				public boolean finished() {
					return false;
				}
			});
			js = all.toString();
			scripts.put(reader, js);
		}
		return js;
	}
}
