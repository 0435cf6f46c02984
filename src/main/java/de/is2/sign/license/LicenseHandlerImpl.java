package de.is2.sign.license;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import de.is2.LicenseHandler;
import de.is2.messages.IS2ResourceBundleMessageSource;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.features.LicensableFeatureInfo;
import de.is2.sign.service.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.JCERSAPublicKey;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.util.encoders.Hex;
import org.joda.time.DateTime;
import org.reflections.Reflections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The Class LicenseHandlerImpl.
 */
@Component
public class LicenseHandlerImpl implements LicenseHandler, PropertyReloadingWatcher {

    /**
     * PEM public key used to check license signatures; init turns it into hex form for
     * decryptRSAPub.
     */
    private String licensepublickey = "-----BEGIN PUBLIC KEY-----\r\n" + "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBALvb8LFwc7mhxKCqQps+Txqq4+mnZ3Wj\r\n" + "8i8j/QUf4MrXyQuWMZwsCoI7L7JVW+7Brw6bkHejwo3Dh73TBUqUPaMCAwEAAQ==\r\n" + "-----END PUBLIC KEY-----";

    @Value("${license.key}")
    private String licensekey;

    @Autowired
    @Qualifier("messageSource")
    private IS2ResourceBundleMessageSource messageSource;

    private LicenseKeyData licenseData;
    private String licensepublickeyhex;
    private List<LicensableFeatureInfo> allFeatures = new ArrayList<>();
    private List<LicensableFeatureInfo> enabledFeatures = new ArrayList<>();
    /**
     * Always replaced as a whole new set in reInit, never changed in place, so readers never see a
     * half-built set.
     */
    private Set<String> enabledFeatureKeys = new HashSet<>();

    private ObjectMapper mapperReadable;

    private ObjectMapper mapperInternal;

    /** The RSA algorithm. */
    private String RSAAlgorithm = "RSA/ECB/PKCS1Padding";

    /* (non-Javadoc)
     * @see de.is2.LicenseHandler#isFeatureLicensed(java.lang.String)
     */
    @Override
    public boolean isFeatureLicensed(String featureID) {
        // lang_de is licensed even without a valid license. A null featureID throws here.
        if (featureID.equals("lang_de")) {
            return true; //this feature is always enabled
        }
        return this.enabledFeatureKeys.contains(featureID);
    }

    /* (non-Javadoc)
     * @see de.is2.properties.internal.PropertyReloadingWatcher#propertiesRealoded()
     */
    public void propertiesRealoded() {
        reInit();
        messageSource.reInit();
    }

    /**
     * Re init.
     */
    public void reInit() {
        // An invalid or blank license makes parseLicense return null, which leaves only lang_de
        // enabled. If an exception still escapes, licenseData is cleared but the previous feature
        // sets stay in place.
        try {
            this.licenseData = parseLicense(licensekey, true);
            this.enabledFeatures = getLicensedFeatures(this.licenseData);
            Log.jlog.info("The following features are enabled: " + new ObjectMapper().writeValueAsString(this.enabledFeatures));

            Set<String> newfeaturekeys = new HashSet<>();
            newfeaturekeys.add("lang_de");
            for (LicensableFeatureInfo f : this.enabledFeatures) {
                newfeaturekeys.add(f.getFeatureID());
            }
            this.enabledFeatureKeys = newfeaturekeys;

        } catch (Exception e) {
            Log.jlog.error("Error in license check", e);
            this.licenseData = null;
        }
    }

    /**
     * Parses the licens key.
     *
     * @throws Exception
     *             the exception
     */
    @PostConstruct
    public void parseLicensKey() throws Exception {
        // init must run first, because parsing needs mapperInternal and licensepublickeyhex.
        init();
        reInit();
    }

