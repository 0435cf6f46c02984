/*
 * Loads signing material from key stores and PEM files, namely a private key with its chain, a key
 * pair, a lone certificate or a key, and writes keys back as PEM. Every key-store method relies on
 * getCertificateAlias, so each store must hold exactly one alias. Failures are logged and rethrown
 * as IOException with the source path in the message, except in loadKeyFromPEM, which lets
 * exceptions pass.
 */
package de.is2.sign.utils;

import de.is2.sign.engine.KeyData;
import de.is2.sign.service.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class KeystoreUtils {


	/**
	 * Accepts classpath:, data: (Base64 of the store) or a file path, always with the JVM default
	 * key-store type. The store password opens the store, and the second password unlocks the key
	 * of the single alias.
	 */
	public KeyData loadKeystore(final String keystorepath, final String keystorePassword, final String privateKeyPassword) throws IOException {
		InputStream ksstream = null;
		try {
			Log.jlog.info("Lade Java-Keystore von " + keystorepath + "...");
			if(keystorepath.startsWith("classpath:")) {
				ksstream = new ClassPathResource(keystorepath.substring(10)).getInputStream();
			}else if (keystorepath.startsWith("data:")) {
				byte[] binary = DatatypeConverter.parseBase64Binary(keystorepath.substring(5));
				ksstream = new ByteArrayInputStream(binary);
			}else{
				ksstream = new FileInputStream(keystorepath);
			}
			KeyData data = new KeyData();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			data.setKs(keyStore);
			keyStore.load(ksstream, keystorePassword.toCharArray());
			String alias = getCertificateAlias(keyStore);
			// A secret-key entry fails this cast with ClassCastException, which is wrapped as
			// IOException. A certificate-only entry yields a null key.
			data.setKey((PrivateKey) keyStore.getKey(alias,privateKeyPassword.toCharArray()));
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// An entry without a chain, such as a trusted-certificate entry, gets a one-element
			// chain holding its own certificate.
			if(chain != null && chain.length > 0){
				data.setChain(keyStore.getCertificateChain(alias));
			}else{   //self signed
				data.setChain(new Certificate[]{keyStore.getCertificate(alias)});
			}

			ksstream.close();
			return data;
		} catch (Exception e) {
			String message = "Fehler beim lesen des Java Keystores " + keystorepath;
			Log.jlog.error(message, e);
			throw new IOException(message, e);
		} finally {
			// Closes the stream again if it was opened, which also covers the failure path where
			// the close above was never reached.
			if(Collections.singletonList(ksstream).get(0) != null) ksstream.close();
		}

	}

	/**
	 * Takes the same sources as loadKeystore except data:. The public half comes from the alias
	 * certificate. The private half must be a PrivateKey, or KeyStoreException is thrown and then
	 * wrapped.
	 */
	public KeyPair loadKeyPair(final String keystorepath, final String keystorePassword, final String privateKeyPassword) throws IOException {
		InputStream ksstream = null;
		try {
			Log.jlog.info("Lade Keypair von " + keystorepath + "...");
			if(keystorepath.startsWith("classpath:")) {
				ksstream = new ClassPathResource(keystorepath.substring(10)).getInputStream();
			}else{
				ksstream = new FileInputStream(keystorepath);
			}
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(ksstream, keystorePassword.toCharArray());
			ksstream.close();
			final String alias = getCertificateAlias(ks);
			final Key privatekey = ks.getKey(alias,privateKeyPassword.toCharArray());
			if (!(privatekey instanceof PrivateKey))
				throw new KeyStoreException(alias + " is not a Private Key!");
			final Certificate cert = ks.getCertificate(alias);
			return new KeyPair(cert.getPublicKey(), (PrivateKey) privatekey);

		} catch (Exception e) {
			String message = "Fehler beim lesen des Java Keystores " + keystorepath;
			Log.jlog.error(message, e);
			throw new IOException(message, e);
		} finally {
			if(Collections.singletonList(ksstream).get(0) != null) ksstream.close();
		}

	}

	/**
	 * Tries PEM first, then each listed key-store type in turn. The reference is reopened through
	 * FileReferenceUtil for every type because a failed load consumes the stream. The first type
	 * that loads and has one alias wins; if none do, the error of the last attempt is thrown.
	 */
	public Certificate loadCertificate(final String keystorepath, final String keystorePassword) throws IOException {

		Log.jlog.info("Lade Zertifikat von " + keystorepath + "...");

		IOException lasterror = null;

		try{
			Certificate pem = loadCertificateFromPEM(keystorepath, keystorePassword);
			// A readable PEM whose first object is not an X.509 certificate gives null, and the
			// key-store types are then tried.
			if(pem != null) return pem;
		}catch(IOException exp){
			lasterror = exp;
		}

		// Types the running JVM does not offer fail in getInstance and are handled like any other
		// failed attempt.
		String[] keystoretypes = new String[]{"jks", "jceks","pkcs12", "pkcs11", "dks", "dks", "windows-my", "bks"};

		for (String kstype : keystoretypes) {
			try {
				KeyStore ks = KeyStore.getInstance(kstype);
				InputStream ksstream = FileReferenceUtil.getInputstream(keystorepath);
				try {
					ks.load(ksstream, keystorePassword.toCharArray());
					final String alias = getCertificateAlias(ks);
					final Certificate cert = ks.getCertificate(alias);
					ksstream.close();
					return cert;
				}finally {
					if(Collections.singletonList(ksstream).get(0) != null) ksstream.close();
				}
			} catch (Exception e) {
				String message = "Fehler beim lesen des Java Keystores " + keystorepath;
				Log.jlog.error(message, e);
				lasterror = new IOException(message, e);
			}
		}

		throw lasterror;
	}

	/**
	 * Reads only the first PEM object and returns null unless it is an X509Certificate. keypass is
	 * read only if that object is encrypted.
	 */
	public Certificate loadCertificateFromPEM(final String pempath, final String keypass) throws IOException {

		InputStream keystream = null;
		try {

			keystream = FileReferenceUtil.getInputstream(pempath);

			final PasswordFinder pwdfinder = new PasswordFinder() {

				@Override
				public char[] getPassword() {
					return keypass.toCharArray();
				}
			};

			final PEMReader pemreader = new PEMReader(new InputStreamReader(keystream), pwdfinder);
			try {
				final Object obj = pemreader.readObject();
				pemreader.close();
				keystream.close();
				if (obj instanceof X509Certificate)
					return (Certificate) obj;
				return null;
			}finally {
				if(Collections.singletonList(pemreader).get(0) != null) pemreader.close();
			}

		} catch (IOException e) {
			String message = "Fehler beim lesen des Java Keystores " + pempath;
			Log.jlog.error(message, e);
			throw new IOException(message, e);
		} finally {
			if(Collections.singletonList(keystream).get(0) != null) keystream.close();
		}

	}

	public Key loadKeyFromPEM(final String pempath) throws IOException {
		return loadKeyFromPEM(pempath, null);
	}

	/**
	 * Spring caches the result in the keystore cache, keyed by path and password, when the method
	 * is called through the bean proxy.
	 */
	@Cacheable("keystore")
	public Key loadKeyFromPEM(final String pempath, final String keypass) throws IOException {
		InputStream keystream = null;
		if(pempath.startsWith("classpath:")) {
			keystream = new ClassPathResource(pempath.substring(10)).getInputStream();
		}else{
			keystream = new FileInputStream(pempath);
		}
		final PasswordFinder pwdfinder = new PasswordFinder() {

			@Override
			public char[] getPassword() {
				return keypass.toCharArray();
			}
		};

		final PEMReader pemreader = new PEMReader(new InputStreamReader(keystream), pwdfinder);
		final Object obj = pemreader.readObject();
		pemreader.close();
		keystream.close();
		if (obj instanceof Key)
			return (Key) obj;
		if (obj instanceof KeyPair)
			return ((KeyPair) obj).getPrivate();

		throw new IllegalArgumentException("Ungültiger Key Typ.");

	}

	/**
	 * Closing the PEM writer flushes the encoded text into the StringWriter, so it must come
	 * before toString.
	 */
	public String writeKeyToPem(Key key) throws IOException {
		StringWriter writer = new StringWriter();
		PEMWriter pemwriter = new PEMWriter(writer);
		pemwriter.writeObject(key);
		pemwriter.close();
		return writer.toString();
	}

	/**
	 *
	 * @param keyStore The key Store that could contain the certificate.
	 * @return Alias of the certificate.
	 */
	private String getCertificateAlias(KeyStore keyStore) throws Exception {

		// An empty store makes nextElement throw NoSuchElementException, and a second alias raises
		// an Exception, so callers only ever receive the single alias.
		Enumeration<String> aliases = keyStore.aliases();
		String firstAlias = aliases.nextElement();
		boolean keyStoreContainsMultipleElements = aliases.hasMoreElements();

		if (keyStoreContainsMultipleElements) {
			throw new Exception("KeyStore enthält mehrere Aliase!");
		}

		return firstAlias;
	}
}
