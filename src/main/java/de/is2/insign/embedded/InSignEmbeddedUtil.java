/*
 * Resolves paths, ports and version strings for an embedded Windows install and redirects console
 * output into log files. Ports and the installer version come from registry values under
 * HKEY_LOCAL_MACHINE; each lookup falls back to the Wow6432Node key and then to a default.
 * Directory names come from fixed prefixes plus an optional msi.customname suffix read from the
 * bundled maven.properties, which the static initializer loads once. initLog should run before
 * other calls so their timestamped messages reach the log files.
 */
package de.is2.insign.embedded;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

public class InSignEmbeddedUtil {

	private static final String INSIGN_REGDIR = "inSignOffline";
	private static final String INSIGN_USERDIR = ".insign-offline";

	/**
	 * Taken from the environment once at class load; if the variable is unset, the derived paths
	 * start with the text "null".
	 */
	private static final String USERPROFILE = System.getenv("USERPROFILE");
	private static final String USERDIR_ABSOLUTE = USERPROFILE + "\\" + INSIGN_USERDIR;

	private static final String HOTSPOT_WINDOWS_SERVICE_PORT = "HotspotWindowsServicePort";
	private static final String WEBAPPLICATION_PORT = "WebapplicationPort";
	private static final String WEBCONTAINER_ADMIN_PORT = "WebcontainerAdminPort";
	private static final String CALLBACKPORT = "CallbackPort";

	// key from registry
	private static final String REG_NODE = "SOFTWARE\\iS2\\" + INSIGN_REGDIR;
	private static final String REG_NODE_64 = "SOFTWARE\\Wow6432Node\\iS2\\" + INSIGN_REGDIR;

	/**
	 * Stays empty when the resource is absent, so the version and custom-name lookups return "".
	 */
	private static final Properties MAVEN_PROPERTIES = new Properties();

	static {
		try {
			final InputStream defaultProps = InSignEmbeddedUtil.class.getResourceAsStream("/maven.properties");
			if (defaultProps != null) {
				InSignEmbeddedUtil.MAVEN_PROPERTIES.load(defaultProps);
				defaultProps.close();
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static int getPortWebapp() {
		return getPort(8449, WEBAPPLICATION_PORT);
	}

	public static int getPortAdmin() {
		return getPort(8448, WEBCONTAINER_ADMIN_PORT);
	}

	public static int getPortHotspot() {
		return getPort(8447, HOTSPOT_WINDOWS_SERVICE_PORT);
	}

	public static int getPortCallback() {
		return getPort(8450, CALLBACKPORT);
	}

	/**
	 * Tries the native node first, then Wow6432Node, and returns defaultPort if both reads throw;
	 * e.g. getPortWebapp yields 8449 when neither key holds WebapplicationPort.
	 */
	private static int getPort(final int defaultPort, final String regKey) {
		int port = defaultPort;
		try {

			// Reads the fixed REG_NODE path, which has no custom-name suffix.
			port = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE, regKey);
			logWithTimestamp("Got " + regKey + " with port " + port);
		} catch (final Win32Exception exp) {
			logWithTimestamp("Failed to get ports from registry! Win32Exception: " + exp.getMessage());
			logWithTimestamp("Try to get registry from Wow6432Node");
			try {
				port = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE_64, regKey);
				logWithTimestamp("Got " + regKey + " with port " + port);
			} catch (final Win32Exception ex32) {
				logWithTimestamp("Failed to get ports from registry! Using default port: " + defaultPort);
			}
		}
		return port;
	}

	/**
	 * With msi.customname "2", this yields USERPROFILE\.insign-offline2\ and getAppDir appends
	 * app\.
	 */
	public static String getUserDir() {
		return getUserDirAbsoluteCustom() + "\\";
	}

	public static String getDBDir() {
		return getUserDir() + "db\\";
	}

	/**
	 * Uses the base user directory without the custom-name suffix, unlike getDBDir.
	 */
	public static String getDBDirOrg() {
		return USERDIR_ABSOLUTE + "\\db\\";
	}

	public static String getAppDir() {
		return getUserDir() + "app\\";
	}

	// The original temp dir is remembered in java.io.tmpdirorg on first call
	public static String getExtractDir() {
		// Once set, this value wins even if java.io.tmpdir is changed later.
		final String tempOriginal = System.getProperty("java.io.tmpdirorg");

		final String temp = System.getProperty("java.io.tmpdir");

		if ((tempOriginal != null) && !tempOriginal.isEmpty()) {
			return tempOriginal + getUserDirCustom();
		} else {
			System.setProperty("java.io.tmpdirorg", temp);
			// The custom user-dir name is concatenated directly, with no separator inserted.
			return temp + getUserDirCustom();
		}
	}

	public static String getInsignVersion() {
		return MAVEN_PROPERTIES.getProperty("insign.version", "");
	}

	public static String getInstallerVersion() {
		String ret = "";

		try {
			// Unlike getPort, the version lookup uses the node that carries the custom-name
			// suffix.
			ret = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, getRegNodeCustom(), "Version");
		} catch (final Win32Exception exp) {
			logWithTimestamp("Failed to get Version from registry! Win32Exception: " + exp.getMessage());
			logWithTimestamp("Try to get registry from Wow6432Node");
			try {
				ret = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, getRegNode64Custom(), "Version");
			} catch (final Win32Exception ex32) {
				logWithTimestamp("Failed to get Version from registry!");
			}
		}

		// Logs and returns "" when both registry reads fail.
		logWithTimestamp("Got Version: " + ret);
		return ret;
	}

	public static void logWithTimestamp(final Object message) {
		final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		final DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		final String date = f.format(c.getTime());

		// Goes to whatever System.out currently is, so after initLog it lands in insign.log.
		System.out.println("[" + date + "] " + message);
	}

	public static String getRegDirCustom() {
		return INSIGN_REGDIR + MAVEN_PROPERTIES.getProperty("msi.customname", "");
	}

	public static String getUserDirCustom() {
		return INSIGN_USERDIR + MAVEN_PROPERTIES.getProperty("msi.customname", "");
	}

	public static String getUserDirAbsoluteCustom() {
		return USERPROFILE + "\\" + getUserDirCustom();
	}

	public static String getRegNodeCustom() {
		return "SOFTWARE\\iS2\\" + getRegDirCustom();
	}

	public static String getRegNode64Custom() {
		return "SOFTWARE\\Wow6432Node\\iS2\\" + getRegDirCustom();
	}

	/**
	 * The standard stream is redirected first, so a failure opening the error log is still written
	 * to insign.log.
	 */
	public static void initLog() {
		initLog("insign.log", false);
		initLog("insign-error.log", true);
	}

	private static void initLog(final String logFileName, final boolean isError) {
		PrintStream stream = null;

		try {
			final File log = new File(InSignEmbeddedUtil.getAppDir(), logFileName);
			// Creates the app directory if needed; createNewFile does nothing if the file exists.
			log.getParentFile().mkdirs();
			log.createNewFile();

			// Opened in append mode, so earlier runs' output is kept.
			stream = new PrintStream(new FileOutputStream(log, true));

			if (isError) {
				System.setErr(stream);
			} else {
				System.setOut(stream);
			}

		} catch (final IOException e) {
			// The stream stays unchanged on failure and the error goes to the current standard
			// output.
			InSignEmbeddedUtil.logWithTimestamp(e.toString());
		}
	}

}