    /**
     * Initializes the object mappers, the public key and the list of present features.
     *
     * @throws Exception
     *             the exception
     */
    public void init() throws Exception {
        // This mapper produces the exact string that is hashed for the signature check. Compact
        // output, sorted keys and ISO dates must match the signing side; changing any of these
        // settings makes every existing license fail.
        mapperInternal = new ObjectMapper();
        mapperInternal.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapperInternal.disable(SerializationFeature.INDENT_OUTPUT);
        mapperInternal.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
        mapperInternal.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
        mapperInternal.setDateFormat(new ISO8601DateFormat());

        // Same ordering as the internal mapper but indented; used only for display and never for
        // hashing.
        mapperReadable = new ObjectMapper();
        mapperReadable.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapperReadable.enable(SerializationFeature.INDENT_OUTPUT);
        mapperReadable.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
        mapperReadable.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
        mapperReadable.setDateFormat(new ISO8601DateFormat());

        // The cast fails if the PEM text does not hold a public key of this type.
        licensepublickeyhex = keyToHex((JCERSAPublicKey) pemToRSAKey(licensepublickey));
        this.allFeatures = findAllFeatures();
        Log.jlog.info("The following licensable features are present: " + new ObjectMapper().writeValueAsString(this.allFeatures));
    }

    private List<LicensableFeatureInfo> findAllFeatures() throws InstantiationException, IllegalAccessException {
        // Scans only this package and creates a new instance of every feature class on each call.
        Reflections reflections = new Reflections("de.is2.sign.features");

        Set<Class<? extends LicensableFeatureInfo>> classes = reflections.getSubTypesOf(LicensableFeatureInfo.class);
        List<LicensableFeatureInfo> ret = new ArrayList<>();
        for (Class<? extends LicensableFeatureInfo> classz : classes) {
            LicensableFeatureInfo instance = classz.newInstance();
            ret.add(instance);
        }
        return ret;
    }

    /**
     * Gets the licensed features.
     *
     * @param key
     *            the key
     * @return the licensed features
     * @throws InstantiationException
     *             the instantiation exception
     * @throws IllegalAccessException
     *             the illegal access exception
     */
    public List<LicensableFeatureInfo> getLicensedFeatures(LicenseKeyData key) throws InstantiationException, IllegalAccessException {
        // A null license enables nothing.
        List<LicensableFeatureInfo> ret = new ArrayList<>();
        if (key == null) {
            return ret;
        }

        // A feature is enabled when any of its main or additional IDs appears in the license. For
        // example, a license listing "module_pluginapi" enables FeaturePluginAPI.
        for (LicensableFeatureInfo f : findAllFeatures()) {
            List<String> all = new ArrayList<>();
            if (f.getFeatureID() != null) {
                all.add(f.getFeatureID());
            }
            if (f.getAdditionalFeatureIDs() != null) {
                all.addAll(Arrays.asList(f.getAdditionalFeatureIDs()));
            }
            if (false == Collections.disjoint(key.getFeatureIDs(), all)) {
                ret.add(f);
            }
        }
        return ret;
    }

