/*
 * Encrypts metadata bytes with a hybrid scheme and decrypts them again. encrypt makes a fresh AES
 * key for each call and encrypts the data with AES in CBC mode. It encrypts that key and the IV
 * with the RSA public key of the certificate that init loads, then packs every part into one
 * length-prefixed byte layout. The decrypt overloads take the private key from the keystore, from
 * a PEM file or from the caller, and also read an older layout that has no "v2" prefix and no IV.
 * init must have loaded the certificate before encrypt runs, and propertiesRealoded reruns init.
 */
package de.is2.sign.engine.bipro;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.ISignMetaEncryptor;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.Log;
import de.is2.sign.utils.KeystoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.bind.DatatypeConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.stereotype.Component;

/**
 * A Spring singleton, so every caller shares the loaded certificate; the PropertyReloadingWatcher
 * callback reruns init.
 */
@Component
@Scope("singleton")
public class SignMetaDataEncryptorBIPRO262 implements ISignMetaEncryptor, PropertyReloadingWatcher {

	/**
	 * When false, encrypt returns its input array unchanged.
	 */
	@Value("${encrypt.metadata}")
	private boolean encryptMetadata;

	/**
	 * Every use passes this value through SimpleCrypt.decrypt before handing it to the keystore
	 * loader.
	 */
	@Value("${bioencryption.keystore.password}")
	private String keystorePassword;

	/**
	 * loadKey and the decrypt overloads read this path both as a keystore and as a PEM file, and
	 * init's error logs show it.
	 */
	@Value("${bioencryption.keystore.path}")
	private String keystorePath;


	/**
	 * encrypt uses this with ENCRYPT_MODE for the AES key and the IV; decrypt uses it with
	 * UNWRAP_MODE and then DECRYPT_MODE.
	 */
	private String keyEncryptionAlgorithm = "RSA/ECB/PKCS1Padding";
	/**
	 * decrypt reads this only for data without the "v2" prefix; generateSecretKey also takes the
	 * text before its first slash as the key algorithm.
	 */
	private String dataEncryptionAlgorithm = "AES/ECB/PKCS7Padding";
	/**
	 * encrypt always uses this for the data; in CBC mode the cipher creates a random IV, which is
	 * what makes encrypt write the "v2" layout.
	 */
	private String dataEncryptionAlgorithmV2 = "AES/CBC/PKCS7Padding";
	/**
	 * 256 bits gives a 32-byte raw AES key, so the RSA input in encrypt is 32 bytes.
	 */
	private int dataKeyLengthInBits = 256;

	@Autowired
	@Qualifier("keystoreUtils")	
	private KeystoreUtils keyutils;

	/**
	 * init sets this; a load that finds nothing leaves it null, and a load that throws leaves the
	 * previous value.
	 */
	private Certificate encryptionCertificate;


	/**
	 * Runs after injection and on every property reload; failures are only logged, so the bean
	 * still starts without a certificate.
	 */
	@PostConstruct	
	public void init() {
		Log.jlog.info("init biometric metadata encryption...");
		try{
			encryptionCertificate = loadKey();
			if( encryptionCertificate != null ){
				PublicKey publicKey = encryptionCertificate.getPublicKey();
				Log.jlog.info("public key used for pdf signing: " + publicKey.getFormat() + " " + publicKey.getAlgorithm()); 
			}else{
				Log.jlog.error("no certificate loaded! Path to file: " + keystorePath);
			}
		}catch(Exception e){
			Log.jlog.error("Error loading Keystore from '"+keystorePath+"': " + e.getLocalizedMessage());
		}
	}


	/**
	 * Tries the path as a keystore first and reads it as PEM only when that returns null;
	 * exceptions from the first loader are not caught here.
	 */
	public Certificate loadKey() throws IOException {	
		Certificate cert = keyutils.loadCertificate(keystorePath, SimpleCrypt.decrypt(keystorePassword));
		if(cert!=null){
			return cert;
		}

		return keyutils.loadCertificateFromPEM(keystorePath, SimpleCrypt.decrypt(keystorePassword));	
	}


