/*
 * JPA entity that stores one binary image blob under a generated database key.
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
import lombok.ToString;

/**
 * Equality, hash code and toString use only dbid, so two unsaved instances, both with a null dbid,
 * compare equal, and the byte array never appears in toString output.
 */
@Data
@EqualsAndHashCode(of = { "dbid" })
@ToString(of = { "dbid" })
@Entity
public class ImageStorage	implements Serializable{

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long dbid;
	
	// Capped at 50,000,000 bytes both by bean validation and by the column length.
	@Lob  @Column(length =  50000000)  @Size(max = 50000000)
	private byte[] binarydata;

	
}
