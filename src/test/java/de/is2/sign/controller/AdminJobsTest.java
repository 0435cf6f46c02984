/*
 * Drives the login and administration endpoints of the running server over HTTP and checks the
 * status codes, redirects and bodies that come back. Most tests use ServerTestSupport.call with
 * Basic credentials given as "user:password". formLogin posts the login form by hand, and
 * redirectWithCookie follows one redirect with the session cookie it returned. The configuration
 * location is set once before any test. indexOfKey is public because other test classes reuse it
 * to turn a configuration key into the form index the editor expects.
 */
package de.is2.sign.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.openssl.PEMWriter;
import org.junit.BeforeClass;
import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.SigningSessionFixture;

/**
 * Jobs of login and administration through the running program: form login by role, the
 * configuration editor, the DB tools, licence administration, logs, metrics
 * and system checks.
 */
public class AdminJobsTest {

	/**
	 * Basic credentials in "user:password" form, passed to ServerTestSupport.call for every
	 * admin-only request.
	 */
	private static final String ADMIN = "admin:admin";

	/**
	 * Runs once before any test of the class, so the property is already set when
	 * savedValueReachesTheWatchingBean posts to the editor.
	 */
	@BeforeClass
	public static void configInTarget() {
		// the admin editor saves into the external configuration below this folder, not /etc/conf
		System.setProperty("INSIGN_CONFIG_LOCATION", new java.io.File("target/test-config").getAbsolutePath());
	}

