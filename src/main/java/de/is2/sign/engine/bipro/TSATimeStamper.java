/*
 * Embeds a detached PKCS#7 signature carrying a time stamp token into a PDF signature appearance.
 * timestamp reserves space, hashes the byte ranges with SHA-1, builds the signature and closes the
 * appearance with the padded result. The token comes from an external TSA URL, optionally through
 * an HTTP proxy, or from an embedded generator that signs tokens locally with the timestamping
 * keystore key. init builds that generator only when TSA use is enabled, so the embedded path
 * needs init to have run with the flag set.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.InsignPdfSignatureAppearance;
import com.lowagie.text.pdf.OcspClientBouncyCastle;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.KeyData;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.Log;
import de.is2.sign.utils.KeystoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.annotation.PostConstruct;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class TSATimeStamper implements PropertyReloadingWatcher {

	/**
	 * When false, init builds nothing and leaves any earlier response generator in place.
	 */
	@Value("${timestamping.tsa.enabled}")
	private boolean tsaEnabled;
	/**
	 * createTSAClient reads this on each call, so a reload can switch between the embedded and the
	 * external TSA.
	 */
	@Value("${timestamping.tsa.embedded}")
	private boolean tsaEmbedded;
	@Value("${timestamping.tsa.url}")
	private String tsaURL;
	/**
	 * A blank or null value means a direct connection; otherwise only the host and port of this
	 * URL are used.
	 */
	@Value("${timestamping.tsa.proxy}")
	private String tsaProxy;
	private KeyData tsakeydata;

	@Value("${timestamping.keystore.password}")
	private String timestampingKeystorePassword;
	@Value("${timestamping.privatekey.password}")
	private String timestampingPrivateKeyPassword;
	@Value("${timestamping.keystore.path}")
	private String timestampingKeystorePath;

	@Autowired
	@Qualifier("keystoreUtils")	
	private KeystoreUtils keyutils;

	/**
	 * Built by init and used by handleEmbeddedTSARequest for every embedded token.
	 */
	private TimeStampResponseGenerator timeStampResponseGenerator;

	/**
	 * Any failure is rethrown as RuntimeException, so a bad keystore stops bean creation at
	 * startup and propagates out of a property reload.
	 */
	@PostConstruct
	public void init() {

		try {
			if (tsaEnabled) {
				this.tsakeydata =  keyutils.loadKeystore(timestampingKeystorePath, SimpleCrypt.decrypt(timestampingKeystorePassword),
						SimpleCrypt.decrypt(timestampingPrivateKeyPassword));
				// Chain element 0 is the TSA certificate; the "BC" provider named below must be
				// registered or the CertStore lookup throws NoSuchProviderException.
				X509Certificate tsacert = (X509Certificate)tsakeydata.getChain()[0];

				// create a token generator signing with SHA1 under the given TSA policy
				TimeStampTokenGenerator tokengen = new TimeStampTokenGenerator(tsakeydata.getKey(), tsacert,
						X509ObjectIdentifiers.id_SHA1.getId(), "1.2.250.1.78.1.2.3.1.4.1.6.1"); 

				// certificates of the TSA chain to be included in the tokens
				CertStore certsAndCRLs = CertStore.getInstance("Collection",
						new CollectionCertStoreParameters(Arrays.asList(tsakeydata.getChain())), "BC");
				tokengen.setCertificatesAndCRLs(certsAndCRLs);

				// only requests using one of TSPAlgorithms.ALLOWED are accepted
				timeStampResponseGenerator = new TimeStampResponseGenerator(tokengen,
						TSPAlgorithms.ALLOWED);
			}

		} catch (Exception e) {
			Log.jlog.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns false when the TSA client is null or the signature is too long, and true after
	 * closing the appearance. The Date reaches only the embedded TSA, as token time and nonce.
	 */
	public boolean timestamp(InsignPdfSignatureAppearance sap, KeyData certKeyData, Date timestamp) throws DocumentException, SignEngineException {

		try {

			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
			dic.setReason(sap.getReason());
			dic.setLocation(sap.getLocation());
			dic.setContact(sap.getContact());
			dic.setDate(new PdfDate(sap.getSignDate()));
			sap.setCryptoDictionary(dic);
			// 15000 reserved bytes need 15000*2+2 = 30002 characters as a hex string with its two
			// angle brackets, the size passed to preClose.
			int contentEstimated = 15000;
			HashMap<PdfName,Object> preCloseMap = new HashMap<PdfName,Object>();
			preCloseMap.put(PdfName.CONTENTS, new Integer(contentEstimated*2+2));
			sap.preClose(preCloseMap);
			PdfPKCS7 sgn = new PdfPKCS7(certKeyData.getKey(), certKeyData.getChain(), null, "SHA1", null, false);
			InputStream data = sap.getRangeStream();
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			byte buf[] = new byte[8192];
			int n;
			// getRangeStream yields only the bytes outside the reserved contents gap, so the
			// digest excludes the signature itself.
			while ((n = data.read(buf)) > 0) {
				messageDigest.update(buf, 0, n);
			}
			byte hash[] = messageDigest.digest();
			// The same cal, hash and ocsp go into both the authenticated attributes and
			// getEncodedPKCS7, so the signed attributes match the embedded ones.
			Calendar cal = Calendar.getInstance();
			byte[] ocsp = null;
			String ocspProperty = Security.getProperty("ocsp.enable");
			// OCSP data is fetched only with an issuer at chain index 1, the security property
			// ocsp.enable set to "true" and an OCSP URL in the signer certificate.
			if (certKeyData.getChain().length >= 2 && ocspProperty!=null && ocspProperty.equals("true")) {
				String url = PdfPKCS7.getOCSPURL((X509Certificate)certKeyData.getChain()[0]);
				if (url != null && url.length() > 0) 
					ocsp = new OcspClientBouncyCastle((X509Certificate)certKeyData.getChain()[0], 
							(X509Certificate)certKeyData.getChain()[1], url).getEncoded();
			}
			byte sh[] = sgn.getAuthenticatedAttributeBytes(hash, cal, ocsp);
			sgn.update(sh, 0, sh.length);
			TSAClient tsc = createTSAClient(timestamp);
			if(tsc == null)
				return false;
			byte[] encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, ocsp);
			// For example, a 15003-byte encoding returns false here.
			if (contentEstimated+2 < encodedSig.length)
				return false;
			// The unused tail stays zero, so the hex string fills the reserved gap.
			byte[] paddedSig = new byte[contentEstimated];
			System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
			PdfDictionary contentsDic = new PdfDictionary();
			contentsDic.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
			sap.close(contentsDic);

			return true;

		} catch (NoSuchAlgorithmException | IOException | InvalidKeyException | CertificateParsingException | NoSuchProviderException | SignatureException e) {
			Log.jlog.error(e);
			throw new SignEngineException("Error in encryption", e);
		}			
	}

	protected TSAClient createTSAClient(final Date timestamp) throws MalformedURLException {
		return tsaEmbedded ? createTSAClientToEmbeddedServer(timestamp) : createTSAClientExternal();
	}

	/**
	 * Neither client gets a user name or password.
	 */
	public TSAClient createTSAClientExternal() throws MalformedURLException {
		Proxy proxy = null;
		if (tsaProxy != null && tsaProxy.trim().length() > 0) {
			URL proxyurl = new URL(tsaProxy);
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyurl.getHost(), proxyurl.getPort()));
		}
		Log.jlog.debug("Using TSA Server " + tsaURL);
		TSAClient tsc = (proxy == null) ? 
				new TSAClientBouncyCastle(tsaURL, null, null) :
					new TSAClientWithProxySupport(tsaURL, proxy, null, null);
				return tsc;
	}	

	/**
	 * The client runs the request and response in memory through handleEmbeddedTSARequest, with no
	 * network call.
	 */
	public TSAClient createTSAClientToEmbeddedServer(final Date timestamp) {
		return new TSAClient() {

			// Zero until the first token, then the token length plus 32.
			protected int tokSzEstimate;

			public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws Exception {
				return getTimeStampToken(imprint);
			}

			protected byte[] getTimeStampToken(byte imprint[]) throws Exception {
				try {

					TimeStampRequestGenerator tsqGenerator= new  TimeStampRequestGenerator();
					// Asks for the TSA certificate inside the token.
					tsqGenerator.setCertReq(true);

					// nonce is derived from the signing time
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(timestamp);
					// A timestamp 1500 ms after the epoch gives nonce 1500, so requests with equal
					// timestamps share a nonce.
					BigInteger nonce = BigInteger.valueOf(calendar.getTimeInMillis());

					TimeStampRequest request = tsqGenerator.generate(X509ObjectIdentifiers.id_SHA1.getId(), imprint, nonce);
					TimeStampResponse response = handleEmbeddedTSARequest(request, timestamp);
					// validate throws if the response does not match the request; the handler
					// below logs at debug level and rethrows.
					response.validate(request);

					// Extract just the time stamp token (removes communication status info).
					TimeStampToken  tsToken = response.getTimeStampToken();
					if (tsToken == null)
						throw new Exception("Embedded TSA failed to return time stamp token: " + response.getStatusString());
					byte[] encoded = tsToken.getEncoded();

					tokSzEstimate = encoded.length + 32;
					return encoded;

				}catch(Exception e) {
					Log.jlog.debug("Error In TSA:",e);
					throw e;
				}
			}

			public int getTokenSizeEstimate() {
				return tokSzEstimate;
			}
		};
	}

	/**
	 * Every embedded token gets serial number 1 and the caller's date as generation time, not the
	 * current clock.
	 */
	public TimeStampResponse handleEmbeddedTSARequest(TimeStampRequest request, Date timestamp) throws NoSuchAlgorithmException, NoSuchProviderException, TSPException {

		return getTimeStampResponseGenerator().generate(request, new BigInteger("1"), timestamp , "BC");
	}

	public TimeStampResponseGenerator getTimeStampResponseGenerator() {
		return timeStampResponseGenerator;
	}

	/**
	 * Rebuilds the embedded generator from the current keystore fields.
	 */
	@Override
	public void propertiesRealoded() {
		init();
	}

	public void setTsakeydata(KeyData tsakeydata) {
		this.tsakeydata = tsakeydata;
	}

	public KeyData getTsakeydata() {
		return tsakeydata;
	}

	public void setKeyutils(KeystoreUtils keyutils) {
		this.keyutils = keyutils;
	}

	public KeystoreUtils getKeyutils() {
		return keyutils;
	}

	public void setTimeStampResponseGenerator(TimeStampResponseGenerator timeStampResponseGenerator) {
		this.timeStampResponseGenerator = timeStampResponseGenerator;
	}

}
