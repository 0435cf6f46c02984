package de.is2.sign.model.signature;

/**
 * Common view of a filled-in field (signature or annotation) placed on a page.
 */
public interface ICommonAnnotationData {

	/**
	 * Lets callers place signatures and annotations on pages without knowing their type.
	 */
	PagePosition getPosition();
}
