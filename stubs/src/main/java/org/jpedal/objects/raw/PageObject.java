/*
 * Stand-in for JPedal's org.jpedal.objects.raw.PageObject (commercial JPedal is served by no
 * registry): a page object ("n g R") that PdfFileReader fills with PDFBox's page dictionary.
 */
package org.jpedal.objects.raw;

import org.apache.pdfbox.pdmodel.PDPage;

public class PageObject {

	private final String ref;
	private int pageNumber;
	private PDPage page;

	public PageObject(String ref) {
		this.ref = ref;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public PDPage getPage() {
		return page;
	}

	public void setPage(PDPage page) {
		this.page = page;
	}
}
