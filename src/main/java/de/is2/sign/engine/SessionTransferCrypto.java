/*
 * Reads a JSON array of keystore entries, picks the first one flagged as default, and loads its
 * certificate; this runs once at startup and again each time properties are reloaded. getKeyCipher
 * makes a fresh AES key, encrypts the key's raw bytes with the certificate's RSA public key, and
 * returns the encrypted key along with a ready data cipher. getDecryptCipher reverses this: it
 * uses a private key from the default keystore, or from one the caller names, to recover the AES
 * key, and an optional RSA-encrypted IV to set up the data cipher. The keystore fields and the
 * certificate are shared state written only by init, so the cipher methods depend on init having
 * succeeded.
 */
package de.is2.sign.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;
import de.is2.sign.utils.KeystoreUtils;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class SessionTransferCrypto implements PropertyReloadingWatcher {

	@Value("${session.transfer.properties.path}")
	private String sessionTransferPropertiesPath;

	/**
	 * Copied from the default entry by init. These stay null until a default is found, and a
	 * reload with no default keeps the earlier values.
	 */
	private String keystorePassword;
	private String keystorePath;
	private String privatekeyPassword;

	/**
	 * Used both to encrypt the AES key for export and to unwrap it on import, so both sides must
	 * agree on it.
	 */
	private String keyEncryptionAlgorithm = "RSA/ECB/PKCS1Padding";


	/**
	 * Chosen for decryption when an encrypted IV is supplied, and always used for new encryptions.
	 */
	private String dataEncryptionAlgorithmV2 = "AES/CBC/PKCS7Padding";

	/**
	 * Chosen for decryption when no IV is supplied; its text before the first slash also names the
	 * key generator's algorithm.
	 */
	private String dataEncryptionAlgorithm = "AES/ECB/PKCS7Padding";


	private int dataKeyLengthInBits = 256;

	@Autowired
	@Qualifier("keystoreUtils")
	private KeystoreUtils keyutils;

	private Certificate encryptionCertificate;

	/**
	 * Holds one entry per JSON object, in file order; it is rebuilt on every init.
	 */
	private List<TransferCryptoProperty> encryptionProperties;

	@PostConstruct
	public void init() {
		Log.jlog.info("init export/import encryption...");

		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			byte[] propertiesInBytes;

			// A value such as "classpath:transfer.json" is looked up as the resource
			// "transfer.json"; any other value is opened as a file path.
			if (sessionTransferPropertiesPath.startsWith("classpath:")) {
				propertiesInBytes = IOUtils.toByteArray(
						new ClassPathResource(sessionTransferPropertiesPath
								.substring("classpath:".length()))
								.getInputStream());
			} else {
				try (FileInputStream input = new FileInputStream(
						sessionTransferPropertiesPath)) {
					propertiesInBytes = IOUtils.toByteArray(input);
				}
			}

			// The JSON must be a top-level array of objects, or readValue throws and the catch
			// below only logs.
			Map[] properties = mapper.readValue(propertiesInBytes, Map[].class);
			this.initEncryptionProperties(properties);

			// The first entry with default true wins. If none is flagged, the keystore fields keep
			// whatever they held before.
			for (TransferCryptoProperty encryptionProperty : this.encryptionProperties) {
				if (encryptionProperty.isDefault) {
					this.keystorePassword = encryptionProperty
							.getKeystorePassword();
					this.keystorePath = encryptionProperty.getKeystorePath();
					this.privatekeyPassword = encryptionProperty
							.getPrivatekeyPassword();
					break;
				}
			}

			Certificate cert = keyutils.loadCertificate(this.keystorePath, keystorePassword);

			// Falls back to reading the same path as PEM when it yields no keystore certificate.
			encryptionCertificate = (cert!=null)?cert:keyutils.loadCertificateFromPEM(this.keystorePath, keystorePassword);

			if (encryptionCertificate != null) {
				PublicKey publicKey = encryptionCertificate.getPublicKey();
				Log.jlog.info(SessionTransferCrypto.class.getName()
						+ ": public key used: " + publicKey.getFormat() + " "
						+ publicKey.getAlgorithm());
			}else{
				Log.jlog.error(SessionTransferCrypto.class.getName()
						+ ": no certificate loaded! Path to file: "
						+ this.keystorePath);
			}
		} catch (Exception e) {
			// Every failure is swallowed here, so the bean still starts; the certificate may then
			// be null or still hold the value from before the reload.
			Log.jlog.error(SessionTransferCrypto.class.getName()
					+ ": Error loading Keystore from '" + keystorePath + "': "
					+ e.getLocalizedMessage());
		}

	}

	public SecretKey generateSecretKey() throws Exception {
		// Takes the text before the first slash, so "AES/ECB/PKCS7Padding" gives "AES". A name
		// without a slash makes indexOf return -1 and substring throw.
		String alg = dataEncryptionAlgorithm.substring(0,
				dataEncryptionAlgorithm.indexOf('/'));
		KeyGenerator kgen = KeyGenerator.getInstance(alg);
		kgen.init(dataKeyLengthInBits);
		return kgen.generateKey();
	}

	public Cipher getEncryptCipher(SecretKey secretKey) throws Exception {
		Cipher datacipher = Cipher.getInstance(dataEncryptionAlgorithmV2);

		// This check only logs. It does not stop the method, so a 256-bit key under a lower limit
		// fails at init below instead.
		int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
		if (maxKeyLen <= 128) {
			Log.jlog.fatal(SessionTransferCrypto.class.getName()
					+ ": maximum allowed key size by vm security is "
					+ maxKeyLen
					+ "(bits) and should be more than 128!"
					+ "\nSee http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html for Info on enabling unlimited cryptographic strength.");
		}
		// No IV is passed, so for CBC the provider makes a random one; the caller must read it
		// through getIV() to let the other side decrypt.
		datacipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return datacipher;
	}

	/**
	 * Each null keystore argument falls back to the matching default field. A null wrappedIV
	 * selects the IV-less algorithm.
	 */
	public Cipher getDecryptCipher(byte[] wrappedKey,byte[] wrappedIV,String keystorePath, String keystorePassword,
			String privatekeyPassword) throws Exception {

		Cipher keyCipher = Cipher.getInstance(keyEncryptionAlgorithm);
		keyCipher.init(Cipher.UNWRAP_MODE, this.getPrivateKey(
				(keystorePath == null) ? this.keystorePath : keystorePath,
				(keystorePassword == null) ? this.keystorePassword : keystorePassword,
				(privatekeyPassword == null) ? this.privatekeyPassword : privatekeyPassword));

		// Accepts the bytes produced by getKeyCipher's doFinal, which are the raw AES key
		// encrypted with RSA.
		Key keyForData = keyCipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);

		Cipher maincipher = Cipher.getInstance(wrappedIV!=null?dataEncryptionAlgorithmV2:dataEncryptionAlgorithm);

		if (wrappedIV!=null){
			// The IV was plainly RSA-encrypted rather than wrapped as a key, and a cipher left in
			// UNWRAP_MODE cannot doFinal. That is why the cipher is re-initialised here with the
			// private key loaded again.
			keyCipher.init(Cipher.DECRYPT_MODE, this.getPrivateKey(
					(keystorePath == null) ? this.keystorePath : keystorePath,
					(keystorePassword == null) ? this.keystorePassword : keystorePassword,
							(privatekeyPassword == null) ? this.privatekeyPassword : privatekeyPassword));

			byte[] iv=keyCipher.doFinal(wrappedIV);
			maincipher.init(Cipher.DECRYPT_MODE, keyForData,new IvParameterSpec(iv));
		}else{
			maincipher.init(Cipher.DECRYPT_MODE, keyForData);
		}
		return maincipher;
	}


	/**
	 * Each call makes a new AES key. The caller sends getEncryptedKey() along with the data, plus
	 * the IV from getCipher4Encrypt() when it uses CBC.
	 */
	public KeyCipher getKeyCipher() throws Exception{
		SecretKey secretKey = this.generateSecretKey();
		Cipher keycipher = Cipher.getInstance(keyEncryptionAlgorithm);

		keycipher.init(Cipher.ENCRYPT_MODE, this.getEncryptionCertificate()
				.getPublicKey());

		// After doFinal the RSA cipher is back in its initialised state, so the cipher stored
		// below can encrypt again with the same public key.
		byte[] encryptedkey = keycipher.doFinal(secretKey.getEncoded());

		KeyCipher keyCipher= this.new KeyCipher();
		keyCipher.setSecretKey(secretKey);
		keyCipher.setCipher4Key(keycipher);
		keyCipher.setEncryptedKey(encryptedkey);
		keyCipher.setCipher4Encrypt(this.getEncryptCipher(secretKey));
		return keyCipher;
	}


	private Key getPrivateKey(final String keystorePath, final String keystorePassword, final String privatekeyPassword) throws Exception {
		final KeyPair loadKeyPair;
		// Because && binds tighter than ||, this reads (path differs) or (password differs). For
		// example, the same path with another password loads the caller's values, including their
		// private-key password.
		if (keystorePath != null && !keystorePath.equals(this.keystorePath)
				|| keystorePassword != null
				&& !keystorePassword.equals(this.keystorePassword)) {
			loadKeyPair = keyutils.loadKeyPair(keystorePath, keystorePassword, privatekeyPassword);
			return loadKeyPair.getPrivate();
		} else {
			loadKeyPair = keyutils.loadKeyPair(this.keystorePath,
					this.keystorePassword, this.privatekeyPassword);
			return loadKeyPair.getPrivate();
		}
	}

	@SuppressWarnings("rawtypes")
	public void initEncryptionProperties(Map[] properties) {
		// Replaces the previous list rather than appending to it.
		this.encryptionProperties = new ArrayList<>(properties.length);
		for (Map map : properties) {
			TransferCryptoProperty property = new TransferCryptoProperty();
			// "default" must be a JSON boolean, or the cast throws ClassCastException; leaving it
			// out counts as false.
			property.isDefault = (map.get("default") != null) ? (boolean) map
					.get("default") : false;
			// A missing key makes get return null and toString throw, which init then logs as a
			// keystore error.
			property.keystorePassword = map.get(
					"session.transfer.keystore.password").toString();
			property.keystorePath = map.get("session.transfer.keystore.path")
					.toString();
			property.privatekeyPassword = map.get(
					"session.transfer.keystore.privatekey.password").toString();
			this.encryptionProperties.add(property);
		}
	}

	@Override
	public void propertiesRealoded() {
		// Re-reads the whole properties file so that a changed default entry or keystore takes
		// effect.
		this.init();
	}

	// ### GETTER & SETTER

	public String getSessionTransferPropertiesPath() {
		return sessionTransferPropertiesPath;
	}

	public void setSessionTransferPropertiesPath(
			String sessionTransferPropertiesPath) {
		this.sessionTransferPropertiesPath = sessionTransferPropertiesPath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	public String getDataEncryptionAlgorithmV2() {
		return dataEncryptionAlgorithmV2;
	}

	public void setDataEncryptionAlgorithmV2(String dataEncryptionAlgorithmV2) {
		this.dataEncryptionAlgorithmV2 = dataEncryptionAlgorithmV2;
	}

	public String getDataEncryptionAlgorithm() {
		return dataEncryptionAlgorithm;
	}

	public void setDataEncryptionAlgorithm(String dataEncryptionAlgorithm) {
		this.dataEncryptionAlgorithm = dataEncryptionAlgorithm;
	}

	public int getDataKeyLengthInBits() {
		return dataKeyLengthInBits;
	}

	public void setDataKeyLengthInBits(int dataKeyLengthInBits) {
		this.dataKeyLengthInBits = dataKeyLengthInBits;
	}

	/**
	 * Null if init found no certificate; getKeyCipher then fails when it reads the public key.
	 */
	public Certificate getEncryptionCertificate() {
		return encryptionCertificate;
	}

	public void setEncryptionCertificate(Certificate encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}

	public List<TransferCryptoProperty> getEncryptionProperties() {
		return encryptionProperties;
	}

	// ### INNER CLASSES

	public class TransferCryptoProperty {

		/**
		 * Filled from the JSON field "default"; only the first entry set to true is used by init.
		 */
		private boolean isDefault;

		private String keystorePassword;
		private String keystorePath;
		private String privatekeyPassword;

		public boolean isDefault() {
			return isDefault;
		}

		public void setDefault(boolean isDefault) {
			this.isDefault = isDefault;
		}

		public String getKeystorePassword() {
			return keystorePassword;
		}

		public void setKeystorePassword(String keystorePassword) {
			this.keystorePassword = keystorePassword;
		}

		public String getKeystorePath() {
			return keystorePath;
		}

		public void setKeystorePath(String keystorePath) {
			this.keystorePath = keystorePath;
		}

		public String getPrivatekeyPassword() {
			return privatekeyPassword;
		}

		public void setPrivatekeyPassword(String privatekeyPassword) {
			this.privatekeyPassword = privatekeyPassword;
		}

	}

	/**
	 * Bundles the output of getKeyCipher: the AES key, its RSA-encrypted form, the RSA cipher that
	 * produced it, and the data cipher set up with that key.
	 */
	public class KeyCipher {

		private Cipher cipher4Key;
		private Cipher cipher4Encrypt;
		private SecretKey secretKey;
		/**
		 * Holds the RSA-encrypted key bytes that getDecryptCipher expects as wrappedKey.
		 */
		private byte[] encryptedKey;

		public Cipher getCipher4Key() {
			return cipher4Key;
		}

		public void setCipher4Key(Cipher cipher4Key) {
			this.cipher4Key = cipher4Key;
		}

		public Cipher getCipher4Encrypt() {
			return cipher4Encrypt;
		}

		public void setCipher4Encrypt(Cipher cipher4Encrypt) {
			this.cipher4Encrypt = cipher4Encrypt;
		}

		public SecretKey getSecretKey() {
			return secretKey;
		}

		public void setSecretKey(SecretKey secretKey) {
			this.secretKey = secretKey;
		}

		public byte[] getEncryptedKey() {
			return encryptedKey;
		}

		public void setEncryptedKey(byte[] encryptedKey) {
			this.encryptedKey = encryptedKey;
		}

	}

}