	/**
	 * Layout: "v2" (two bytes), then a 4-byte big-endian length and the RSA-encrypted AES key,
	 * then a length and the RSA-encrypted IV, then the ciphertext. With a 2048-bit RSA key each
	 * encrypted part is 256 bytes, so 100 input bytes become 2+4+256+4+256 = 522 header bytes plus
	 * 112 padded ciphertext bytes, 634 in all.
	 */
	@Override
	public byte[] encrypt(byte[] data) throws SignEngineException
	{
		try {
			if (!encryptMetadata)
				return data;

			// Null or empty input gives a new empty array, and decrypt maps empty input back to
			// empty output.
			if(data==null || data.length==0)
				return new byte[0];

			// generate aes key:
			SecretKey skey = generateSecretKey();
			byte[] rawaeskey = skey.getEncoded();

			// perform metadata encryption:
			Cipher datacipher = Cipher.getInstance(dataEncryptionAlgorithmV2);
			// This check only logs; if the JVM limits AES to 128 bits, init below rejects the
			// 256-bit key with InvalidKeyException, which becomes a SignEngineException.
			int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
			if(maxKeyLen <= 128){
				Log.jlog.error("maximum allowed key size by vm security is "+maxKeyLen+ "(bits) and should be more than 128!\n"+
						"See http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html for Info on enabling unlimited cryptographic strength.");
			}
			// No IV is passed, so the cipher picks one, and getIV returns it afterwards.
			datacipher.init(Cipher.ENCRYPT_MODE, skey);
			byte[] encrypteddata = datacipher.doFinal(data);

			// perform aes key wrapping:
			Cipher keycipher = Cipher.getInstance(keyEncryptionAlgorithm);
			keycipher.init(Cipher.ENCRYPT_MODE, getEncryptionCertificate().getPublicKey());
			byte[] encryptedkey = keycipher.doFinal(rawaeskey);

			ByteArrayOutputStream bb = new ByteArrayOutputStream();
			DataOutputStream bs = new DataOutputStream(bb);
			// The marker is written only when the mode produced an IV; decrypt relies on it to
			// choose the cipher and to expect an IV block.
			if(datacipher.getIV() != null) {
				bs.writeBytes("v2");
			}
			bs.writeInt(encryptedkey.length); // write length of encrypted key, to separate from encrypted data...
			bs.write(encryptedkey);
			if (datacipher.getIV() != null) {
				// doFinal leaves the RSA cipher initialised, so the IV is encrypted under the same
				// public key.
				byte[] encryptedIV = keycipher.doFinal(datacipher.getIV());
				bs.writeInt(encryptedIV.length);
				bs.write(encryptedIV);
			}
			bs.write(encrypteddata);
			bs.flush();

			return bb.toByteArray();

		} catch (NoSuchAlgorithmException | IOException | BadPaddingException |  NoSuchPaddingException
				| IllegalBlockSizeException	| InvalidKeyException e) {
			Log.jlog.error(e);
			throw new SignEngineException("Error in encryption", e);
		} 
	}


	/**
	 * For "AES/ECB/PKCS7Padding" this yields "AES"; a value without a slash makes indexOf return
	 * -1 and substring throw.
	 */
	public SecretKey generateSecretKey() throws NoSuchAlgorithmException {
		String alg = dataEncryptionAlgorithm.substring(0, dataEncryptionAlgorithm.indexOf('/'));
		KeyGenerator kgen = KeyGenerator.getInstance(alg);
		kgen.init(dataKeyLengthInBits);
		SecretKey skey = kgen.generateKey();
		return skey;
	}

