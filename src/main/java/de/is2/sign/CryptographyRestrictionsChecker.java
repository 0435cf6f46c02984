package de.is2.sign;

import de.is2.sign.service.Log;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks whether unlimited strength cryptography is enabled
 */
@Component
@Scope("singleton")
public class CryptographyRestrictionsChecker {

	@PostConstruct
	private void postCtr() {
		// Set before the check so it can take effect on runtimes that honour this security
		// property.
		Security.setProperty("crypto.policy", "unlimited");
		checkCryptographyRestricitons();
	}

	public static void checkCryptographyRestricitons() {
		if (!isRestrictedCryptography()) {
			Log.jlog.info("JCE-Patch installed!");
			return;
		}
		IllegalStateException exp = new IllegalStateException("\n\n----------------------------------------------------------------\n--------------- FATAL ERROR - APPLICATION HALTED ---------------\n----------------------------------------------------------------\n"
				+ "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files for JDK/JRE not installed.\n"
				+ "Please go to http://www.oracle.com/technetwork/java/javase/downloads/index.html\n"
				+ "and download/install appropriate policy, then restart the application.\n"
				+ "----------------------------------------------------------------\n--------------- FATAL ERROR - APPLICATION HALTED ---------------\n----------------------------------------------------------------\n");
		Log.jlog.error(exp);
		// Thrown from the @PostConstruct method, this fails bean creation and stops the
		// application from starting.
		throw exp;
	}

	/**
	 * Detects whether the current Java runtime environment uses a restricted
	 * version of the Java Cryptography Extension (JCE), as opposed to the
	 * unlimited version of the JCE.
	 *
	 * @return {@code true} if a restricted version of the JCE jurisdiction
	 *         policy is installed, {@code false} otherwise.
	 */
	private static boolean isRestrictedCryptography() {
		try {
			// An unlimited policy reports Integer.MAX_VALUE; any smaller maximum, such as 128,
			// means restricted.
			return Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding") < Integer.MAX_VALUE;
		} catch (NoSuchAlgorithmException e) {
			// A missing AES transform also stops startup.
			throw new IllegalStateException("The transform \"AES/CBC/PKCS5Padding\" is not available (" + "the availability of this algorithm is mandatory for Java SE implementations)", e);
		}
	}

}
