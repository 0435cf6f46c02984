/*
 * Server-side callback event identifiers, usable wherever an IServerSideCallBackEventIDs is
 * expected.
 */
package de.is2.sign.service.rest;

public enum ServerSideCallBackEventIDs implements IServerSideCallBackEventIDs {
	EXTERNBEARBEITUNGFERTIG,
	VORGANGABGESCHLOSSEN,
	SIGNATURERSTELLT,
	SESSIONREMINDER,
	EXTERNREMINDER,
	SINGLEEXTERNALUSERCOMPLETEDPROCESSING;
}
