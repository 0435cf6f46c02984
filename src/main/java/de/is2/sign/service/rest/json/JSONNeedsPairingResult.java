/*
 * Tells a client whether a device still has to be paired and lists the devices already paired,
 * alongside the inherited JSONBasicResult fields.
 */
package de.is2.sign.service.rest.json;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.validation.constraints.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class JSONNeedsPairingResult extends JSONBasicResult{

	private static final long serialVersionUID = 1L;
	
	/**
	 * A primitive boolean is never null, so an unset value is sent as false rather than left out.
	 */
	@NotNull
    @DocumentedType("Pairing nötig?")
    private boolean needsPairing;

	@DocumentedType("Gepaarte Geräte")
	private List<JSONPairedDeviceInfo> pairedDevices;	   
	
	public boolean isNeedsPairing() {
		return needsPairing;
	}

	public List<JSONPairedDeviceInfo> getPairedDevices() {
		return pairedDevices;
	}	 
	
	public void setNeedsPairing(boolean needsPairing) {
		this.needsPairing = needsPairing;
	}

	public void setPairedDevices(List<JSONPairedDeviceInfo> pairedDevices) {
		this.pairedDevices = pairedDevices;
	}

	/**
	 * The list is printed through its own toString; a null list appears as "null".
	 */
	@Override
	public String toString() {
		return "JSONNeedsPairingResult(needsPairing=" + this.isNeedsPairing() + ", pairedDevices=" + this.getPairedDevices() + ")";
	}
}
