package de.is2.sign.service.annotation;

/**
 * Types of the annotations and form fields shown on a document; the names are the type strings
 * the client sends.
 */
public enum ANNOTATIONTYPE {
	signature,
	signature_marker,
	image,
	checkbox,
	radio,
	/**
	 * AnnotationProcessor builds these names as "annotation_marker_" plus the configured field
	 * type.
	 */
	annotation_marker_marker,
	annotation_marker_text,
	annotation_marker_checkbox,
	annotation_marker_combo
}
