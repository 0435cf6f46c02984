/*
 * Exercises the start module's login, self-service, and user and group administration against the
 * LDAP directory that ServerTestSupport names in security.ldap.serverurl. Requests go through
 * open, which builds a connection the way the pages send it, and post, which returns the body even
 * for error statuses. bind checks a password directly against the directory with a plain LDAP
 * bind. Several tests change shared entries, such as the mail and password of max, and
 * userAndGroupAdministration removes the user and group it creates. The last test starts its own
 * directory and wires an LDAPService by hand.
 */
package de.is2.sign.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.test.util.ReflectionTestUtils;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import de.is2.insign.aufruferdemo.ldapservices.LDAPService;
import de.is2.insign.embedded.ServerTestSupport;
import de.is2.sign.service.SigningSessionFixture;
import stubs.ldap.LdapDirectoryStandIn;

/**
 * Jobs of the start module against the directory (the LDAP stand-in that ServerTestSupport sets as
 * security.ldap.serverurl): login and self-service, user and group administration.
 */
public class StartLdapJobsTest {

	/**
	 * Basic credentials of the user administrator, used for every /start/admin call.
	 */
	private static final String UTA = "uta:uta-pw1";

	/** As the pages send it (Accept JSON): a form POST, or a GET without form; Basic user or session cookie. */
	private static HttpURLConnection open(String path, String user, String cookie, String form) throws Exception {
		// Nothing is sent until a header, status or body is first read, so callers can read
		// Location straight from the returned connection.
		HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + path).openConnection();
		// Redirects are left unfollowed so that callers can check the Location header.
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("Accept", "application/json, text/plain, */*");
		if (user != null) {
			// Basic header from the "user:password" text, for example UTA encoded as base64.
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			// With setDoOutput and the default GET method, HttpURLConnection sends a POST once the
			// body is written, which is how a form turns the request into a POST.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return con;
	}

