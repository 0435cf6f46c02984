package de.is2.sign.engine;

/**
 * Encrypts the biometric signature meta data before it is embedded in the PDF.
 */
public interface ISignMetaEncryptor {

	/**
	 * Returns the encrypted bytes; any failure is reported as SignEngineException.
	 */
	byte[] encrypt(byte[] data) throws SignEngineException;
}
