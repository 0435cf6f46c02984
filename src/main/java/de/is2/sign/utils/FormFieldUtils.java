package de.is2.sign.utils;

import de.is2.sign.model.signature.SignatureConfig;

import org.springframework.stereotype.Component;

/**
 * Reads and changes the visibility of signature fields. A field is hidden when its visibility is
 * "HIDDEN" or "HIDDEN_BUT_PRINTABLE", or the PDF codes 1 and 3 for them.
 */
@Component("formFieldUtils")
public class FormFieldUtils {

	public boolean isHidden(SignatureConfig field) {
		// A null visibility counts as empty, so a field without visibility is treated as visible.
		String visibility = field.getVisibility() != null ? field.getVisibility().trim() : "";
		return "HIDDEN".equalsIgnoreCase(visibility) || "HIDDEN_BUT_PRINTABLE".equalsIgnoreCase(visibility)
				|| "1".equals(visibility) || "3".equals(visibility);
	}

	public void setVisible(SignatureConfig field) {
		// Replaces any hidden value, numeric codes included.
		field.setVisibility("VISIBLE");
	}
}
