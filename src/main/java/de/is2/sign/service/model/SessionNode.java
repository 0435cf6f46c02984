/*
 * Stores one row per id that binds a user ID and a node string, with an optional customer ID and
 * pairing code and a last-touched timestamp. The three-argument constructor fills the required
 * columns and stamps the current time. touch changes only the in-memory value, so the entity must
 * be saved before the new time reaches the database.
 */
package de.is2.sign.service.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * JPQL queries must refer to this type by the entity name sessionnode.
 */
@Entity(name = "sessionnode")
public class SessionNode {

	@Id
	@Column(nullable = false)
	private String id;

	@Column
	private String customerID;

	@Column(nullable = false)
	private String node;

	@Column(nullable = false)
	private String userID;

	@Column
	private String pairingCode;

	@Temporal(TemporalType.TIMESTAMP)
	private Date touched;

	public SessionNode(String id, String node, String userID) {
		super();
		this.id = id;
		this.node = node;
		this.userID = userID;
		touch();
	}

	/**
	 * JPA needs this no-argument constructor to build rows it loads; touched stays null until
	 * touch or setTouched is called.
	 */
	public SessionNode() {
		super();

	}

	public void touch() {
		touched = new Date();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPairingCode() {
		return pairingCode;
	}

	public void setPairingCode(String pairingCode) {
		this.pairingCode = pairingCode;
	}

	public Date getTouched() {
		return touched;
	}

	public void setTouched(Date touched) {
		this.touched = touched;
	}

}