    /**
     * Parses the license.
     *
     * @param licenseDataString
     *            the license data string
     * @param logerrorsonly
     *            the logerrorsonly
     * @return the license key data
     * @throws Exception
     *             the exception
     */
    public LicenseKeyData parseLicense(String licenseDataString, boolean logerrorsonly) throws Exception {

        // A blank key returns null without logging or throwing, whatever the value of
        // logerrorsonly.
        if (StringUtils.isBlank(licenseDataString)) {
            return null;
        }
        try {
            String msg = "licenseDataString: " + licenseDataString + "\n" + "licenseDataString-UTF8: " + new String(Hex.encode(licenseDataString.getBytes("UTF-8"))) + "\n";
            Log.jlog.info("Using license: " + licenseDataString);

            LicenseKeyData licenseData = fromString(licenseDataString);
            // A missing or empty signature also returns null, even when logerrorsonly is false.
            if (licenseData == null || licenseData.getSignature() == null || licenseData.getSignature().length == 0) {
                return null;
            }

            byte[] signature = licenseData.getSignature();
            // Decrypting with the public key yields the SHA-256 hash that was signed for this
            // license.
            byte[] hashdecrypted = decryptRSAPub(signature, licensepublickeyhex);

            // The hash was made over the data without the signature, so the field is cleared
            // before serialising. This changes the object that is returned.
            licenseData.setSignature(null);
            String licenseDataWithoutSignatureString = toStringInternal(licenseData);

            byte[] hash = createChecksum(licenseDataWithoutSignatureString);
            msg += "hash:          " + new String(Hex.encode(hash)) + "\n" + "hashdecrypted: " + new String(Hex.encode(hashdecrypted)) + "\n" + "licenseDataWithoutSignatureString-UTF8: " + new String(Hex.encode(licenseDataWithoutSignatureString.getBytes("UTF-8")));

            if (false == Arrays.equals(hash, hashdecrypted)) {
                throw new Exception("License signature is invalid: " + msg);
            }

            // Both validity bounds are checked against the current time only after the signature
            // has matched.
            if (new DateTime(licenseData.getValidFrom()).isAfterNow()) {
                throw new Exception("License is not yet valid");
            }
            if (new DateTime(licenseData.getValidUntil()).isBeforeNow()) {
                throw new Exception("License is not valid any more");
            }

            return licenseData;
        } catch (Exception e) {
            Log.jlog.error("Error parsing license key data", e);
            // The error is logged in both cases; only the caller's choice decides between
            // returning null and rethrowing.
            if (logerrorsonly) {
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * To json.
     *
     * @param licenseData
     *            the license data
     * @return the string
     * @throws JsonProcessingException
     *             the json processing exception
     */
    public String toStringReadable(LicenseKeyData licenseData) throws JsonProcessingException {
        return mapperReadable.writeValueAsString(licenseData);
    }

    /**
     * Internal to json.
     *
     * @param licenseData
     *            the license data
     * @return the string
     * @throws JsonProcessingException
     *             the json processing exception
     */
    public String toStringInternal(LicenseKeyData licenseData) throws JsonProcessingException {
        return mapperInternal.writeValueAsString(licenseData);
    }

    public LicenseKeyData fromString(String licenseData) throws IOException {
        return mapperInternal.readValue(licenseData, LicenseKeyData.class);
    }

    /**
     * Key to hex string.
     *
     * @param key
     *            the key
     * @return the string
     */
    public String keyToHex(Key key) {
        // Hex of the key's encoded bytes, e.g. the bytes 0x30 0x5C become "305c".
        return new String(Hex.encode(key.getEncoded()), StandardCharsets.UTF_8);
    }

    /**
     * Pem to rsa key.
     *
     * @param pemkey
     *            the pemkey
     * @return the object
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeySpecException
     *             the invalid key spec exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public Object pemToRSAKey(String pemkey) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        PEMReader pemreader = new PEMReader(new StringReader(pemkey));
        Object obj = pemreader.readObject();
        pemreader.close();

        return obj;
    }

    /**
     * Hex to RSA pub key.
     *
     * @param hexkey
     *            the hexkey
     * @return the key
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeySpecException
     *             the invalid key spec exception
     */
    public Key hexToRSAPubKey(String hexkey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Reverses keyToHex: the hex text must be an X.509 encoded public key.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Hex.decode(hexkey));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(keySpec);
        return key;
    }

    /**
     * Hex to RSA priv key.
     *
     * @param hexkey
     *            the hexkey
     * @return the key
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeySpecException
     *             the invalid key spec exception
     */
    public Key hexToRSAPrivKey(String hexkey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Hex.decode(hexkey));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey key = keyFactory.generatePrivate(keySpec);
        return key;
    }

    /**
     * Decrypt RSA pub.
     *
     * @param value
     *            the value
     * @param key
     *            the key
     * @return the decrypted bytes
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws InvalidKeySpecException
     *             the invalid key spec exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     */
    public byte[] decryptRSAPub(byte[] value, String key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // With PKCS#1 padding, a signature made with a different private key fails here with an
        // exception rather than returning a wrong hash.
        Cipher keyCipher = Cipher.getInstance(RSAAlgorithm);
        keyCipher.init(Cipher.DECRYPT_MODE, hexToRSAPubKey(key));
        return keyCipher.doFinal(value);
    }

    /**
     * Creates the checksum.
     *
     * @param string
     *            the string
     * @return the byte[]
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     */
    private static byte[] createChecksum(String string) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = null;
        digest = MessageDigest.getInstance("SHA-256");
        // The bytes are hashed as UTF-8, so the signing side must hash the same text in the same
        // encoding.
        digest.update(string.getBytes("UTF-8"));
        return digest.digest();
    }

    public List<LicensableFeatureInfo> getAllFeatures() {
        // Holds the instances from the last init; init replaces the whole list.
        return this.allFeatures;
    }
}
