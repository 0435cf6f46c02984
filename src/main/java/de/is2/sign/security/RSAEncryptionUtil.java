/*
 * Loads two RSA key sources from classpath key stores through the keystoreUtils bean. One is a
 * certificate whose public key encrypts checksums; the other is a key pair whose private key
 * decrypts checksums and signature-check JSON. init runs after injection and again on every
 * property reload, replacing both key fields. The encrypt and check methods read those fields, so
 * they depend on a load having succeeded. The check methods decrypt hex input and compare it with
 * SHA-256 checksums computed here and with session state, returning false on a mismatch.
 */
package de.is2.sign.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.JSONImageCheck;
import de.is2.sign.service.rest.json.JSONSignatureCheck;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.sign.util.SHA256Checksum;
import de.is2.sign.utils.KeystoreUtils;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.stereotype.Component;

@Component("rsaEncryptionUtil")
@Scope("singleton")
public class RSAEncryptionUtil implements PropertyReloadingWatcher{


	// Password of the key store holding the certificate for public key checksums.
	private final String keystorePasswordPublicKey = "pkstore"; 
	// This is the relative path to the file inside the jar.
	// It can only be loaded with the class loader. 
	private final String keystorePathPublicKey = "classpath:insign-certificate-for-publickey-checksum.jks";
	
	// Passwords of the key store and private key used for biometric data decryption.
	private final String  keystorePasswordBiometricData   = "biostore";
	private final String  privatekeyPasswordBiometricData = "biostorepk";
	// This is the relative path to the file inside the jar.
	// It can only be loaded with the class loader. 
	private final String  keystorePathBiometricData = "classpath:insign-certificate-for-biometricdata-checksum.jks";

	
	// The RSA cipher transformation used for checksum encryption and decryption.
	private String keyEncryptionAlgorithm = "RSA/ECB/PKCS1Padding";

	@Autowired
	@Qualifier("keystoreUtils")
	private KeystoreUtils keyutils;
	
	/**
	 * Stays null until init loads it, and keeps its previous value if a load throws; the methods
	 * below dereference it directly.
	 */
	private Certificate encryptionCertificatePublicKey;
	private KeyPair     encryptionCertificateBiometricData;


	@PostConstruct
	public void init() {
		Log.jlog.info("init biometric metadata encryption...");

		// One try covers both loads, so an exception in the first load skips the second, and both
		// fields keep whatever they held before.
		try {
			this.encryptionCertificatePublicKey = loadCertficateForPublicKeyEnc();
			if (this.encryptionCertificatePublicKey != null) {
				PublicKey p = this.encryptionCertificatePublicKey.getPublicKey();
				Log.jlog.info("public key used for public key signing: " + p.getFormat() + " "
						+ p.getAlgorithm());
			}  else {
				Log.jlog.error("no certificate loaded! Path to file: " + keystorePathPublicKey);
			}


			this.encryptionCertificateBiometricData  = loadKeyPairForBiometricDataDecryption();
			if (this.encryptionCertificateBiometricData != null  ) {
				PrivateKey p = this.encryptionCertificateBiometricData.getPrivate();
				Log.jlog.info("private key used for biometric data decryption signing: " + p.getFormat() + " "
						+ p.getAlgorithm());
			} else {
				Log.jlog.error("no certificate loaded! Path to file: " + keystorePathBiometricData);
			}

		} catch (Exception e) {
			Log.jlog.error("Error loading Keystore from '" + keystorePathBiometricData + "': "
					+ e.getLocalizedMessage());
		}

	}

	public Certificate  loadCertficateForPublicKeyEnc() throws IOException {
		return keyutils.loadCertificate(this.keystorePathPublicKey, this.keystorePasswordPublicKey);
	}

	public KeyPair loadKeyPairForBiometricDataDecryption() throws IOException {
		return keyutils.loadKeyPair(this.keystorePathBiometricData, this.keystorePasswordBiometricData, this.privatekeyPasswordBiometricData);
	}

	/***
	 * Encrypts the given string with the public key of the certificate.
	 * @param datastr data to encrypt
	 * @return hex encoded String that contains the encrypted data. 
	 * @throws Exception
	 */
	public String createEncryptedChecksum(String datastr) throws Exception {

		// Multibyte UTF-8 characters count as several bytes toward the padding limit.
		byte [] data = datastr.getBytes("UTF-8");
		Cipher keycipher = Cipher.getInstance(this.keyEncryptionAlgorithm);
		Key key = getEncryptionCertificatePublicKey().getPublicKey();
		keycipher.init(Cipher.ENCRYPT_MODE, key);
		byte [] encrypteddata = keycipher.doFinal(data);
		// Hex encoding doubles the length; a 2048-bit key gives 256 ciphertext bytes, which become
		// 512 hex characters.
		return getHexString(encrypteddata);
	}

	/**
	 * Checks the encrypted checksum of data.
	 * @param data data whose checksum is checked
	 * @param encryptedChecksum
	 * @return true if and only if the checksum of the block is same as the decrypted checksum.
	 * @throws Exception
	 */
	public boolean checkBlockWithEncryptedChecksum(String data,
			String encryptedChecksum) throws Exception {
		// Null or empty data returns false before encryptedChecksum is decoded or decrypted.
		if (data == null || data.length() == 0)
			return false;

		// Decrypt checksum
		Cipher keyCipher = Cipher.getInstance(this.keyEncryptionAlgorithm);
		Key key = getEncryptionCertificateBiometricData().getPrivate();
		keyCipher.init(Cipher.DECRYPT_MODE, key);
		// The decrypted text must match the string from SHA256Checksum.createChecksum character
		// for character, since equals is used.
		String decryptechecksum = new String  (keyCipher.doFinal(Hex.decode(encryptedChecksum)), "UTF-8");  
		// Calculate checksum of block
		String dataChecksum = SHA256Checksum.createChecksum(data);
		
		// Check equality
		return dataChecksum.equals(decryptechecksum);

	}

