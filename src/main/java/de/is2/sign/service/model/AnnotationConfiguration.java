package de.is2.sign.service.model;

import de.is2.sign.model.signature.IFieldConfiguration;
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
import lombok.EqualsAndHashCode;

/**
 * Configuration of a form field (text, checkbox, list ...) of a document, read from the PDF, from
 * signature tags or given by the caller. Equality rests on id only.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
public class AnnotationConfiguration implements Serializable, IFieldConfiguration {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * The id is the equality key, so changing it while the object is in a HashSet strands it
	 * there.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String id;

	/** Id of the field this one was derived from (e.g. the PDF field of a widget). */
	@Column(length = 500)
	@Size(max = 500)
	private String baseid;

	@Embedded
	private PagePosition position;

	/**
	 * The suffixes checkbox, radio and combo select special handling in AnnotationProcessor.
	 */
	@Column(length = 255)
	@Size(max = 255)
	private String type;

	@Column(length = 10000)
	@Size(max = 10000)
	private String defaulttext;

	@ElementCollection(fetch = FetchType.EAGER)
	@OrderColumn
	private List<String> possibleValues;

	/**
	 * Wrappers may be null; callers read required through BooleanUtils.isTrue, so null means not
	 * required.
	 */
	private Boolean required;
	private Boolean readonly;
	private Boolean multiline;
	private Integer posindex;
	private Integer maxlen;
	private Integer exactlen;
	private String font;
	/**
	 * Quoted column name, since size is a reserved word in some SQL dialects.
	 */
	@Column(name = "`size`")
	private Integer size;

	@Column(length = 10000)
	@Size(max = 10000)
	private String script;
	/**
	 * A null background colour makes the field transparent in the JSON view.
	 */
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
}
