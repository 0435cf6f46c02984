package com.lowagie.text.pdf;

import com.lowagie.text.Rectangle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * AcroFields with access to single widgets: their appearance states and their position.
 */
public class InsignAcroFields extends AcroFields {

	/**
	 * The appearance states of one widget of a field.
	 */
	public static class States {
		private final List<String> entries;
		private final boolean realGroup;

		public States(List<String> entries, boolean realGroup) {
			this.entries = entries;
			this.realGroup = realGroup;
		}

		/**
		 * The state names of the widget ("Off" included where present); a modifiable list.
		 */
		public List<String> getEntries() {
			return entries;
		}

		/**
		 * True for a field whose widgets have different on-states, i.e. a real radio group.
		 */
		public boolean isRealGroup() {
			return realGroup;
		}
	}

	InsignAcroFields(PdfReader reader, PdfWriter writer) {
		super(reader, writer);
	}

	/**
	 * The appearance states of widget index of the field; empty for unknown fields or widgets
	 * without states.
	 */
	public States getAppearanceStates(String fieldname, int index) {
		Item item = getFieldItem(fieldname);
		// An index past the last widget gets an empty result rather than an exception; a negative
		// index is not checked here.
		if (item == null || index >= item.size()) {
			return new States(new ArrayList<String>(), false);
		}
		Set<String> onStates = new LinkedHashSet<String>();
		// Collects the on-states of all widgets with "Off" dropped. Widgets {Yes, Off} and {Yes,
		// Off} give {Yes}, which is not a group; {A, Off} and {B, Off} give {A, B}, a real group.
		for (int k = 0; k < item.size(); k++) {
			List<String> states = widgetStates(item.getMerged(k));
			states.remove("Off");
			onStates.addAll(states);
		}
		// A single widget is never a real group, even if it has several on-states.
		return new States(widgetStates(item.getMerged(index)), item.size() > 1 && onStates.size() > 1);
	}

	/**
	 * Union of the state names under /AP /N and /AP /D, normal states first, each name once and
	 * decoded from its PDF name form.
	 */
	private static List<String> widgetStates(PdfDictionary merged) {
		Set<String> names = new LinkedHashSet<String>();
		PdfDictionary ap = merged.getAsDict(PdfName.AP);
		if (ap != null) {
			for (PdfName kind : new PdfName[] { PdfName.N, PdfName.D }) {
				PdfDictionary dict = ap.getAsDict(kind);
				if (dict != null) {
					for (Object key : dict.getKeys()) {
						names.add(PdfName.decodeName(key.toString()));
					}
				}
			}
		}
		return new ArrayList<String>(names);
	}

	/**
	 * The position of widget index of the item as page, llx, lly, urx, ury, in the coordinates of
	 * the rotated page (as {@link #getFieldPositions(String)} gives them).
	 */
	public float[] getFieldPosition(Item item, int index) {
		// The rectangle is normalized so that left < right and bottom < top, whatever order /Rect
		// lists its corners in.
		Rectangle r = PdfReader.getNormalizedRectangle(item.getWidget(index).getAsArray(PdfName.RECT));
		int page = item.getPage(index).intValue();
		int rotation = reader.getPageRotation(page);
		// On a rotated page the corners are mapped into rotated coordinates. At 90 degrees on a
		// 600 wide page, x from 100 to 200 becomes y from 500 to 400, which normalize turns into
		// 400 to 500.
		if (rotation != 0) {
			Rectangle pageSize = reader.getPageSize(page);
			switch (rotation) {
			case 270:
				r = new Rectangle(pageSize.getTop() - r.getBottom(), r.getLeft(), pageSize.getTop() - r.getTop(), r.getRight());
				break;
			case 180:
				r = new Rectangle(pageSize.getRight() - r.getLeft(), pageSize.getTop() - r.getBottom(),
						pageSize.getRight() - r.getRight(), pageSize.getTop() - r.getTop());
				break;
			case 90:
				r = new Rectangle(r.getBottom(), pageSize.getRight() - r.getLeft(), r.getTop(), pageSize.getRight() - r.getRight());
				break;
			// Any other rotation leaves the rectangle as it is.
			default:
			}
			r.normalize();
		}
		// The page number is returned as a float in the first slot.
		return new float[] { page, r.getLeft(), r.getBottom(), r.getRight(), r.getTop() };
	}
}
