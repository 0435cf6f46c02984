/*
 * Value type describing a file kind by extension, category and whether it can be signed. Shared
 * constants cover the known image types, PDF and a placeholder for a missing file. The is* checks
 * compare this instance's extension case-insensitively against those constants. Lombok equality
 * uses all three fields, so an instance loaded from the database equals a constant with the same
 * values. JsonIgnore keeps the checks out of JSON output, and the Transient used here is the
 * java.beans one, not the JPA annotation.
 */
package de.is2.sign.service.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Embeddable
@EqualsAndHashCode
@ToString
public class DocumentType implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Every image constant is marked as not signable; only PDF and MISSING pass true.
	 */
	public static final DocumentType JPG = new DocumentType("jpg", "image", false);
	public static final DocumentType JPEG = new DocumentType("jpeg", "image", false);
	public static final DocumentType TIF = new DocumentType("tif", "image", false);
	public static final DocumentType GIF = new DocumentType("gif", "image", false);
	public static final DocumentType BMP = new DocumentType("bmp", "image", false);
	public static final DocumentType PNG = new DocumentType("png", "image", false);
	public static final DocumentType PDF = new DocumentType("pdf", "document", true);
	
	public static final DocumentType MISSING = new DocumentType("missing-file", "document", true);
	
	/**
	 * Lists each of the eight constants once, visible to the package and subclasses.
	 */
	protected static final DocumentType[] ALL_TYPES = {DocumentType.JPG, DocumentType.JPEG, DocumentType.TIF, DocumentType.GIF,
			DocumentType.BMP, DocumentType.PNG, DocumentType.PDF, DocumentType.MISSING};

	@Column(length = 100)
	@Size(max = 100)
	private String file_extension;

	@Column(length = 200)
	@Size(max = 200)
	private String category;
	
	/**
	 * Package-private field; Lombok still generates its accessor and mutator.
	 */
	@Column
	boolean canbesigned;
	
	/**
	 * JPA needs this no-argument constructor to instantiate the embeddable. It leaves every field
	 * unset.
	 */
	public DocumentType(){}
	public DocumentType(String _file_extension, String _category, boolean _canbesigned){
		this.file_extension=_file_extension;
		this.category=_category;
		this.canbesigned=_canbesigned;
	}
	
	@JsonIgnore
	@Transient
	public boolean isPDF(){
		// Throws NullPointerException when file_extension is null, for example on an instance
		// built by the no-argument constructor. The other checks behave the same way.
		return this.file_extension.equalsIgnoreCase(DocumentType.PDF.getFile_extension());
	}
	@JsonIgnore
	@Transient
	public boolean isJPEG(){
		// Both "jpg" and "jpeg" count as JPEG, in any letter case.
		return this.file_extension.equalsIgnoreCase(DocumentType.JPG.getFile_extension()) || this.file_extension.equalsIgnoreCase(DocumentType.JPEG.getFile_extension());
	}
	@JsonIgnore
	@Transient
	public boolean isPNG(){
		return this.file_extension.equalsIgnoreCase(DocumentType.PNG.getFile_extension());
	}
	@JsonIgnore
	@Transient
	public boolean isGIF(){
		return this.file_extension.equalsIgnoreCase(DocumentType.GIF.getFile_extension());
	}
	@JsonIgnore
	@Transient
	public boolean isTIF(){
		return this.file_extension.equalsIgnoreCase(DocumentType.TIF.getFile_extension());
	}
	@JsonIgnore
	@Transient
	public boolean isBMP(){
		return this.file_extension.equalsIgnoreCase(DocumentType.BMP.getFile_extension());
	}
}
