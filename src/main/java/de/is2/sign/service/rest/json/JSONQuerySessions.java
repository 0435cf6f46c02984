/*
 * Optional filters for the admin session list: a range of last-modified dates as dd.MM.yyyy
 * strings and a single user ID. As the field docs say, each may be left null.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Filter der Vorgangsliste für Admins.
 */
@Data
@DocumentedType("Filter für die Vorgangsliste")
public class JSONQuerySessions implements Serializable {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Frühestes Datum der letzten Änderung (dd.MM.yyyy). Optional.")
	private String startdate;

	@DocumentedType("Spätestes Datum der letzten Änderung (dd.MM.yyyy). Optional.")
	private String enddate;

	@DocumentedType("Nur Vorgänge dieses Users. Optional.")
	private String userid;
}
