package de.is2.sign.engine;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import lombok.Data;

/**
 * A loaded keystore with the private key of its single alias and that key's certificate chain.
 */
@Data
public class KeyData {
	private KeyStore ks;
	private PrivateKey key;
	private Certificate[] chain;
}
