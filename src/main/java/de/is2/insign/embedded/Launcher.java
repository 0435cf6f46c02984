/*
 * Starts the embedded application server. It initialises logging and makes sure the
 * config-location property is defined. It migrates the database directory and creates the app and
 * DB directories. It then probes the admin port and exits with status -5 if something answers
 * there. If the JVM limits AES key length, it lifts that limit by reflection. Finally it hands the
 * extract directory and ports to MyTomcat7RunnerCli.main and logs SHUTDOWN once that call returns.
 */
package de.is2.insign.embedded;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Cipher;

public class Launcher {

	/**
	 * Name used both as an environment variable and as a system property.
	 */
	private static final String INSIGN_CONFIG_LOCATION = "INSIGN_CONFIG_LOCATION";

	public static void main(String args[]) throws Exception {
		
		InSignEmbeddedUtil.initLog();

		/* falls keine ENV gesetzt wurde, setze Systemproperty schonmal auf ""
		 */
		initInsignProperties();
		
		// Must run before the mkdirs calls below, because copyDB only migrates when the target DB
		// directory does not exist yet; creating it first would skip the migration.
		copyDB();
		
		// prepare directories
		File userappdir = new File(InSignEmbeddedUtil.getAppDir());
		File userdbdir = new File(InSignEmbeddedUtil.getDBDir());
		userappdir.mkdirs();
		userdbdir.mkdirs();

		// check if already running?
		int adminport = InSignEmbeddedUtil.getPortAdmin();
		int port = InSignEmbeddedUtil.getPortWebapp();
		// Kept outside the try so the finally block can close whatever was opened.
		InputStream instream = null;
		OutputStream stream = null;
		try {
			// A refused connection throws here, gets logged in the catch, and startup continues;
			// reaching the write means an instance already owns the admin port.
			Socket socket = new Socket("localhost", adminport);
			socket.setSoTimeout(60000);
			instream = socket.getInputStream();
			stream = socket.getOutputStream();
			stream.write("HELLO\n".getBytes());
			stream.flush();
			int r;
			int len = 0;
			// Reads at most five bytes or until end of stream; the content is ignored, so any
			// reply, or even an immediate close, leads to the exit below.
			while ((r = instream.read()) != -1 && len < "hello".length()) {
				len++;
			}
			stream.close();
			socket.close();
			// antwort kam an, heißt also, server lief schon, deswegen raus
			System.exit(-5);
		} catch (Exception exp) {
			// A read timeout after 60 seconds also lands here, so a silent listener does not stop
			// startup.
			InSignEmbeddedUtil.logWithTimestamp(exp);
		} finally {
			if (instream != null) {
				instream.close();
			}
			if (stream != null) {
				stream.close();
			}
		}
		
		InSignEmbeddedUtil.logWithTimestamp("\n\n\n\n************************************************ STARTUP ****************************************************");
		InSignEmbeddedUtil.logWithTimestamp("Using adminport: " + adminport + " application port: " + port );

		removeCryptographyRestrictions();
		
		// The same port is passed as both applicationPort and httpPort.
		ArrayList<String> myargs = new ArrayList<String>();;
		myargs.add("-extractDirectory");
		myargs.add(InSignEmbeddedUtil.getExtractDir());
		myargs.add("-applicationPort");
		myargs.add(""+port);
		myargs.add("-httpPort");
		myargs.add(""+port);
		myargs.add("-adminPort");
		myargs.add(""+adminport);
		
		MyTomcat7RunnerCli.main(myargs.toArray(new String[]{}));
		InSignEmbeddedUtil.logWithTimestamp("************************************************ SHUTDOWN ****************************************************\n\n\n\n");
	}

	private static void initInsignProperties() {
		// An existing environment variable or property is left untouched; the property is defined
		// only when both are absent.
		if (System.getenv().get(INSIGN_CONFIG_LOCATION) == null
				&& System.getProperty(INSIGN_CONFIG_LOCATION) == null) {
			System.setProperty(INSIGN_CONFIG_LOCATION, "");
		}
	}

