package de.is2.sign.license;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.is2.sign.features.LicensableFeatureInfo;
import de.is2.sign.security.core.SecurityInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.openssl.PEMReader;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates a new product keys for this instance of InSign.
 *
 */
@Component
public class LicenseMaker {


    /**
     * With PKCS#1 v1.5 padding, "encrypting" with the private key gives a raw RSA signature over
     * the digest that the public key can check.
     */
    private String RSAAlgorithm = "RSA/ECB/PKCS1Padding";

    @Autowired
    private LicenseHandlerImpl licensHandler;


    @Autowired
    private SecurityInfo securityInfo;

    /**
     * Signs the issued license with the private key pem.
     * @param privateKeyPem the private key pem
     * @throws Exception something went wrong.
     */
    public void signLicense(LicenseKeyData keyData, String privateKeyPem) throws Exception {
        // A blank PEM or missing key data is rejected before anything is changed on keyData.
        if (StringUtils.isBlank(privateKeyPem)) {
            throw new Exception("private key must not be empty");
        }
        if (keyData == null) {
            throw new Exception("key data must not be empty");
        }

        // remove existing signature if such
        keyData.setSignature(null);

        // json string generated with the empty signature field
        String keyDataJson = licensHandler.toStringInternal(keyData);


        // convert, sign and return digest
        KeyPair pemToRSAKey = (KeyPair) pemToRSAKey(privateKeyPem);
        // The cast above has already failed if the PEM holds something other than a key pair. Null
        // is returned only when the reader finds no object at all.
        if (pemToRSAKey == null) {
            throw new Exception("private key cannot be parsed");
        }
        // Signs the SHA-256 digest of the JSON, 32 bytes. That is well below the block size of any
        // RSA key above 512 bits, so doFinal needs only a single block.
        keyData.setSignature(encryptRSAPriv(createChecksum(keyDataJson), pemToRSAKey.getPrivate()));
    }

    /**
     * Returns whatever the first PEM object is (key pair, public key, certificate, ...). The
     * caller checks the type.
     */
    public Object pemToRSAKey(String pemkey)
            throws NoSuchAlgorithmException, InvalidKeySpecException, IOException
    {
        // create a key from PEM-format
        PEMReader r = new PEMReader(new StringReader(pemkey));
        Object obj = r.readObject();
        r.close();
        return obj;
    }

    public byte[] encryptRSAPriv(byte[] value, PrivateKey key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException
    {

        Cipher keyCipher = Cipher.getInstance(RSAAlgorithm);
        keyCipher.init(Cipher.ENCRYPT_MODE, key);
        return keyCipher.doFinal(value);
    }

    private static byte[] createChecksum(String string)
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");
        // UTF-8 is fixed here so the digest does not depend on the platform encoding.
        messagedigest.update(string.getBytes("UTF-8"));

        return messagedigest.digest();
    }

    /** Shows the license (readable string!).
     * @param license the license data
     * @return Json
     */
    public String toString(LicenseKeyData license) throws JsonProcessingException {
        return licensHandler.toStringReadable(license);
    }

    /** Creates a blank license key that can be filled with data. **/
    public LicenseKeyData createBlankLicense() throws InstantiationException, IllegalAccessException {
        // The defaults below make the range of a blank license 2000-01-01 to 2050-01-01 UTC.
        LicenseKeyData blanklicense = new LicenseKeyData();

        blanklicense.setIssueremail(securityInfo.getUserEMail());
        blanklicense.setValidFrom(DateTime.parse("2000-1-1" + "TZ").toDate());
        blanklicense.setValidUntil(DateTime.parse("2050-1-1" + "TZ").toDate());
        // A one-byte placeholder signature. It will never verify until signLicense replaces it.
        blanklicense.setSignature(new byte[] { 0 });

        // add all feature IDs
        for (LicensableFeatureInfo feature : licensHandler.getAllFeatures()) {
            // add this feature id
            blanklicense.getFeatureIDs().add(feature.getFeatureID());
            // add additional ids and clean up
            for (String additional : feature.getAdditionalFeatureIDs()) {
                // Duplicates are skipped only for additional IDs. A main feature ID is added even
                // if it is already in the list.
                if (!blanklicense.getFeatureIDs().contains(additional)) {
                    blanklicense.getFeatureIDs().add(additional);
                }
            }
        }
        
        return blanklicense;
    }

    public void setLicensHandler(LicenseHandlerImpl licensHandler) {
        this.licensHandler = licensHandler;
    }

    public LicenseHandlerImpl getLicensHandler() {
        return licensHandler;
    }
}
