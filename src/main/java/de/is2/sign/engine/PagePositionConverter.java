package de.is2.sign.engine;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import de.is2.sign.model.signature.PagePosition;

import org.springframework.stereotype.Component;

/**
 * Converts between {@link PagePosition}s (fractions 0-1 of the visible page, measured from its top
 * left corner) and iText rectangles in page units (origin bottom left, page rotation applied).
 */
@Component("pagePositionConverter")
public class PagePositionConverter {

	/**
	 * The visible page box: the crop box, turned for pages rotated by 90 or 270 degrees.
	 */
	protected Rectangle getVisibleBox(PdfReader reader, int page) {
		Rectangle box = reader.getCropBox(page);
		// Only 90 and 270 degree rotations turn the box; 0 and 180 keep it as it is.
		if (reader.getPageRotation(page) % 180 != 0) {
			// Swapping the axes turns the box, e.g. a crop box 0,0,595,842 becomes 0,0,842,595.
			box = new Rectangle(box.getBottom(), box.getLeft(), box.getTop(), box.getRight());
		}
		return box;
	}

	/**
	 * The position relative to the page with a positive width and height, or null when a value is
	 * missing.
	 */
	public Rectangle getAdjustedRectangle(PagePosition position) {
		if (position == null || position.getX0() == null || position.getY0() == null || position.getW() == null
				|| position.getH() == null) {
			return null;
		}
		Rectangle rect = new Rectangle(position.getX0().floatValue(), position.getY0().floatValue(),
				(float) (position.getX0() + position.getW()), (float) (position.getY0() + position.getH()));
		// normalize() makes a negative size positive, e.g. x0=0.5 with w=-0.2 gives the range 0.3
		// to 0.5.
		rect.normalize();
		return rect;
	}

	/**
	 * The position in page units on the given (1-based) page. The rectangle runs from the upper
	 * edge (bottom) to the lower edge (top), so getTop() is the base line of text written into it
	 * and width and height must be taken as absolute values.
	 */
	public Rectangle toiTextPageRect(PagePosition position, PdfReader reader, int page) {
		Rectangle rel = getAdjustedRectangle(position);
		if (rel == null) {
			return null;
		}
		Rectangle box = getVisibleBox(reader, page);
		float w = box.getWidth();
		float h = box.getHeight();
		// On a 595x842 box, x0=0.1, y0=0.1, w=0.5, h=0.2 gives 59.5, 757.8, 357, 589.4.
		return new Rectangle(box.getLeft() + rel.getLeft() * w, box.getTop() - rel.getBottom() * h,
				box.getLeft() + rel.getRight() * w, box.getTop() - rel.getTop() * h);
	}

	/**
	 * The position in page units on the given (1-based) page as a normalized rectangle, as
	 * signature fields need it.
	 */
	public Rectangle toiTextPageRectSig(PagePosition position, PdfReader reader, int page) {
		Rectangle rect = toiTextPageRect(position, reader, page);
		if (rect != null) {
			rect.normalize();
		}
		return rect;
	}

	/**
	 * Converts a field position as iText reports it (page, llx, lly, urx, ury) into a page
	 * position. The page stays 1-based when oneBasedPage is set, else it becomes 0-based.
	 */
	public PagePosition convertPosition(PdfReader reader, String fieldname, float[] pos, boolean oneBasedPage) {
		// Only pos[0] to pos[4] are read, so only the first widget of a field counts.
		int page = (int) pos[0];
		Rectangle box = getVisibleBox(reader, page);
		float w = box.getWidth();
		float h = box.getHeight();
		float llx = Math.min(pos[1], pos[3]);
		float urx = Math.max(pos[1], pos[3]);
		float lly = Math.min(pos[2], pos[4]);
		float ury = Math.max(pos[2], pos[4]);
		// y is measured down from the top edge, so ury, not lly, gives the upper offset.
		return new PagePosition(oneBasedPage ? page : page - 1, (double) (llx - box.getLeft()) / w,
				(double) (box.getTop() - ury) / h, (double) (urx - llx) / w, (double) (ury - lly) / h, fieldname);
	}
}
