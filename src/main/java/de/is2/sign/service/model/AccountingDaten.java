/*
 * JPA entity holding a session id, a mandantenID and the session input text, each bounded by
 * column length and bean validation, with Lombok supplying accessors, equals, hashCode and
 * toString.
 */
package de.is2.sign.service.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Data
@Entity
@EqualsAndHashCode
public class AccountingDaten implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Primitive long, so an entity not yet persisted has id 0, not null.
	 */
	@Getter
	@Id
	@GeneratedValue
	private long dbid;
	
	@Column(length = 255)
	@Size(max = 255)
	@Getter
	@Setter
	private String sessionid;

	@Column(length = 255)
	@Size(max = 255)
	@Getter
	@Setter
	private String mandantenID;
	
	/**
	 * Stored as a large object of up to 5,000,000 characters.
	 */
	@Lob
	@Column(length = 5000000)
	@Size(max = 5000000)
	@Getter
	@Setter
	private String sessionInput;

}
