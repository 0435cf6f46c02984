/*
 * JPA entity for an image annotation on a page, holding an embedded PagePosition, image, font,
 * size and timestamp strings, and a generated database key. Identity for equals and hashCode comes
 * from the string id, not from dbid.
 */
package de.is2.sign.service.model;

import de.is2.sign.model.signature.PagePosition;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
@Entity
public class ImageAnnotationData
implements Serializable
{
	private static final long		serialVersionUID	= 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	@Embedded
	private PagePosition			position;

	@Size(max = 500)  @Column(length =  500)
	private String					id;

	@Size(max = 500)  @Column(length =  500)
	private String	servertimestamp;
	private String	image;
	private String	font;

	/**
	 * The backquotes make JPA quote the column name, so size reaches the database as a quoted
	 * identifier.
	 */
	@Column(name="`size`")
	private String	size;
	private boolean	moveable	= false;

	/** Two annotations are equal when their ids are equal. */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ImageAnnotationData) {
			return id.equals(((ImageAnnotationData) other).id);
		}
		return false;
	}

	/**
	 * The hash follows equals, so two annotations with the same id collapse into one entry of a
	 * HashSet.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
