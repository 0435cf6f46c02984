/*
 * Embedded value whose columns live in the owning entity's table, holding a timestamp, an IP
 * string and a set of document ids.
 */
package de.is2.sign.service.model;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;

@Embeddable
public class SummaryExtern implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Date externTimestamp;
	private String externUserIp;
	/**
	 * The ids go to a separate collection table and are loaded with the owner; the LinkedHashSet
	 * keeps insertion order and drops duplicates.
	 */
	@ElementCollection(fetch=FetchType.EAGER)
    private Set<String> externDocids = new LinkedHashSet<>();

	public Date getExternTimestamp() {
		return externTimestamp;
	}

	public void setExternTimestamp(Date externTimestamp) {
		this.externTimestamp = externTimestamp;
	}

	public String getExternUserIp() {
		return externUserIp;
	}

	public void setExternUserIp(String externUserIp) {
		this.externUserIp = externUserIp;
	}

	public Set<String> getExternDocids() {
		return externDocids;
	}

	public void setExternDocids(Set<String> externDocids) {
		this.externDocids = externDocids;
	}


}
