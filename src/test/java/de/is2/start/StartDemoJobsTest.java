/*
 * Exercises the start module over HTTP as users logged in by single sign-on. login() installs a
 * JVM-wide CookieManager and logout() removes it after each test, so the session cookie lives only
 * for one test. The a_ to d_ prefixes fix the run order. get, post and upload wrap
 * ServerTestSupport.call without credentials, so every request depends on that cookie. upload
 * builds a one-part multipart body by hand.
 */
package de.is2.start;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * Start module through the running program, as a start user logged in by single sign-on (token from
 * /configure/createSSO, no directory server): the interactive session configurator, demo pages,
 * practical showcase and template gallery. The configurator runs first: its data page must reach
 * the REST API before any demo session was created.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartDemoJobsTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	@After
	public void logout() {
		CookieHandler.setDefault(null);
	}

	/** Logs a start user with these roles in; the session cookie is kept for the following calls. */
	private static void login(String user, String roles) throws Exception {
		String token = ServerTestSupport.postJson("/configure/createSSO", "controller:controller",
				"{\"id\":\"" + user + "\",\"roles\":\"" + roles + "\"}").body;
		// The manager is installed before the /start call so that the cookie set by its 302 answer
		// is kept for later calls.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		assertEquals(302, get("/start?ssotoken=" + token).status);
	}

	private static Response get(String path) throws Exception {
		return ServerTestSupport.call("GET", path, null, null, null);
	}

	private static Response post(String path, String type, String body) throws Exception {
		return ServerTestSupport.call("POST", path, null, type, body.getBytes(UTF_8));
	}

	private static Response upload(String path, String field, String name, byte[] content) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The part header, the raw bytes and the closing boundary "--Grenze4711--" are separated
		// by CRLF, as multipart requires.
		b.write(("--Grenze4711\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
		b.write(content);
		b.write("\r\n--Grenze4711--\r\n".getBytes(UTF_8));
		return ServerTestSupport.call("POST", path, null, "multipart/form-data; boundary=Grenze4711", b.toByteArray());
	}

	private static byte[] pdf(String name) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		return Files.readAllBytes(Paths.get("src/main/resources/demosessions/is2", name));
	}

	private static String sessionidOfRedirect(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ServerTestSupport.base() + path).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// The greedy pattern keeps only the text after the last "sessionid=", for example
		// "…?sessionid=abc" gives "abc".
		return c.getHeaderField("Location").replaceAll(".*sessionid=", "");
	}

	@Test
	public void a_configuratorCreatesTheConfiguredSession() throws Exception {
		login("konfig", "ROLE_INSIGN_GROUP_IS2");
		// The configurator page embeds an is2id made of hex digits and dashes, and every later
		// configurator call carries it as the query.
		Matcher m = Pattern.compile("is2id=([0-9a-f-]+)").matcher(get("/start/sessionKonfigurieren").body);
		assertTrue(m.find());
		String configurator = "/start/sessionKonfigurieren", query = "?is2id=" + m.group(1);
		assertTrue(get(configurator + "/data" + query).body.contains("guiProperties"));
		// An empty displayname is refused with 400.
		assertEquals(400, post(configurator + "/data" + query, FORM, "displayname=&foruser=").status);
		assertEquals(200, post(configurator + "/data" + query, FORM, "displayname=Konfiguriert&foruser=").status);
		// defaults of a sub-object that was not posted
		assertEquals(200, post(configurator + "/data" + query, FORM, "displayname=Konfiguriert&foruser=&defaults=deliveryConfig.emailEmpfaenger").status);
		// The docid is cut from the upload JSON, which has spaces around the colon. If the pattern
		// does not match, the whole body is kept as docid.
		String docid = upload(configurator + "/upload/file" + query, "qqfile", "Antrag.pdf", pdf("Antrag.pdf")).body.replaceAll(".*\"docid\" : \"([^\"]+)\".*", "$1");
		upload(configurator + "/upload/file" + query, "qqfile", "SEPA Lastschriftmandat.pdf", pdf("SEPA Lastschriftmandat.pdf"));
		// A freshly uploaded document shows no signatures input in its table.
		assertFalse(get(configurator + "/upload/table" + query + "&docid=" + docid).body.contains("name=\"signatures\""));
		assertEquals(200, post(configurator + "/upload/config" + query, FORM, "docid=" + docid + "&id=" + docid + "&displayname=Antrag+Muster").status);
		// The signature s1 is placed by searching for the text "Ort, Datum".
		assertEquals(200, post(configurator + "/upload/config/signatures" + query + "&docid=" + docid, "application/json", "[{\"id\":\"s1\",\"role\":\"kunde\",\"textsearch\":\"Ort, Datum\"}]").status);
		assertTrue(get(configurator + "/upload/config/signatures" + query + "&docid=" + docid).body.contains("\"s1\""));
		assertTrue(get(configurator + "/callinSign" + query).body.contains("\"insignURL\""));
		String status = get(configurator + "/status" + query).body;
		// The configured document appears under its new display name plus ".pdf", the second one
		// under its file name.
		assertTrue(status, status.contains("Antrag Muster.pdf") && status.contains("SEPA Lastschriftmandat.pdf"));
		// errors are kept for the error popup, shown once
		assertEquals(404, get(configurator + "/errorPopup" + query).status);
		upload(configurator + "/import" + query, "qqfile", "kaputt.json", "kein JSON".getBytes(UTF_8));
		assertTrue(get(configurator + "/errorPopup" + query).body.contains("Unrecognized token"));
	}

	@Test
	public void b_demosOpenWithTheirPdfsAndTheGalleryExportsAndImports() throws Exception {
		// The second role is what allows the gallery export and import below.
		login("demo", "ROLE_INSIGN_GROUP_IS2,ROLE_INSIGN_GROUP_IS2_IM_EXPORT");
		assertEquals(302, get("/").status);
		assertTrue(get("/start/demos").body.contains("name=demoSession3IFrame"));
		assertEquals(403, get("/start/praxisShowcase").status);
		assertEquals(302, get("/start/newsession?name=demoSession3IFrame&callbackURL=/start/demos/return").status);
		String back = get("/start/demos/return").body;
		assertTrue(back, back.contains("Antrag BU.pdf") && back.contains("Einheitsantrag KV.pdf"));
		// A demo name that does not exist fails with 500.
		assertEquals(500, get("/start/newsession?name=keineDemo&callbackURL=/start/demos/return").status);
		Response export = get("/start/gallery/export");
		assertTrue(export.body, export.status == 200 && export.body.startsWith("["));
		// The exported JSON is imported again unchanged; text that is not JSON fails with 500.
		assertEquals(200, post("/start/gallery/import", "application/octet-stream", export.body).status);
		assertEquals(500, post("/start/gallery/import", "application/octet-stream", "kein JSON").status);
		logout();
		login("interessent", "ROLE_INSIGN_GROUP_INTERESSENT");
		assertTrue(get("/start/praxisShowcase").body.contains("name=demoSessionPraxisSepa"));
		assertEquals(302, get("/start/newsession?name=demoSessionPraxisSepa&callbackURL=/start/praxisShowcase/return").status);
		assertTrue(get("/start/praxisShowcase/return").body.contains("SEPA-Mandat.pdf"));
		// Without the export role the gallery export is refused.
		assertEquals(403, get("/start/gallery/export").status);
	}

	@Test
	public void c_galleryTemplateIsRenamedSharedAndDeletedByItsOwner() throws Exception {
		login("teiler", "ROLE_INSIGN_GROUP_IS2");
		String sid = sessionidOfRedirect("/start/gallery/new");
		assertEquals(200, upload("/configure/uploaddocument?filename=Angebot.pdf&sessionid=" + sid, "file", "Angebot.pdf", pdf("Angebot.pdf")).status);
		// The callback with the session id turns the uploaded session into a gallery template.
		assertEquals(302, get("/start/gallery/new/callback?insignsessionid=" + sid).status);
		assertEquals(200, post("/start/gallery/edit", FORM, "sessionid=" + sid + "&displayName=Angebotsvorlage").status);
		assertTrue(get("/start/gallery").body.contains("Angebotsvorlage"));
		String share = "/start/gallery/share?sessionid=" + sid + "&sharewith=";
		// Each share target gets its own code: GROUP:IS2 0, the owner's own user 1, GROUP:FREMD 2,
		// and a bare name without a prefix 3.
		assertTrue(post(share + "GROUP:IS2", FORM, "").body.contains("\"error\":0"));
		assertTrue(post(share + "user:teiler", FORM, "").body.contains("\"error\":1"));
		assertTrue(post(share + "GROUP:FREMD", FORM, "").body.contains("\"error\":2"));
		assertTrue(post(share + "teiler", FORM, "").body.contains("\"error\":3"));
		// DELETE on the same share URL withdraws the GROUP:IS2 share.
		assertTrue(ServerTestSupport.call("DELETE", share + "GROUP:IS2", null, null, null).body.contains("\"error\":0"));
		assertTrue(post("/start/gallery/delete?sessionid=" + sid, FORM, "").body.contains("\"error\":0"));
		assertFalse(get("/start/gallery").body.contains(sid));
	}

	@Test
	public void d_callbackReceiverEscapesAndResets() throws Exception {
		get("/start/callbackreport/reset");
		// data=%3Cb%3E arrives as "<b>", which the report must show escaped as &lt;b&gt; and never
		// as markup.
		assertEquals("Serversidecallback received!", get("/start/serversidecallback?eventid=E1&sessionid=s1&data=%3Cb%3E").body);
		String report = get("/start/callbackreport").body;
		assertTrue(report, report.contains("<td>E1</td>") && report.contains("&lt;b&gt;") && !report.contains("<b></td>"));
		get("/start/callbackreport/reset");
		// After the reset the report no longer lists event E1.
		assertFalse(get("/start/callbackreport").body.contains("<td>E1</td>"));
	}
}
