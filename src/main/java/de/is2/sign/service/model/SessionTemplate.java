package de.is2.sign.service.model;

import java.util.Set;

import lombok.Data;

/**
 * A session stored as template, as listed in the gallery: its id, name, owner and the groups it
 * is shared with (null when shared with none).
 */
@Data
public class SessionTemplate {
	private String sessionid;
	private String displayName;
	private String owner;
	private Set<String> share;
}
