package de.is2.sign.service.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import de.is2.sign.service.Log;

/**
 * A product (e.g. an insurance contract) of a session that groups its documents.
 */
@Entity
@Getter
@Setter
public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Caller-given product id, separate from the generated dbid; the column has no unique
	 * constraint.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String id;

	@Column(length = 500)
	@Size(max = 500)
	private String displayname;

	/**
	 * Never null, for callers that display or concatenate the name.
	 */
	public String getDisplaynameNullAsEmpty() {
		return displayname == null ? "" : displayname;
	}

	/**
	 * Called when the session is deleted; a product holds no data outside its row.
	 */
	public void delete() {
		Log.jlog.info("Deleting product with id '" + id + "'");
	}

	@Override
	public String toString() {
		// Lists the fields by hand, so a new field appears here only if added.
		return "Product(dbid=" + dbid + ", id=" + id + ", displayname=" + displayname + ")";
	}
}
