/*
 * Fixed set of process step event identifiers; ordinal values follow declaration order.
 */
package de.is2.sign.service.rest;

public enum ProcessStepEventIDs {
	none,
	zusammenfassung,
	inprogress,
	authorization,
	setup,
	configured,
	upload,
	close,
	beenden,
	abbrechen,
	vorgangsverwaltung;
}
