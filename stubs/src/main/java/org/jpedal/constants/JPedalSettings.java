/*
 * Stand-in for JPedal's org.jpedal.constants.JPedalSettings (commercial JPedal is served by no
 * registry): the keys of PdfDecoderServer.modifyNonstaticJPedalParameters that PDF2BitmapJPedal sets.
 */
package org.jpedal.constants;

public class JPedalSettings {

	/** String[] {width, height}: the box the page image is fitted into. */
	public static final Integer EXTRACT_AT_PAGE_SIZE = 1;

	/** Boolean: the page size setting wins over the page's own size. */
	public static final Integer PAGE_SIZE_OVERRIDES_IMAGE = 2;

	/** Boolean: the image may be smaller than the box in one dimension (aspect ratio kept). */
	public static final Integer ALLOW_PAGES_SMALLER_THAN_PAGE_SIZE = 3;

	/** Boolean: the scale is computed from the whole-pixel box size. */
	public static final Integer USE_INT_PAGE_SIZE_FOR_SCALING = 4;
}