	/**
	 * The key cipher starts in UNWRAP_MODE for the AES key and is re-initialised to DECRYPT_MODE
	 * for the IV, because a cipher in unwrap mode cannot run doFinal.
	 */
	public byte[] decrypt(byte[] data, java.security.Key privatekey) throws Exception		{
		if(data==null || data.length==0)
			return new byte[0];
		Cipher keyCipher = Cipher.getInstance(keyEncryptionAlgorithm);
		keyCipher.init(Cipher.UNWRAP_MODE, privatekey);
		boolean v2 = false;
		// Stripping the marker makes every later offset start at the key length field.
		if (data[0] == 'v' && data[1] ==  '2') {
			data = Arrays.copyOfRange(data, 2, data.length);
			v2 = true;
		}
		ByteArrayInputStream bb = new ByteArrayInputStream(data);
		DataInputStream bs = new DataInputStream(bb);
		int keylength = bs.readInt(); // read length of encrypted key
		// The stream only decodes the 4-byte length; the key is then sliced from offset 4 to 4 +
		// keylength, for example 4 to 260 for a 256-byte key.
		bs.close();
		bb.close();
		// read encrypted key:
		byte[] wrappedKey = Arrays.copyOfRange(data, 4, 4 + keylength);
		Log.jlog.debug("wrapped aes key:" + getHexString(wrappedKey));

		Key keyForData = keyCipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
		Log.jlog.info("aes key decrypted");

		// decrypt data:
		Cipher maincipher = Cipher.getInstance(v2 ? dataEncryptionAlgorithmV2 : dataEncryptionAlgorithm);
		// Drops the length field and the key, leaving the IV block (v2) or the ciphertext.
		data = Arrays.copyOfRange(data, 4+keylength, data.length);
		if (v2) {
			bb = new ByteArrayInputStream(data);
			bs = new DataInputStream(bb);
			int ivlength = bs.readInt();
			bs.close();
			bb.close();
			byte[] wrappedIV = Arrays.copyOfRange(data, 4, 4 + ivlength);
			keyCipher.init(Cipher.DECRYPT_MODE, privatekey);
			byte[] iv = keyCipher.doFinal(wrappedIV);
			data = Arrays.copyOfRange(data, 4+ivlength, data.length);
			maincipher.init(Cipher.DECRYPT_MODE, keyForData, new IvParameterSpec(iv));
		} else {
			// The old layout has no IV and uses the ECB data algorithm.
			maincipher.init(Cipher.DECRYPT_MODE, keyForData);
		}

		return maincipher.doFinal(data);
	}

	/**
	 * Decodes Base64 and decrypts with the keystore's private key, passing "export" as the third
	 * loadKeyPair argument; it logs only the decrypted length and discards the plaintext.
	 */
	public void decryptWithRSA(final String strData ) throws Exception
	{
		KeyPair keyPair = keyutils.loadKeyPair(keystorePath, SimpleCrypt.decrypt(keystorePassword), "export");
		PrivateKey privateKey = keyPair.getPrivate();

		byte ret[] = decrypt(DatatypeConverter.parseBase64Binary(strData), privateKey);
		Log.jlog.info("Test: decrypted " + ret.length + " bytes");
	}

	public byte[] decrypt(byte data[], String privatekeypass) throws Exception{
		return decrypt(data, keyutils.loadKeyPair(keystorePath, SimpleCrypt.decrypt(keystorePassword), privatekeypass).getPrivate());

	}
	
	/**
	 * Takes the private key from a separate PEM file instead of the configured keystore.
	 */
	public byte[] decrypt(byte data[], String privatekeyPath, String privatekeyPass) throws Exception{
		return decrypt(data, keyutils.loadKeyFromPEM(privatekeyPath, privatekeyPass));

	}

	public static String getHexString(byte[] b) throws Exception {
		return new String(Hex.encode(b));
	}

	/**
	 * Casts without checking, so a non-X.509 certificate throws ClassCastException.
	 */
	public String getCertificateMetaData(){
		X509Certificate x509 = (X509Certificate)getEncryptionCertificate();
		return "Issuer:"+x509.getIssuerX500Principal()+",SerialNumber:"+x509.getSerialNumber();
	}

	@Override
	public void propertiesRealoded() {
		init();
	}

	public boolean isEncryptMetadata() {
		return encryptMetadata;
	}


	public void setEncryptMetadata(boolean encryptMetadata) {
		this.encryptMetadata = encryptMetadata;
	}


	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	public String getDataEncryptionAlgorithm() {
		return dataEncryptionAlgorithm;
	}

	/**
	 * Also changes the key algorithm that generateSecretKey derives, not only the cipher for the
	 * old layout.
	 */
	public void setDataEncryptionAlgorithm(String dataEncryptionAlgorithm) {
		this.dataEncryptionAlgorithm = dataEncryptionAlgorithm;
	}

	public String getDataEncryptionAlgorithmV2() {
		return dataEncryptionAlgorithmV2;
	}

	public void setDataEncryptionAlgorithmV2(String dataEncryptionAlgorithmV2) {
		this.dataEncryptionAlgorithmV2 = dataEncryptionAlgorithmV2;
	}


	public int getDataKeyLengthInBits() {
		return dataKeyLengthInBits;
	}


	public void setDataKeyLengthInBits(int dataKeyLengthInBits) {
		this.dataKeyLengthInBits = dataKeyLengthInBits;
	}


	public Certificate getEncryptionCertificate() {
		return encryptionCertificate;
	}


	public void setEncryptionCertificate(Certificate encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}
}
