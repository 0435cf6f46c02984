/*
 * Result listing the devices paired with a session, alongside the inherited error fields, which
 * also count in equals and hashCode.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Die mit einer Session gepaarten Geräte.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DocumentedType("Gepaarte Geräte einer Session")
public class JSONPairedDevices extends JSONBasicResult {

	private static final long serialVersionUID = 1L;

	@DocumentedType("Gepaarte Geräte")
	private List<JSONPairedDeviceInfo> devices;
}
