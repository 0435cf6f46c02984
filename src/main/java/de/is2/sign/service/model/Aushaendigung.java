/*
 * JPA entity recording one handover: recipient email addresses and SMS numbers, document ids and
 * types, a size for each document, creation and confirmation timestamps, a confirmation token, the
 * user IP, and zip info with a password. All collections are loaded together with the entity and
 * start empty, so a new instance never has null collections.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class Aushaendigung implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The setter is suppressed, so only the JPA provider assigns the generated id.
	 */
	@Id
	@GeneratedValue
	@Getter
	@Setter(AccessLevel.NONE)
	private Long dbid;

	/**
	 * Primitive boolean, false unless set.
	 */
	private boolean abschliesen;

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> email = new HashSet<>();
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> sms = new HashSet<>();

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> docids = new HashSet<>();
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> typen = new HashSet<>();
	@ElementCollection(fetch = FetchType.EAGER)
	@MapKeyColumn
	private Map<String, Integer> docSize = new HashMap<>();

	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;
	/**
	 * Unlike most of the collections, this timestamp starts as null and stays null unless it is
	 * set.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date bestaetigtTimestamp;
	private String bestaetigungsToken;
	private String userIP;

	private String zipInfo;
	private String zipPw;

}
