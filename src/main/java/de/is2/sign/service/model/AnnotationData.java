/*
 * JPA entity for one annotation field on a page, holding an embedded page position, a string id
 * and type, display text, styling strings, boolean flags and an ordered list of allowed values.
 * Equality and hashing use only the string id, so two rows with different dbid but the same id
 * count as equal. Lombok @Data fills in the accessors and toString and leaves the hand-written
 * equals and hashCode in place.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.ICommonAnnotationData;
import de.is2.sign.model.signature.PagePosition;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OrderColumn;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Entity
@Getter
@Setter
public class AnnotationData implements Serializable, ICommonAnnotationData {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	@Embedded
	private PagePosition position;

	@Column(length = 500)
	@Size(max = 500)
	private String id;

	@Column(length = 255)
	@Size(max = 255)
	private String type;
	@Column(length = 500)
	@Size(max = 500)
	private String servertimestamp;

	@Column(length = 10000)
	@Size(max = 10000)
	private String text;
	private String font;
	/**
	 * Backticks make Hibernate quote the column name, so the database reads size as an identifier
	 * and not as a keyword.
	 */
	@Column(name = "`size`")
	private Integer size;
	private Boolean multiline;
	private Boolean readonly;
	private Boolean required;
	private Boolean moveable;
	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<String> possibleValues;
	@Column(length = 100)
	@Size(max = 100)
	private String backgroundcolor;
	@Column(length = 100)
	@Size(max = 100)
	private String bordercolor;
	@Column(length = 100)
	@Size(max = 100)
	private String bordersize;
	@Column(length = 100)
	@Size(max = 100)
	private String borderstyle;
	@Column(length = 10000)
	@Size(max = 10000)
	private String quickinfo;
	@Column(length = 200)
	@Size(max = 200)
	private String visibility;
	@Column(length = 200)
	@Size(max = 200)
	private String textcolor;
	@Column(length = 200)
	@Size(max = 200)
	private String textalign;
	@Column
	private Integer posindex;

	/**
	 * Compares only the id string, so id must be non-null on this object, or a
	 * NullPointerException is thrown.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof AnnotationData) {
			return this.id.equals(((AnnotationData) other).id);
		}
		return false;
	}

	/**
	 * Matches equals by hashing only id, so id must be set before use, and changing it while the
	 * object is in a hash-based set or map makes it impossible to find.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