	/**
	 * Copies the bitmap and id from signdata, plus docid, into a JSONStoreSignature, then
	 * delegates to the overload below.
	 */
	public boolean checkBlockWithEncryptedJSON(String encryptedJSON, String data, Session session, SignatureData signdata, String encryptedImageCheckJSON, String docid) throws Exception {
		JSONStoreSignature store = new JSONStoreSignature();
		store.setSignatureBitmap(signdata.getSignatureBitmap());
		store.setSignatureid(signdata.getId());
		store.setDocid(docid);
		return checkBlockWithEncryptedJSON(encryptedJSON, data, session, store, encryptedImageCheckJSON);
	}
	

	/**
	 * All six checks are evaluated before they are combined, so every mismatch is logged and not
	 * just the first. A decryption or JSON parse failure throws instead of returning false.
	 */
	public boolean checkBlockWithEncryptedJSON(String encryptedJSON, String data, Session session, JSONStoreSignature store, String encryptedImageCheckJSON) throws Exception {
		if (data == null || data.length() == 0)
			return false;

		// Decrypt signature check JSON
		Cipher keyCipher = Cipher.getInstance(this.keyEncryptionAlgorithm);
		Key key = getEncryptionCertificateBiometricData().getPrivate();
		keyCipher.init(Cipher.DECRYPT_MODE, key);
		// doFinal resets the cipher to its initialized state, which lets the same instance decrypt
		// the image JSON further down.
		String decryptedJSON = new String  (keyCipher.doFinal(Hex.decode(encryptedJSON)), "UTF-8");  

		JSONSignatureCheck signCheck = new ObjectMapper()
				.readValue(decryptedJSON, JSONSignatureCheck.class);
		// Calculate checksum of block
		String dataChecksum     = SHA256Checksum.createChecksum(data);
		boolean checksumCheck   = dataChecksum.equals(signCheck.getChecksum());
		if (!checksumCheck) {
			Log.jlog.error("Signature-Checksums not machting");
		}
		// The session value is the receiver of equals, so a null session one-time password throws
		// instead of giving false.
		boolean checksumPassword = session.getOneTimePassword().equals(signCheck.getOneTimePassword());
		if (!checksumPassword) {
			Log.jlog.error("OneTimePasswords not machting");
		}
		// The ids on the store are the receivers here, so a store without a signature id or doc id
		// throws.
		boolean checkSignature   = store.getSignatureid().equals(session.getActiveSignatureID());
		if (!checkSignature) {
			Log.jlog.error("SignatureIDs not matching");
		}
		boolean checkDocID       = store.getDocid().equals(session.getActiveSignatureDocID());
		if (!checkDocID) {
			Log.jlog.error("DocIDs not matching");
		}
		// The image payload is decrypted only after the other checks; if it fails to decrypt, the
		// method throws even when earlier checks already failed.
		String decryptedImageJSON = new String  (keyCipher.doFinal(Hex.decode(encryptedImageCheckJSON)), "UTF-8");
		JSONImageCheck imageCheck = new ObjectMapper()
				.readValue(decryptedImageJSON, JSONImageCheck.class);
		// The checksum is taken over the bitmap string held in the store, and it is compared with
		// the checksum carried in the decrypted image JSON.
		boolean checkImageChecksum      = SHA256Checksum.createChecksum(store.getSignatureBitmap()).equals(imageCheck.getChecksumImage());
		if (!checkImageChecksum) {
			Log.jlog.error("ImageChecksum not matching");
		}
		boolean checksumPasswordImage = session.getOneTimePassword().equals(imageCheck.getOneTimePassword());
		if (!checksumPasswordImage) {
			Log.jlog.error("OneTimePasswords for Image not machting");
		}
		// All fields have to be true
		return checksumPasswordImage && checkDocID && checkSignature && checksumPassword && checksumCheck && checkImageChecksum;
	}

	/**
	 * Two lowercase hex characters per byte; for example, bytes 0x0A and 0xFF become "0aff".
	 */
	public static String getHexString(byte[] b) throws Exception {
		return new String(Hex.encode(b));
	}

	/**
	 * A reload reruns init, so updated key stores take effect without a restart, and a failed
	 * reload keeps the earlier keys.
	 */
	@Override
	public void propertiesRealoded() {
		init();
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	public Certificate getEncryptionCertificatePublicKey() {
		return encryptionCertificatePublicKey;
	}

	/**
	 * A certificate set here is replaced the next time init runs.
	 */
	public void setEncryptionCertificatePublicKey(
			Certificate encryptionCertificate) {
		this.encryptionCertificatePublicKey = encryptionCertificate;
	}


	public KeyPair getEncryptionCertificateBiometricData() {
		return encryptionCertificateBiometricData;
	}

	/**
	 * A key pair set here is also overwritten by the next init, for example on a property reload.
	 */
	public void setEncryptionCertificateBiometricData(KeyPair encryptionCertificateBiometricData) {
		this.encryptionCertificateBiometricData = encryptionCertificateBiometricData;
	}


}