	private static void copyDB() {
		try {
			final Path customDBDir = java.nio.file.Paths.get(InSignEmbeddedUtil.getDBDir());
			final Path orgDBDir = java.nio.file.Paths.get(InSignEmbeddedUtil.getDBDirOrg());
			if (!customDBDir.equals(orgDBDir)) {
				InSignEmbeddedUtil.logWithTimestamp(customDBDir + " exists: " + customDBDir.toFile().exists());
				InSignEmbeddedUtil.logWithTimestamp(orgDBDir + " exists: " + orgDBDir.toFile().exists());
				// Copies only when the target is missing and the source exists, so an already
				// migrated directory is never overwritten.
				if (!customDBDir.toFile().exists() && orgDBDir.toFile().exists()) {
					Files.createDirectories(customDBDir.toAbsolutePath().getParent());
					// Copying a directory with Files.copy creates only an empty directory; the
					// walk below fills in its contents.
					Files.copy(orgDBDir, customDBDir);
					Files.walkFileTree(orgDBDir, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult preVisitDirectory(Path dir,
								BasicFileAttributes attrs) throws IOException {
							// For the root itself the relative path is empty, so this resolves to
							// customDBDir, which already exists and is accepted by
							// createDirectories.
							Files.createDirectories(customDBDir.resolve(orgDBDir.relativize(dir)));
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFile(Path file,
								BasicFileAttributes attrs) throws IOException {
							// Lock files are skipped so that a stale lock is not carried into the
							// new location. Each file is placed under the target directory at
							// its path relative to the original directory.
							if (file != null && !file.getFileName().toString().contains(".lock")) {
								InSignEmbeddedUtil.logWithTimestamp("Copying " + file + " to " + customDBDir);
								Files.copy(file, customDBDir.resolve(orgDBDir.relativize(file)));
								return FileVisitResult.CONTINUE;
							}
							return FileVisitResult.CONTINUE;
						}

						
					}
					);
				} else {
					InSignEmbeddedUtil.logWithTimestamp("Nothing to migrate");
				}
			}
		} catch (IOException ex) {
			// Any I/O failure during migration is only logged, and startup goes on, possibly with
			// a partly copied directory.
			InSignEmbeddedUtil.logWithTimestamp(ex);
		}
	}

	private static void removeCryptographyRestrictions() {
		// Skips all reflection when the JVM already allows unlimited key length.
		if (!isRestrictedCryptography()) {
			InSignEmbeddedUtil
					.logWithTimestamp("Cryptography restrictions removal not needed");
			return;
		}
		try {
			/*
			 * Do the following, but with reflection to bypass access checks:
			 *
			 * JceSecurity.isRestricted = false; JceSecurity.defaultPolicy.perms.clear();
			 * JceSecurity.defaultPolicy.add(CryptoAllPermission.INSTANCE);
			 */
			Class<?> jceSecurity;
			Class<?> cryptoPermissions;
			Class<?> cryptoAllPermission;
			
			Field isRestrictedField;
			Field defaultPolicyField;
			Field perms;
			Field instance;
			
			try {
				// A missing class throws ClassNotFoundException and switches to the fallback
				// names. A missing field throws NoSuchFieldException, which bypasses the fallback
				// and reaches the outer catch.
				jceSecurity = Class.forName("javax.crypto.JceSecurity");
				defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy");
				isRestrictedField = jceSecurity.getDeclaredField("isRestricted");

				cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
				perms = cryptoPermissions.getDeclaredField("perms");
				
				cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");
				instance = cryptoAllPermission.getDeclaredField("INSTANCE");
			} catch (ClassNotFoundException e) {
				// fallback to the internal class and field names of older JDKs
				
				jceSecurity = Class.forName("javax.crypto.SunJCE_b");
				defaultPolicyField = jceSecurity.getDeclaredField("c");
				isRestrictedField = jceSecurity.getDeclaredField("g");
				
				cryptoPermissions = Class.forName("javax.crypto.SunJCE_d");
				perms = cryptoPermissions.getDeclaredField("a");
				
				cryptoAllPermission = Class.forName("javax.crypto.SunJCE_k");
				instance = cryptoAllPermission.getDeclaredField("b");
			}
			
			// Clears the restricted flag, empties the default policy's permission map, then adds
			// the all-permission instance; the map must be cleared before the add so only that
			// instance remains.
			isRestrictedField.setAccessible(true);
			isRestrictedField.set(null, false);

			defaultPolicyField.setAccessible(true);
			PermissionCollection defaultPolicy = (PermissionCollection) defaultPolicyField.get(null);

			perms.setAccessible(true);
			((Map<?, ?>) perms.get(defaultPolicy)).clear();

			instance.setAccessible(true);
			defaultPolicy.add((Permission) instance.get(null));
			
			InSignEmbeddedUtil
					.logWithTimestamp("Successfully removed cryptography restrictions from Oracle VM.");
		} catch (Exception e) {
			// Failure is only logged; startup continues with whatever key-length limit the JVM
			// has.
			InSignEmbeddedUtil
					.logWithTimestamp("Automatically removal of cryptography restrictions failed.");
		}
	}

	private static boolean isRestrictedCryptography() {
		try {
			// Unlimited policy reports Integer.MAX_VALUE; any smaller limit, such as 128, counts
			// as restricted.
			return Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding") < Integer.MAX_VALUE;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(
					"The transform \"AES/CBC/PKCS5Padding\" is not available (the availability of this algorithm is mandatory for Java SE implementations)",
					e);
		}
	}

}
