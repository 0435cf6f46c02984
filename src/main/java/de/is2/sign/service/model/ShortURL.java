/*
 * Persists one short link: a generated database key, the short id, the target URL and its creation
 * time. @Data equality covers all four fields.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A shortened link: the short id and the full URL it stands for.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShortURL implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Declared unique, so inserting a second row with an existing short id fails.
	 */
	@Column(length = 100, unique = true)
	@Size(max = 100)
	private String id;

	@Column(length = 32000)
	@Size(max = 32000)
	private String url;

	@Temporal(TemporalType.TIMESTAMP)
	private Date created;
}
