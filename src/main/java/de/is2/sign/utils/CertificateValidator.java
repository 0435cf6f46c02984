/*
 * Classifies an X.509 certificate chain, whose first certificate is the signer, into one of four
 * integer results. validate first tests the first certificate for a self-signature. It then builds
 * a PKIX path, checked by a BouncyCastle validator against the trust anchors in the running JVM's
 * cacerts file. Any exception becomes COULD_NOT_VERIFY. The trust store is reread from disk on
 * every chain check, and no state is kept between calls.
 */
package de.is2.sign.utils;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

@Component
public class CertificateValidator {

	// certificate chain valid
	public static final int CHAIN_VALID = 1;

	// self signed
	public static final int SELF_SIGNED = 0;

	// could not verify signer certificate
	public static final int COULD_NOT_VERIFY = -1;

	// certificate chain invalid
    public static final int CHAIN_NOT_VALID = -2;

	/**
	 * Type name passed to CertificateFactory.getInstance when the list is turned into a CertPath.
	 */
	public static final String TYPE_CERTIFICATE_FACTORY = "X.509";

	public static final String ALGORITHM_CERT_PATH_VALIDATOR = "PKIX";

	/**
	 * Results order by confidence: 1 is a valid chain, 0 is self-signed, -1 is undecided and -2 is
	 * rejected by PKIX. A self-signed first certificate returns 0 before any trust check, so a
	 * self-signed root that is also in cacerts still yields SELF_SIGNED.
	 */
	public int validate(List<? extends Certificate> certificates) {
		Log.jlog.debug("validating certificate chain...");
		// A null or empty list cannot be verified.
		if (certificates == null || certificates.size() < 1) {
			Log.jlog.debug("certificate chain is empty");
			return COULD_NOT_VERIFY;
		}
		try {
			if (selfSigned(certificates.get(0))) {
				Log.jlog.debug("certificate is self signed");
				return SELF_SIGNED;
			}
			if (certChainValid(certificates)) {
				Log.jlog.debug("certificate chain is valid");
				return CHAIN_VALID;
			}
			Log.jlog.debug("certificate chain is not valid");
			return CHAIN_NOT_VALID;
		} catch (Exception e) {
			// Any failure while checking lands here, such as a missing algorithm, an unreadable
			// trust store or a list that CertificateFactory refuses. It does not mean the chain is
			// bad.
			Log.jlog.debug("validation of certificate chain failed - certificate chain may still be valid", e);
			return COULD_NOT_VERIFY;
		}
	}

	/**
	 * A certificate counts as self-signed when its signature verifies with its own public key.
	 * Key, certificate and signature errors all mean no, while a missing algorithm or provider
	 * propagates to validate.
	 */
	private boolean selfSigned(Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException {
		try {
			cert.verify(cert.getPublicKey());
			return true;
		} catch (InvalidKeyException e) {
			Log.jlog.debug("cert is not self signed", e);
			return false;
		} catch (CertificateException e) {
			Log.jlog.debug("cert is not self signed", e);
			return false;
		} catch (SignatureException e) {
			Log.jlog.debug("cert is not self signed", e);
			return false;
		}
	}

	// creates a CertPath from the certificate chain and validates it with trustAnchors
	// made from cacerts (java truststore)
    private boolean certChainValid(List<? extends Certificate> chain) throws NoSuchAlgorithmException,
            CertificateException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        // A fresh provider instance is passed directly, so it need not be registered with
        // Security. Only the validator uses it; CertificateFactory uses the default providers.
        Provider provider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
		CertPathValidator validator = CertPathValidator.getInstance(ALGORITHM_CERT_PATH_VALIDATOR, provider);
		final CertPath certPath = CertificateFactory.getInstance(TYPE_CERTIFICATE_FACTORY).generateCertPath(chain);
		// PKIXParameters takes every trusted-certificate entry of the key store as an anchor. It
		// throws InvalidAlgorithmParameterException if there are none, which validate reports as
		// COULD_NOT_VERIFY.
		final PKIXParameters params = new PKIXParameters(getTrustStore());
		// revocation checks via OCSP and CRLs are disabled
		params.setRevocationEnabled(false);
		try {
			validator.validate(certPath, params);
			return true;
		} catch (CertPathValidatorException e) {
			Log.jlog.debug("cert path validation failed", e);
			return false;
		}
	}

	private KeyStore getTrustStore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {

		// replace binds to the literal only, so just the suffix gets platform separators while
		// java.home is used as given.
		String locationTrustStore = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
		FileInputStream is = new FileInputStream(locationTrustStore);
		try {
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			String password = "changeit";
			keystore.load(is, password.toCharArray());
			return keystore;
		} finally {
			if (Collections.singletonList(is).get(0) != null) {
				is.close();
			}
		}
	}

}
