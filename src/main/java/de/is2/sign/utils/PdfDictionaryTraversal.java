/*
 * Walks the object graph of a PDF opened by a PdfReader and hands each dictionary entry to an
 * EntryVisitor, which can ask for the entry to be removed or stop the walk. traverse visits the
 * trailer, the catalog, the outlines, the page tree root and its direct kids, then every remaining
 * cross-reference object. The two recursive runthrough methods share one visited set, so each
 * dictionary or array is handled once even in cyclic or shared graphs. The visitor's finished flag
 * is polled after each entry and after each nested walk.
 */
package de.is2.sign.utils;

import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import de.is2.sign.service.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class PdfDictionaryTraversal {

	public static enum EntryAction {
		NOTHING,
		REMOVE
	};

	public static interface EntryVisitor {

		/**
		 * Called whenever an entry is found while visiting the dictionary
		 * 
		 * @param key The key of the entry
		 * @param data The actual value of the entry, please note that references are already dereferenced!
		 * @return One of the {@link EntryAction} possible actions
		 */
		EntryAction visit(PdfName key, String data);

		/**
		 * @return True if the iteration should be stopped immediately
		 */
		boolean finished();
	}

	/**
	 * Marks dict as visited before reading its entries, so a cycle back to it stops at once.
	 * Indirect references are resolved first, so the visitor sees the target's string form and
	 * recursion follows into the target.
	 */
	public void runthroughPDFDictionary(PdfDictionary dict, Set<PdfObject> oPDFSet, EntryVisitor visitor) {
		if (oPDFSet.contains(dict)) {
			return;
		}
		oPDFSet.add(dict);

		// for deleting entries while not making iterator invalid
		Collection<PdfName> keysToBeRemovedFromDict = new ArrayList<PdfName>();

		for (Object key : dict.getKeys()) {
			if (key != null) {
				PdfName pdfName = (PdfName) key;
				Object data = dict.get(pdfName);

				// Only reader-backed references are resolved; other values pass as they are.
				if (data instanceof PRIndirectReference) {
					data = PdfReader.getPdfObject((PdfObject) data);
				}

				final EntryAction action = visitor.visit(pdfName, data.toString());

				// REMOVE is recorded rather than applied, because removing during the key
				// iteration would break it. NOTHING needs no step.
				switch (action) {
					case REMOVE:
						keysToBeRemovedFromDict.add(pdfName);
						break;
				}

				if (visitor.finished()) {
					break;
				}

				// Keys starting with /Parent are not descended into, so a page or outline item
				// never climbs back up to its parent and rescans the tree from there. Their value
				// is still passed to the visitor.
				if (key.toString().indexOf("/Parent") != 0) {

					if (data instanceof PdfDictionary) {
						runthroughPDFDictionary((PdfDictionary) data, oPDFSet, visitor);
					} else if ((key.toString().indexOf("/Parent") != 0) && (data instanceof PdfArray)) {
						runthroughPdfArray((PdfArray) data, oPDFSet, visitor);
					}
				}

				if (visitor.finished()) {
					break;
				}
			}
		}

		// Removals are applied here after the loop, including when the loop stopped early because
		// finished returned true.
		for (PdfName key : keysToBeRemovedFromDict) {

			PdfObject data = dict.get(key);

			dict.remove(key);

			Log.jlog.debug("removed JS Function : " + data);
		}
	}

	/**
	 * Array elements themselves are not passed to the visitor. Only nested dictionaries and
	 * arrays, after their references are resolved, are walked for their entries.
	 */
	public void runthroughPdfArray(PdfArray array, Set<PdfObject> oPDFSet, EntryVisitor visitor) {
		if (oPDFSet.contains(array)) {
			return;
		}
		oPDFSet.add(array);
		Iterator<?> iter = array.listIterator();
		while (iter.hasNext()) {

			Object data = iter.next();

			if (data instanceof PRIndirectReference) {
				data = PdfReader.getPdfObject((PdfObject) data);
			}

			if (data instanceof PdfDictionary) {
				runthroughPDFDictionary((PdfDictionary) data, oPDFSet, visitor);

				if (visitor.finished()) {
				    break;
				}
			} else if (data instanceof PdfArray) {
				runthroughPdfArray((PdfArray) data, oPDFSet, visitor);

				if (visitor.finished()) {
                    break;
                }
			}
		}
	}

	public void traverse(PdfReader reader, EntryVisitor visitor) {

		// at first walk through trailer dictionary
		Set<PdfObject> runthroughPDF = new HashSet<PdfObject>();

		PdfDictionary trailerDictionary = reader.getTrailer();
		runthroughPDFDictionary(trailerDictionary, runthroughPDF, visitor);

		if (visitor.finished()) {
			return;
		}

		PdfDictionary catalogDictionary = reader.getCatalog();
		runthroughPDFDictionary(catalogDictionary, runthroughPDF, visitor);

		if (visitor.finished()) {
			return;
		}

		// walk through Outlines found in root of the catalog
		try {

			// A missing Outlines entry is skipped. An Outlines value that is not an indirect
			// reference, or an absent First, throws, and the catch below ignores it.
			PdfObject pdfObject = catalogDictionary.get(PdfName.OUTLINES);
			if (pdfObject != null) {
				PdfIndirectReference pdfIndirectReference = (PdfIndirectReference) pdfObject;

				PdfDictionary outlinesDictionary = (PdfDictionary) reader.getPdfObject(pdfIndirectReference.getNumber());

				runthroughPDFDictionary(outlinesDictionary, runthroughPDF, visitor);

				if (visitor.finished()) {
					return;
				}

				// First is resolved by object number and walked directly. Its Next entry is not a
				// /Parent key, so following siblings are reached through recursion.
				PdfObject first = reader.getPdfObject(((PdfIndirectReference) outlinesDictionary.get(PdfName.FIRST)).getNumber());
				if (first instanceof PdfDictionary) {
					runthroughPDFDictionary((PdfDictionary) first, runthroughPDF, visitor);
				} else if (first instanceof PdfArray) {
					runthroughPdfArray((PdfArray) first, runthroughPDF, visitor);
				}

				if (visitor.finished()) {
					return;
				}
			}

		} catch (Exception e) {
			// outlines missing or unreadable, continue with the pages
		}

		// traversal of the documents pages
		PdfDictionary pagesDictionary = (PdfDictionary) reader.getPdfObject(((PdfIndirectReference) catalogDictionary.get(PdfName.PAGES)).getNumber());
		// The page tree root looked up above must be an indirect reference in the catalog.
		// Otherwise the cast or lookup throws out of traverse, unlike the outlines case.
		runthroughPDFDictionary(pagesDictionary, runthroughPDF, visitor);

		if (visitor.finished()) {
			return;
		}

		PdfObject kidsa = pagesDictionary.get(PdfName.KIDS);
		// Kids may be inline or indirect, and both cases resolve to the array. Each kid must
		// itself be an indirect reference to a dictionary, or the casts below throw.
		if (kidsa instanceof PdfIndirectReference) {
			kidsa = reader.getPdfObject(((PdfIndirectReference) kidsa).getNumber());
		}
		if (kidsa instanceof PdfArray) {
			PdfArray kids = (PdfArray) kidsa;

			PdfDictionary kid = null;
			Iterator i = kids.getArrayList().iterator();
			while (i.hasNext()) {
				PdfIndirectReference kid_ref = (PdfIndirectReference) i.next();
				kid = (PdfDictionary) reader.getPdfObject(kid_ref.getNumber());

				runthroughPDFDictionary(kid, runthroughPDF, visitor);

				if (visitor.finished()) {
					return;
				}
			}

		}

		// finally walk through all objects of the cross reference table not visited yet
		int numObjs = reader.getXrefSize();

		// Object numbers run from 0 to xrefSize-1. Free or missing numbers give null, which is
		// neither type and is skipped, and objects already in the set are not walked twice.
		for (int i = 0; i < numObjs; i++) {

			PdfObject curObj = reader.getPdfObject(i);

			if (!runthroughPDF.contains(curObj)) {

				if (curObj instanceof PdfDictionary) {

					runthroughPDFDictionary((PdfDictionary) curObj, runthroughPDF, visitor);

					if (visitor.finished()) {
						return;
					}
				} else if (curObj instanceof PdfArray) {

					runthroughPdfArray((PdfArray) curObj, runthroughPDF, visitor);

					if (visitor.finished()) {
						return;
					}
				}
			}
		}

	}

}
