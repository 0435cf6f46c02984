package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * One accounting event (e.g. session created, downloaded, completed) with its document and
 * signature counts, for the statistics. Event, tenant, user and session id together are the key
 * (the entity is its own id class, so the DAO finds an entry by an instance).
 */
@Entity
@Data
public class Auswertung implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(length = 200)
	@Size(max = 200)
	private String id;

	@Id
	@Column(length = 100)
	@Size(max = 100)
	private String event;

	@Id
	@Column(length = 200)
	@Size(max = 200)
	private String mandantenID;

	@Id
	@Column(length = 200)
	@Size(max = 200)
	private String userID;

	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	/**
	 * Counts are wrappers and may be null when not recorded.
	 */
	private Integer docCount;

	private Integer signCount;
}