	/** Posts a login form; returns the redirect target and the session cookie. */
	private static String[] formLogin(String user, String password) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + "/j_spring_security_check").openConnection();
		// Redirects are not followed, so the Location of the login response itself can be read;
		// following it would hand back the final page instead.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Writing the body and then reading a header below is what sends the request; user and
		// password are put into the form as they are.
		con.getOutputStream().write(("j_username=" + user + "&j_password=" + password).getBytes(StandardCharsets.UTF_8));
		String cookie = con.getHeaderField("Set-Cookie");
		// Only the name=value part before the first semicolon is kept; for example
		// "JSESSIONID=abc; Path=/insign; HttpOnly" becomes "JSESSIONID=abc". Without a Set-Cookie
		// header the second element is null.
		return new String[] { con.getHeaderField("Location"), cookie == null ? null : cookie.split(";")[0] };
	}

	/**
	 * Sends a GET with the given cookie, requires a 302 and returns its Location, so the caller
	 * sees where the server routes that logged-in session.
	 */
	private static String redirectWithCookie(String path, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("Cookie", cookie);
		assertEquals(302, con.getResponseCode());
		return con.getHeaderField("Location");
	}

	@Test
	public void eachRoleLandsWhereHelloSendsIt() throws Exception {
		// Each role logs in with its own name as password. The login always lands on /hello, and
		// /hello then redirects by role to the path given here, below the /insign context path.
		String[][] cases = { { "admin", "/admin" }, { "logreader", "/admin/logs" }, { "auswertung", "/auswertung" },
				{ "controller", "/docs" } };
		for (String[] c : cases) {
			String[] login = formLogin(c[0], c[0]);
			assertTrue(login[0], login[0].endsWith("/hello"));
			assertTrue(c[0], redirectWithCookie("/hello", login[1]).endsWith("/insign" + c[1]));
		}
		// A wrong password redirects to the failure page, whose body must contain the expected
		// text.
		assertTrue(formLogin("auswertung", "falsch")[0].endsWith("/anmeldenfailed"));
		assertTrue(ServerTestSupport.call("GET", "/anmeldenfailed", null, null, null).body.contains("fehlgeschlagen"));
	}

	@Test
	public void lockoutHoldsWhateverForwardingHeaderTheClientSends() throws Exception {
		// The extern user is created through a fresh SigningSessionFixture; the response carries
		// the token and the generated password used below.
		Response r = SigningSessionFixture.create("").post("/extern/beginmulti", "{\"externUsers\":[{\"recipient\":\"theo@example.com\"}]}");
		// the token link opens the HTTP session in which the extern user logs in
		HttpURLConnection link = (HttpURLConnection) new URL(ServerTestSupport.base() + "/extern/bearbeitung?token=" + SigningSessionFixture.field(r.body, "token")).openConnection();
		link.setInstanceFollowRedirects(false);
		// Reading Set-Cookie sends the request; this one cookie ties all six login posts to the
		// same HTTP session.
		String cookie = link.getHeaderField("Set-Cookie").split(";")[0];
		String location = null;
		for (int i = 0; i <= 5; i++) {
			HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + "/j_spring_security_check").openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Cookie", cookie);
			con.setRequestProperty("X-Forwarded-For", "10.0.0." + i);
			con.getOutputStream().write(("j_username=theo@example.com&j_password=" + (i < 5 ? "falsch" : SigningSessionFixture.field(r.body, "password"))).getBytes(StandardCharsets.UTF_8));
			// Only the Location of the last attempt survives the loop and is checked.
			location = con.getHeaderField("Location");
		}
		// five failed logins from this client lock the user, so the right password is refused too
		assertTrue(location, location.endsWith("/anmeldenfailed"));
	}

	@Test
	public void savedValueReachesTheWatchingBean() throws Exception {
		String appdata = ServerTestSupport.call("GET", "/admin/appdata", ADMIN, null, null).body;
		// The editor form addresses entries by their position in the appdata list, so the key is
		// first turned into that index.
		int index = indexOfKey(appdata, "accounting.installationid");
		Response saved = ServerTestSupport.call("POST", "/admin", ADMIN, "application/x-www-form-urlencoded",
				("configurationElement[" + index + "].value=probe-installation").getBytes(StandardCharsets.UTF_8));
		// "error":0 marks a successful save. After it, the value must appear in the saved
		// properties file and, in quotes, in the accounting system check.
		assertTrue(saved.body, saved.body.contains("\"error\":0"));
		assertTrue(ServerTestSupport.call("GET", "/admin/inSign_Konfiguration.properties", ADMIN, null, null).body
				.contains("accounting.installationid=probe-installation"));
		assertTrue(ServerTestSupport.call("GET", "/admin/systemcheck/accounting", ADMIN, null, null).body.contains("'probe-installation'"));
		// the field of the form at /admin/encrypt is what gets encrypted
		String encrypted = ServerTestSupport.call("POST", "/admin/encrypt/value", ADMIN, "application/x-www-form-urlencoded", "value=geheim-1".getBytes()).body;
		// The answer of the encrypt endpoint must decrypt through SimpleCrypt back to the posted
		// plain value.
		assertEquals("geheim-1", SimpleCrypt.decrypt(encrypted));
	}

	/**
	 * Splits the appdata JSON on the text that opens each entry. Part 0 is whatever precedes the
	 * first entry, so part i belongs to entry i - 1. Example: for [{"key":"a",…},{"key":"b",…}]
	 * the parts begin with "[", "a\"" and "b\"", and key b matches part 2, giving index 1. The
	 * closing quote in the match keeps "mail.port" from matching a longer key that starts the same
	 * way. An absent key fails with an AssertionError showing the whole appdata.
	 */
	public static int indexOfKey(String appdata, String key) {
		String[] elements = appdata.split("\\{\"key\":\"");
		for (int i = 1; i < elements.length; i++) {
			if (elements[i].startsWith(key + "\"")) {
				return i - 1;
			}
		}
		throw new AssertionError(key + " not in " + appdata);
	}

	@Test
	public void databaseTools() throws Exception {
		// Two statements separated by a semicolon go in one form field, URL-encoded because of the
		// spaces, parentheses and semicolon.
		Response sql = ServerTestSupport.call("POST", "/admin/executeSQL", ADMIN, "application/x-www-form-urlencoded",
				("statement=" + URLEncoder.encode("select count(*) from DATABASEVERSION; select count(*) from SESSIONSTABLE", "UTF-8")).getBytes());
		// The expected answer is a JSON array of rows: first a header row whose first cell starts
		// with "select count", then a row holding one count as a digit string, such as [["select
		// count(*)"],["3"],…].
		assertTrue(sql.body, sql.body.matches("\\[\\[\"select count.*\\],\\[\"\\d+\"\\],.*"));
		// An empty ageindays yields a plain text message instead of JSON, while 30 yields the
		// count message.
		assertEquals("Alter in Tagen muss angegeben werden!",
				ServerTestSupport.call("POST", "/admin/cleanupoldsessions?ageindays=", ADMIN, null, null).body);
		assertTrue(ServerTestSupport.call("POST", "/admin/cleanupoldsessions?ageindays=30", ADMIN, null, null).body.endsWith("Datensätze wurden entfernt!"));
		assertTrue(ServerTestSupport.call("GET", "/admin/insign-ddl.sql", ADMIN, null, null).body.contains("create table Auswertung"));
		assertEquals(200, ServerTestSupport.call("GET", "/admin/migrationscripts", ADMIN, null, null).status);
		// drops the existing tables (foreign keys between them) and creates them again
		Response created = ServerTestSupport.call("POST", "/admin/createdb", ADMIN, null, null);
		assertTrue(created.body, created.body.contains("\"error\":0"));
	}

	@Test
	public void licenceSignedWithAnOwnKeyIsRefused() throws Exception {
		// A fresh 2048-bit RSA pair that the server does not know; PEMWriter writes the pair as a
		// PEM private key block.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		StringWriter pem = new StringWriter();
		try (PEMWriter writer = new PEMWriter(pem)) {
			writer.writeObject(pair);
		}
		// The licence is embedded as a JSON object, not as a string, in the sign request below.
		String key = "{\"company\":\"Probe GmbH\",\"email\":\"probe@example.org\",\"issueremail\":\"\",\"featureIDs\":[\"lang_en\",\"module_offline\"],"
				+ "\"validFrom\":\"2000-01-01\",\"validUntil\":\"2050-01-01\"}";
		Response signed = ServerTestSupport.postJson("/admin/license/sign", ADMIN,
				"{\"key\":" + key + ",\"privatekeypem\":\"" + pem.toString().replace("\r", "").replace("\n", "\\n") + "\"}");
		assertEquals(signed.body, 200, signed.status);
		assertTrue(signed.body, signed.body.contains("\"signature\""));
		// The signed licence returned by the sign call is posted back as plain text. Signed with a
		// foreign key, it must get a 4xx or 5xx status and no validity message.
		Response checked = ServerTestSupport.call("POST", "/admin/license/validate", ADMIN, "text/plain", signed.body.getBytes(StandardCharsets.UTF_8));
		assertTrue(checked.body, checked.status >= 400 && !checked.body.contains("This license is valid"));
		// Text that is not JSON must also get an error status.
		assertTrue(ServerTestSupport.call("POST", "/admin/license/validate", ADMIN, "text/plain", "kein json".getBytes()).status >= 400);
		assertTrue(ServerTestSupport.call("GET", "/admin/license/features", ADMIN, null, null).body.contains("\"featureID\":\"module_qes\""));
	}

	@Test
	public void logReaderReadsOnlyOfferedLogs() throws Exception {
		String reader = "logreader:logreader";
		// The logs page offers debug.log to the logreader role and that file can be read; a name
		// containing ../ is refused with the exact text "Invalid Filename".
		assertTrue(ServerTestSupport.call("GET", "/admin/logs", reader, null, null).body.contains("logreader?logfile=debug.log"));
		assertEquals(200, ServerTestSupport.call("GET", "/admin/logreader?logfile=debug.log", reader, null, null).status);
		assertEquals("Invalid Filename", ServerTestSupport.call("GET", "/admin/logreader?logfile=../insign.properties", reader, null, null).body);
		// The echo endpoint answers 599 for the logreader role, while admin sees its own name as
		// remoteUser.
		assertEquals(599, ServerTestSupport.call("GET", "/admin/echo", reader, null, null).status);
		assertTrue(ServerTestSupport.call("GET", "/admin/echo", ADMIN, null, null).body.contains("\"remoteUser\" : \"admin\""));
		assertTrue(ServerTestSupport.call("GET", "/admin/runtimemx", ADMIN, null, null).body.contains("\"specVersion\""));
	}

	@Test
	public void metricsByPeriod() throws Exception {
		assertTrue(ServerTestSupport.call("GET", "/admin/metrics/data/hours", ADMIN, null, null).body.startsWith("{\"sessions\":"));
		// The hours period starts with a sessions entry, while the weeks period answers with an
		// empty object.
		assertEquals("{}", ServerTestSupport.call("GET", "/admin/metrics/data/weeks", ADMIN, null, null).body);
		assertEquals(200, ServerTestSupport.call("GET", "/admin/metrics", ADMIN, null, null).status);
	}

	@Test
	public void systemChecks() throws Exception {
		// Every listed check must answer 200 with a status of OK, WARN or FAIL; (?s) lets .* run
		// across the line breaks of pretty-printed JSON.
		for (String id : new String[] { "database", "version", "passwords", "email", "sms", "jcepatch", "accounting", "signcert", "biokey",
				"uriencoding", "compression", "pairingcodeprefix", "externlink" }) {
			Response r = ServerTestSupport.call("GET", "/admin/systemcheck/" + id, ADMIN, null, null);
			assertTrue(id + ": " + r.body, r.status == 200 && r.body.matches("(?s).*\"status\":\"(OK|WARN|FAIL)\".*"));
		}
		// the bundled demo key of the biometric data fails the check, so monitoring sees 500
		Response auto = ServerTestSupport.call("GET", "/admin/systemcheckauto", "syscheck:syscheck", null, null);
		assertEquals(500, auto.status);
		assertTrue(auto.body, auto.body.startsWith("FAILED"));
	}
}
