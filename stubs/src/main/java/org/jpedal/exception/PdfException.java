/*
 * Stand-in for JPedal's org.jpedal.exception.PdfException (commercial JPedal is served by no
 * registry): the error PdfDecoderServer reports.
 */
package org.jpedal.exception;

public class PdfException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdfException(String message, Throwable cause) {
		super(message, cause);
	}
}
