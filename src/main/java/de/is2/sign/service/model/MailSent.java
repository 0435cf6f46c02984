/*
 * Embeds six sets of strings into an owning entity, split by the prefixes emails_, docs_ and sms_
 * and by two suffixes. Each set is an eagerly fetched element collection, so it loads together
 * with its owner, and as a Set it keeps each string at most once.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;

@Embeddable
public class MailSent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty HashSet so the getter returns a usable set until a setter replaces it;
	 * passing null to a setter removes that guarantee.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> emails_unterschriebeneunterlagen = new HashSet<String>();

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> emails_orignalunterlagen = new HashSet<String>();

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> docs_unterschriebeneunterlagen = new HashSet<String>();

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> docs_orignalunterlagen = new HashSet<String>();

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> sms_unterschriebeneunterlagen = new HashSet<String>();

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> sms_orignalunterlagen = new HashSet<String>();

	/**
	 * Returns the live set, not a copy, so callers add entries directly; when the owning entity is
	 * managed, those changes are persisted with it.
	 */
	public Set<String> getEmails_unterschriebeneunterlagen() {
		return emails_unterschriebeneunterlagen;
	}

	/**
	 * Replaces the set reference itself and keeps the argument as given, so later changes to the
	 * caller's set show up here too.
	 */
	public void setEmails_unterschriebeneunterlagen(Set<String> emails_unterschriebeneunterlagen) {
		this.emails_unterschriebeneunterlagen = emails_unterschriebeneunterlagen;
	}

	public Set<String> getEmails_orignalunterlagen() {
		return emails_orignalunterlagen;
	}

	public void setEmails_orignalunterlagen(Set<String> emails_orignalunterlagen) {
		this.emails_orignalunterlagen = emails_orignalunterlagen;
	}

	public Set<String> getDocs_unterschriebeneunterlagen() {
		return docs_unterschriebeneunterlagen;
	}

	public void setDocs_unterschriebeneunterlagen(Set<String> docs_unterschriebeneunterlagen) {
		this.docs_unterschriebeneunterlagen = docs_unterschriebeneunterlagen;
	}

	public Set<String> getDocs_orignalunterlagen() {
		return docs_orignalunterlagen;
	}

	public void setDocs_orignalunterlagen(Set<String> docs_orignalunterlagen) {
		this.docs_orignalunterlagen = docs_orignalunterlagen;
	}

	public Set<String> getSms_unterschriebeneunterlagen() {
		return sms_unterschriebeneunterlagen;
	}

	public void setSms_unterschriebeneunterlagen(Set<String> sms_unterschriebeneunterlagen) {
		this.sms_unterschriebeneunterlagen = sms_unterschriebeneunterlagen;
	}

	public Set<String> getSms_orignalunterlagen() {
		return sms_orignalunterlagen;
	}

	public void setSms_orignalunterlagen(Set<String> sms_orignalunterlagen) {
		this.sms_orignalunterlagen = sms_orignalunterlagen;
	}

}
