/*
 * JPA entity for one server-side callback: the target uri and the session and node ids it
 * concerns, with a retry counter and an issue time.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@NoArgsConstructor
public class ServerSideCallbackEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sets issued to the current epoch time in milliseconds and retryCount to zero; dbid stays
	 * null until the entity is persisted.
	 */
	public ServerSideCallbackEntity(String uri, String sessionid, String nodeid) {
		this.uri = uri;
		this.sessionid = sessionid;
		this.nodeid = nodeid;
		this.issued = new Date().getTime();
		this.retryCount = 0;
	}

	@Id
	@GeneratedValue
	private Long dbid;

	@Column(length = 50000)
	@Size(max = 50000)
	private String uri;

	@Column(length = 200)
	@Size(max = 200)
	private String sessionid;

	@Column(length = 200)
	@Size(max = 200)
	private String nodeid;

	private long retryCount;

	private long issued;
}
