/*
 * Checked exception type that carries a message and, through the second constructor, an underlying
 * cause passed on to Exception.
 */
package de.is2.insign.fieldparser;

/**
 * Excption when parsing InSign Signature/Annotation field tags
 * 
 *
 */
public class InSignFieldTagsMissConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InSignFieldTagsMissConfigurationException(String message) {
		super(message);
	}

	public InSignFieldTagsMissConfigurationException(String string,
			Throwable e) {
		super(string,e);
	}

}
