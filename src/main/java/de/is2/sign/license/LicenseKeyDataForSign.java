package de.is2.sign.license;

import lombok.Data;

/**
 * Container for signing the product key (provided with private key pem, returns LicenseKeyData).
 */
@Data
public class LicenseKeyDataForSign {
	/**
	 * The key data to be signed. signLicense fills in its signature.
	 */
	private LicenseKeyData key;
	/**
	 * PEM text whose first object must parse to a KeyPair, otherwise signing fails.
	 */
	private String privatekeypem;

	public LicenseKeyData getKey() {
		return key;
	}
	public String getPrivatekeypem() {
		return privatekeypem;
	}
	public void setKey(LicenseKeyData key) {
		this.key = key;
	}
	public void setPrivatekeypem(String privatekeypem) {
		this.privatekeypem = privatekeypem;
	}
}
