package de.is2.sign.qes.impl.idnow.data;

import lombok.Data;

/**
 * A document definition of the IDnow account (a slot documents are uploaded into).
 */
@Data
public class QESIDnowDocumentDefinitionData {

	/**
	 * View policy under which the user may sign without further conditions.
	 */
	public static final String QESVIEWPOLICYTYPE_DEFAULT = "default";

	private String identifier;
	private String name;
	private String mimeType;
	private boolean optional;
	private String viewPolicy;
	/**
	 * Equals N of the identifier documentN, so slots sort in upload index order.
	 */
	private int sortOrder;
}