	private static String post(String path, String user, String form) throws Exception {
		HttpURLConnection con = open(path, user, null, form);
		// HttpURLConnection's getInputStream throws for statuses of 400 and above, so the error
		// stream is read then and its text is returned like any other body.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Proves a password by binding as cn=<cn> below ou=people of the directory base, on the port
	 * taken from security.ldap.serverurl. A wrong password makes the LDAPConnection constructor
	 * throw LDAPException; a successful bind is closed at once.
	 */
	private static void bind(String cn, String password) throws LDAPException {
		int port = URI.create(System.getProperty("security.ldap.serverurl")).getPort();
		new LDAPConnection("127.0.0.1", port, "cn=" + cn + ",ou=people," + LdapDirectoryStandIn.BASE, password).close();
	}

	@Test
	public void loginAndSelfService() throws Exception {
		assertTrue(ServerTestSupport.call("GET", "/start/login", null, null, null).body.contains("j_spring_security_check"));
		assertTrue(open("/j_spring_security_check", null, null, "j_username=max&j_password=falsch").getHeaderField("Location").endsWith("/anmeldenfailed"));
		HttpURLConnection login = open("/j_spring_security_check", null, null, "j_username=max&j_password=max-pw1");
		assertTrue(login.getHeaderField("Location").endsWith("/hello"));
		// Keeps only the name=value part of the session cookie for the next request.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		// Opened with the session cookie instead of Basic auth, changePW redirects to the showcase
		// page with changepw=true.
		assertTrue(open("/start/changePW", null, cookie, null).getHeaderField("Location").endsWith("/start/praxisShowcase?changepw=true"));
		// The mail changes first, so the lost-password request below has to give the new address.
		// It sends that address in capitals and still expects success.
		assertTrue(post("/start/changeUserSettings/modifyusermail", "max:max-pw1", "mail=max.neu@example.org").contains("\"error\":0"));
		String wrongOld = post("/start/changeUserSettings/modifyuserpw", "max:max-pw1", "opw=falsch&pw=max-pw2");
		assertTrue(wrongOld, wrongOld.contains("\"error\":1") && wrongOld.contains("aktuelle Passwort ist falsch"));
		// This call still authenticates with max-pw1 because the password only changes through it;
		// afterwards the bind with max-pw2 must succeed.
		assertTrue(post("/start/changeUserSettings/modifyuserpw", "max:max-pw1", "opw=max-pw1&pw=max-pw2").contains("\"error\":0"));
		bind("Max Muster", "max-pw2");
		String lost = post("/start/pwlost", null, "uid=max&email=MAX.NEU@example.org");
		assertTrue(lost, lost.contains("\"error\":0"));
		// After the lost-password request, the changed password must no longer bind: the bind
		// fails with result code 49, the LDAP code for invalid credentials.
		try {
			bind("Max Muster", "max-pw2");
			throw new AssertionError("the lost password still binds");
		} catch (LDAPException e) {
			assertEquals(49, e.getResultCode().intValue());
		}
	}

	@Test
	public void userAndGroupAdministration() throws Exception {
		assertTrue(ServerTestSupport.call("GET", "/start/admin?nav=group", UTA, null, null).body.contains("INSIGN_GROUP_INTERESSENT"));
		// A group created as "Vertrieb Nord" is addressed later as INSIGN_GROUP_Vertrieb_Nord,
		// with the space turned into an underscore. The create-user form ticks it through a field
		// named check_ followed by that long ID.
		assertTrue(post("/start/admin/creategroup", UTA, "gcn=Vertrieb Nord").contains("\"error\":0"));
		// Leaving uid, title, mail and date empty must produce the all-fields message.
		assertTrue(post("/start/admin/createuser", UTA, "commonname=Otto Leer&uid=&title=&mail=&password=x&ad=").contains("Bitte alle Felder"));
		String created = post("/start/admin/createuser", UTA,
				"commonname=Erika Beispiel&uid=erika&title=Dr.&mail=erika@example.org&password=erika-pw1&ad=31.12.2030&check_INSIGN_GROUP_Vertrieb_Nord=on");
		assertTrue(created, created.contains("\"error\":0"));
		String list = post("/start/admin/userlist", UTA, "search_input=erika");
		// The list must show the new user with uta as manager, and the inactive date as the epoch
		// milliseconds of 31.12.2030 parsed in this JVM's default time zone. The group's members
		// must be groupcreator and the new user, in that order.
		assertTrue(list, list.contains("\"userid\":\"erika\"") && list.contains("\"manager\":\"Uta Useradmin\"")
				&& list.contains("\"inactiveDate\":" + new SimpleDateFormat("dd.MM.yyyy").parse("31.12.2030").getTime())
				&& list.matches("(?s).*\"longID\":\"INSIGN_GROUP_Vertrieb_Nord\",\"members\":\\[\"groupcreator\",\"Erika Beispiel\"\\].*"));
		assertTrue(post("/start/admin/modifyusermail", UTA, "cn=Erika Beispiel&mail=erika.b@example.org").contains("\"error\":0"));
		assertTrue(post("/start/admin/modifyuserpw", UTA, "cn=Erika Beispiel&pw=erika-pw2").contains("\"error\":0"));
		assertTrue(post("/start/admin/removeGroup", UTA, "cn=Erika Beispiel&groupTokens=Vertrieb_Nord").contains("\"error\":0"));
		// After leaving the group the user can still log in, since /start answers with a redirect,
		// but the admin area answers 403.
		assertEquals(302, ServerTestSupport.call("GET", "/start", "erika:erika-pw2", null, null).status);
		assertEquals(403, ServerTestSupport.call("GET", "/start/admin", "erika:erika-pw2", null, null).status);
		// The user and then the group, by its long ID, are deleted so that the final list check
		// finds nothing of them.
		assertTrue(post("/start/admin/deleteuser", UTA, "cn=Erika Beispiel").contains("\"error\":0"));
		assertTrue(post("/start/admin/deletegroup", UTA, "gcn=INSIGN_GROUP_Vertrieb_Nord").contains("\"error\":0"));
		// the HTML variant deletes the inSign user and the user's sessions through /configure/deleteuser
		String otto = SigningSessionFixture.field(ServerTestSupport.postJson("/configure/session", "controller:controller", "{\"foruser\":\"otto\",\"displayname\":\"Test\"}").body, "sessionid");
		// Given a userid instead of a cn, the delete answers plain "OK", and the session created
		// for that user must then have no owner.
		assertEquals("OK", ServerTestSupport.call("POST", "/start/admin/deleteuser", UTA, "application/x-www-form-urlencoded", "userid=otto".getBytes()).body);
		assertTrue(ServerTestSupport.call("GET", "/get/sessionowner?sessionid=" + otto, "controller:controller", null, null).body.contains("Keinen User zu SessionID gefunden"));
		// An empty search lists all users: uta must remain, and nothing of the deleted user or
		// group may.
		String after = post("/start/admin/userlist", UTA, "search_input=");
		assertTrue(after, after.contains("\"userid\":\"uta\"") && !after.contains("Erika") && !after.contains("Vertrieb"));
	}

	@Test
	public void passwordLostNeedsKnownUserAndItsMail() throws Exception {
		// Each request lacks or mismatches one input: no uid, no mail, a mail not belonging to
		// max, and an unknown uid. The last two must get the same answer.
		assertTrue(post("/start/pwlost", null, "uid=&email=max@example.org").contains("Benutzernamen ein"));
		assertTrue(post("/start/pwlost", null, "uid=max&email=").contains("E-Mail-Adresse ein"));
		assertTrue(post("/start/pwlost", null, "uid=max&email=fremd@example.org").contains("nicht bekannt"));
		assertTrue(post("/start/pwlost", null, "uid=niemand&email=max@example.org").contains("nicht bekannt"));
	}

	@Test
	public void adminInputRules() throws Exception {
		// A valid create-user form. Each check below changes one field so that one rule fails:
		// markup in the name, an underscore in the uid, a taken uid, a taken mail, or an ISO date
		// instead of dd.MM.yyyy.
		String user = "commonname=Paul Neu&uid=paul&title=&mail=paul@example.org&password=x&ad=";
		assertTrue(post("/start/admin/createuser", UTA, user.replace("Paul Neu", "Paul<b>")).contains("Vor- und Nachname"));
		assertTrue(post("/start/admin/createuser", UTA, user.replace("uid=paul", "uid=paul_1")).contains("Benutzer-ID: Buchstaben"));
		assertTrue(post("/start/admin/createuser", UTA, user.replace("uid=paul", "uid=uta")).contains("mit dieser ID"));
		assertTrue(post("/start/admin/createuser", UTA, user.replace("paul@", "uta@")).contains("mit dieser E-Mail-Adresse"));
		assertTrue(post("/start/admin/createuser", UTA, user.replace("ad=", "ad=2030-12-31")).contains("Ablaufdatum im passenden Format"));
		// Group names may not contain "!". A uid already held by max is refused, malformed mail
		// and date values are refused, and a search without a match gives an empty userList.
		assertTrue(post("/start/admin/creategroup", UTA, "gcn=Vertrieb!").contains("Erlaubte Eingaben"));
		assertTrue(post("/start/admin/modifyuserid", UTA, "cn=Uta Useradmin&uid=max").contains("bereits vergeben"));
		assertTrue(post("/start/admin/modifyusermail", UTA, "cn=Uta Useradmin&mail=kaputt").contains("ungültig"));
		assertTrue(post("/start/admin/modifyuserad", UTA, "cn=Uta Useradmin&ad=morgen").contains("falsches Format"));
		assertTrue(post("/start/admin/userlist", UTA, "search_input=nobody").contains("\"userList\":[]"));
	}

	@Test
	public void memberDnWhenServerUrlHasNoBasePath() throws Exception {
		// a second directory and service, so the shared server stays as it is
		LdapDirectoryStandIn dir = LdapDirectoryStandIn.start(0);
		try {
			int port = URI.create(dir.url()).getPort();
			LDAPService service = new LDAPService();
			// The service's private fields are set by reflection before init. The server URL holds
			// only host and port, and the bases for people and groups are given separately.
			ReflectionTestUtils.setField(service, "cacheManager", new ConcurrentMapCacheManager());
			ReflectionTestUtils.setField(service, "ldapServerUrl", "ldap://127.0.0.1:" + port);
			ReflectionTestUtils.setField(service, "userDn", LdapDirectoryStandIn.BIND_DN);
			ReflectionTestUtils.setField(service, "ldapAdminPassword", LdapDirectoryStandIn.BIND_PASSWORD);
			ReflectionTestUtils.setField(service, "baseDn", "ou=people," + LdapDirectoryStandIn.BASE);
			ReflectionTestUtils.setField(service, "baseDnGroups", "ou=groups," + LdapDirectoryStandIn.BASE);
			service.init();
			// addUserToGroup is expected to return null on success. The group entry is then read
			// directly to check that the member value is the user's full DN, built from the people
			// base.
			assertNull(service.addUserToGroup("Max Muster", "INSIGN_USERADMIN"));
			try (LDAPConnection con = new LDAPConnection("127.0.0.1", port, LdapDirectoryStandIn.BIND_DN, LdapDirectoryStandIn.BIND_PASSWORD)) {
				String[] members = con.getEntry("cn=INSIGN_USERADMIN,ou=groups," + LdapDirectoryStandIn.BASE).getAttributeValues("member");
				assertTrue(Arrays.toString(members), Arrays.asList(members).contains("cn=Max Muster,ou=people," + LdapDirectoryStandIn.BASE));
			}
		} finally {
			// Stopped in finally, so a failed assertion does not leave the second directory
			// running.
			dir.stop();
		}
	}
}
