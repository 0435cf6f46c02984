package de.is2.sign.service.rest;

/**
 * Weg, auf dem eine Unterschrift geleistet wurde; der Name wird im Callback übertragen.
 */
public enum SignaturDurchfuehrungswegIDs {
	/**
	 * Renaming this constant changes the value sent in the callback.
	 */
	MTAN;
}
