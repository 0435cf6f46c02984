/*
 * Request payload for one uploaded document. Lombok @Data generates its accessors. @NotNull marks
 * the fields that uploadDocuments always fills, while the download credentials are left unset
 * there.
 */
package de.is2.sign.qes.impl.webid.data;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class QESWebIDDocumentData {

	public enum QESSetType {
		transfer,
		download;
	}

	@NotNull
	private String customer_nr;
	@NotNull
	private String customer_passwd;
	@NotNull
	private String action_id;
	@NotNull
	private String file_name;
	@NotNull
	private String file_type;
	@NotNull
	private QESSetType set_type;
	@NotNull
	private String file_data;
	@NotNull
	private String mime_type;
	@NotNull
	private String suffix;
	private String download_user;
	private String download_passwd;
	/**
	 * Used with document_index so the receiver can tell which document of the batch this is, for
	 * example index 2 of 3.
	 */
	private int document_count;
	private int document_index;
	private String document_name;
	private int document_stamp_page;
}
