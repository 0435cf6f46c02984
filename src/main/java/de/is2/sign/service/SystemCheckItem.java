package de.is2.sign.service;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One entry of the system check list: the name shown, the id that selects the check
 * (/admin/systemcheck/{id}) and an optional parameter passed to it.
 */
@Data
@AllArgsConstructor
public class SystemCheckItem {
	private String displayName;
	private String id;
	private String param;
}
