/*
 * Exercises the server's integration HTTP endpoints end to end, each call authenticated as the
 * controller through ServerTestSupport. Helpers build sessions from a bundled PDF resource, pull
 * string values out of JSON replies with a regex, and count substring hits to check how many
 * documents or fields a status reply lists. Each test makes its own session and then drives
 * configure, get, persistence, export and callback endpoints in a fixed order, such as save before
 * export, purge before import, and end before checking the processStep. Tests share nothing but
 * the running server; the callback test also resets and reads the server's callback report as
 * admin.
 */
package de.is2.sign.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * The integration REST API called as a caller system does: the controller
 * user over HTTP against the running program.
 */
public class IntegrationApiTest {

	/**
	 * Basic-auth user:password pair sent with every call, and Base64-encoded by hand in bytes().
	 */
	private static final String CTRL = "controller:controller";

	/**
	 * Reads a whole file from the classpath under /demosessions/is2/; getResourceAsStream yields
	 * null for an unknown name, so a wrong name fails with a NullPointerException at readAllBytes.
	 */
	static byte[] pdf(String name) throws IOException {
		try (InputStream in = IntegrationApiTest.class.getResourceAsStream("/demosessions/is2/" + name)) {
			return in.readAllBytes();
		}
	}

	/** Creates a session for max with two documents and returns its id. */
	static String createSession(String extra) throws Exception {
		// The same Base64 payload is used for both documents.
		String file = Base64.getEncoder().encodeToString(pdf("Angebot.pdf"));
		// extra is spliced in right after displayname, so it must be empty or start with a comma.
		// Document d1 carries one required field s1 on page 0, and d2 has none, which
		// statusAndQueries relies on.
		Response r = ServerTestSupport.postJson("/configure/session", CTRL, "{\"foruser\":\"max\",\"displayname\":\"Vertrag\"" + extra
				+ ",\"documents\":[{\"id\":\"d1\",\"displayname\":\"Angebot\",\"file\":\"" + file
				+ "\",\"signatures\":[{\"id\":\"s1\",\"role\":\"kunde\",\"required\":true,\"position\":{\"page\":0,\"x0\":0.1,\"y0\":0.1,\"w\":0.3,\"h\":0.1}}]},"
				+ "{\"id\":\"d2\",\"displayname\":\"Zwei\",\"file\":\"" + file + "\"}]}");
		// The reply body is the assertion message, so a failure shows what the server answered.
		assertEquals(r.body, 200, r.status);
		return field(r.body, "sessionid");
	}

	static String field(String json, String name) {
		// Matches only string values without escaped quotes and takes the first hit, so the first
		// "sessionid" anywhere in the reply wins.
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		// An absent field fails the test here instead of returning null.
		assertTrue(json, m.find());
		return m.group(1);
	}

	static Response get(String path) throws Exception {
		return ServerTestSupport.call("GET", path, CTRL, null, null);
	}

	static Response post(String path, String contentType, byte[] body) throws Exception {
		return ServerTestSupport.call("POST", path, CTRL, contentType, body);
	}

	@Test
	public void createAndConfigure() throws Exception {
		String id = createSession("");
		// Both property updates pass name and value in the query and send an empty JSON body.
		assertTrue(post("/configure/updateGUIProperty?sessionid=" + id + "&propertyName=gui.noGPS&propertyValue=false", "application/json", new byte[0]).body
				.contains("\"error\":0"));
		assertTrue(post("/configure/updateSessionConfigProperty?sessionid=" + id + "&propertyName=nameDesBeratenenKunden&propertyValue=Erika",
				"application/json", new byte[0]).body.contains("\"error\":0"));
		// The id is sent capitalised and the reply is checked for the lower-case userID, which is
		// also the form used for changeOwner below.
		assertTrue(ServerTestSupport.postJson("/configure/adduser", CTRL, "{\"id\":\"Hans\",\"fullName\":\"Hans Meier\"}").body.contains("\"userID\":\"hans\""));
		assertTrue(ServerTestSupport.postJson("/configure/changeOwner", CTRL, "{\"sessionid\":\"" + id + "\",\"newowner\":\"hans\"}").body
				.contains("\"error\":0"));
		assertTrue(get("/get/sessionowner?sessionid=" + id).body.contains("\"userID\":\"hans\""));
		Response props = ServerTestSupport.postJson("/configure/getproperties", CTRL, "{}");
		assertTrue(props.body, props.body.contains("\"key\":\"gui.noGPS\""));
	}

	@Test
	public void missingOwnerIsAValidationError() throws Exception {
		Response r = ServerTestSupport.postJson("/configure/session", CTRL, "{\"displayname\":\"ohne Benutzer\"}");
		// The validation path is embedded in an escaped JSON string in the reply, hence the
		// backslash-escaped quotes in the expected fragment.
		assertTrue(r.body, r.body.contains("\"error\":1") && r.body.contains("\"path\\\":\\\"foruser\\\""));
	}

	@Test
	public void documentsWithoutIdGetGeneratedIds() throws Exception {
		String file = Base64.getEncoder().encodeToString(pdf("Angebot.pdf"));
		// Neither document has an id, so the two docid entries counted below must come from the
		// server.
		Response r = ServerTestSupport.postJson("/configure/session", CTRL, "{\"foruser\":\"max\",\"displayname\":\"T\",\"documents\":[{\"displayname\":\"A\",\"file\":\""
				+ file + "\"},{\"displayname\":\"B\",\"file\":\"" + file + "\"}]}");
		assertTrue(r.body, r.body.contains("\"error\":0"));
		assertEquals(2, count(get("/get/status?sessionid=" + field(r.body, "sessionid")).body, "\"docid\""));
	}

	@Test
	public void uploadPdfAndZip() throws Exception {
		Response created = ServerTestSupport.postJson("/configure/session", CTRL, "{\"foruser\":\"max\",\"displayname\":\"T\",\"uploadEnabled\":true}");
		String id = field(created.body, "sessionid");
		// octet-stream uploads pass filesize as the Java client does (else the server takes stream.available())
		byte[] angebot = pdf("Angebot.pdf");
		// filesize equals the exact byte count of the PDF.
		Response pdf = post("/configure/uploaddocument?filename=a.pdf&filesize=" + angebot.length + "&sessionid=" + id, "application/octet-stream", angebot);
		assertTrue(pdf.body, pdf.body.contains("\"success\""));
		// The archive holds two copies of the PDF, named b.pdf and c.pdf, which the status must
		// list as separate documents.
		byte[] paket = zip("b.pdf", "c.pdf");
		Response zip = post("/configure/uploaddocument?filename=paket.zip&filesize=" + paket.length + "&sessionid=" + id, "application/octet-stream", paket);
		assertTrue(zip.body, zip.body.contains("\"success\""));
		Response status = get("/get/status?sessionid=" + id);
		assertTrue(status.body, status.body.contains("\"displayname\":\"b.pdf\"") && status.body.contains("\"displayname\":\"c.pdf\""));
		// the hand-out records the real size of the unpacked (deflated) zip entries, as of a.pdf
		post("/get/aushaendigen?sessionid=" + id + "&type=papier&fertig=true&sendMustberead=false", "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		status = get("/get/status?sessionid=" + id);
		// a.pdf, b.pdf and c.pdf must all report the unpacked PDF length. The trailing comma stops
		// a longer size from matching: for a length of 1234, "fileSize":12345 would otherwise
		// count.
		assertEquals(status.body, 3, count(status.body, "\"fileSize\":" + angebot.length + ","));
	}

	@Test
	public void percentSigTagBecomesASignatureField() throws Exception {
		Response status = statusAfterUploadingTagged("##SIG{x:'10%'}");
		// The server is expected to create a field named Signatur1 from the tag in the uploaded
		// PDF.
		assertTrue(status.body, status.body.contains("\"fieldID\":\"Signatur1\""));
	}

	@Test
	public void validImagesKeepTheirPreconfiguredDocuments() throws Exception {
		// Two preconfigured documents without files, ids png and jpg, which the uploads below
		// target through docid.
		String id = field(ServerTestSupport.postJson("/configure/session", CTRL,
				"{\"foruser\":\"max\",\"displayname\":\"T\",\"documents\":[{\"id\":\"png\",\"displayname\":\"P\"},{\"id\":\"jpg\",\"displayname\":\"J\"}]}").body, "sessionid");
		for (String type : new String[] { "png", "jpg" }) {
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			// Writes a 4x4 RGB image in the loop's format, so each upload is a real PNG or JPEG of
			// matching type.
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), type, image);
			Response upload = post("/configure/uploaddocument?filename=bild." + type + "&filesize=" + image.size() + "&docid=" + type + "&sessionid=" + id,
					"application/octet-stream", image.toByteArray());
			assertTrue(upload.body, upload.body.contains("\"success\""));
		}
		// a valid image is not refused as a corrupt file, so its preconfigured document stays
		Response status = get("/get/status?sessionid=" + id);
		// Two docid entries mean neither upload removed or duplicated a preconfigured document.
		assertEquals(status.body, 2, count(status.body, "\"docid\""));
	}

	@Test
	public void uncheckedRequiredCheckboxIsReportedAsRequired() throws Exception {
		Response status = statusAfterUploadingTagged("##SIG{type:'checkbox',required:true}");
		assertTrue(status.body, status.body.contains("\"hasrequired\":true"));
	}

	/** Uploads a PDF carrying the tag into a new upload session and returns the session's status. */
	private static Response statusAfterUploadingTagged(String tag) throws Exception {
		// Upload sessions start without documents, so the tagged PDF is the only one in the
		// status.
		String id = field(ServerTestSupport.postJson("/configure/session", CTRL, "{\"foruser\":\"max\",\"displayname\":\"T\",\"uploadEnabled\":true}").body, "sessionid");
		byte[] tagged = SigningSessionFixture.pdf(tag);
		assertTrue(post("/configure/uploaddocument?filename=t.pdf&filesize=" + tagged.length + "&sessionid=" + id, "application/octet-stream", tagged).body.contains("\"success\""));
		return get("/get/status?sessionid=" + id);
	}

	@Test
	public void corruptPdfIsRefused() throws Exception {
		String id = field(ServerTestSupport.postJson("/configure/session", CTRL, "{\"foruser\":\"max\",\"displayname\":\"T\",\"uploadEnabled\":true}").body, "sessionid");
		// filesize 8 matches the 8 bytes of the body, so only the content, not the size, is wrong.
		Response r = ServerTestSupport.call("POST", "/configure/uploaddocument?filename=kaputt.pdf&filesize=8&sessionid=" + id, CTRL, "application/octet-stream",
				"kein pdf".getBytes(StandardCharsets.UTF_8));
		assertEquals(500, r.status);
		// The refused upload leaves no document behind in the session.
		assertEquals(0, count(get("/get/status?sessionid=" + id).body, "\"docid\""));
	}

	@Test
	public void additionalDocumentAndDelete() throws Exception {
		String id = createSession("");
		String file = Base64.getEncoder().encodeToString(pdf("Angebot.pdf"));
		// maybedeletedbyuser is true only on d3, which is what lets the delete below succeed.
		Response add = post("/configure/addAdditionalDocument?sessionid=" + id, "application/json",
				("{\"id\":\"d3\",\"displayname\":\"Drei\",\"maybedeletedbyuser\":true,\"file\":\"" + file + "\"}").getBytes(StandardCharsets.UTF_8));
		assertTrue(add.body, add.body.contains("\"error\":0"));
		// a handed-out document deleted afterwards does not break the status
		post("/get/aushaendigen?sessionid=" + id + "&type=papier&fertig=false&sendMustberead=false", "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		assertTrue(post("/configure/deletedocument?sessionid=" + id + "&docid=d3", null, null).body.contains("\"error\":0"));
		Response status = get("/get/status?sessionid=" + id);
		assertEquals(status.body, 200, status.status);
		// d1 and d2 remain after d3 is gone.
		assertEquals(2, count(status.body, "\"docid\""));
		// a document the caller did not mark as deletable stays
		assertEquals(599, post("/configure/deletedocument?sessionid=" + id + "&docid=d2", null, null).status);
	}

	@Test
	public void deletingAnAddedPageMovesFieldsOnLaterPagesDown() throws Exception {
		String file = Base64.getEncoder().encodeToString(pdf("Angebot.pdf"));
		// Fields s0 and s1 sit on pages 1 and 2 of d1, the pages the two attached images are
		// expected to add after the PDF.
		String id = field(ServerTestSupport.postJson("/configure/session", CTRL, "{\"foruser\":\"max\",\"displayname\":\"T\",\"photoUploadType\":\"page\",\"documents\":[{\"id\":\"d1\",\"displayname\":\"A\",\"file\":\""
				+ file + "\",\"signatures\":[{\"id\":\"s0\",\"position\":{\"page\":1,\"x0\":0.1,\"y0\":0.1,\"w\":0.3,\"h\":0.1}},"
				+ "{\"id\":\"s1\",\"position\":{\"page\":2,\"x0\":0.1,\"y0\":0.1,\"w\":0.3,\"h\":0.1}}]}]}").body, "sessionid");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One 20x30 PNG is reused for both uploads; png.size() supplies the filesize.
		ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		for (String name : new String[] { "a.png", "b.png" }) {
			assertEquals(200, post("/configure/uploaddocument?filename=" + name + "&filesize=" + png.size() + "&sessionid=" + id + "&attachdoc=d1", "application/octet-stream", png.toByteArray()).status);
		}
		assertTrue(post("/configure/deletePage?sessionid=" + id + "&docid=d1&page=1", "application/json;charset=UTF-8", "{}".getBytes(StandardCharsets.UTF_8)).body.contains("\"error\":0"));
		Response docs = get("/get/documents/full?sessionid=" + id + "&includeAnnotations=true");
		// the field on the second added page is now on the first, the one on the deleted page is gone
		assertTrue(docs.body, Pattern.compile("\"id\":\"s1\"[^}]*\"page\":1,").matcher(docs.body).find());
		assertFalse(docs.body, docs.body.contains("\"s0\""));
	}

	@Test
	public void singleSignOnTokenLogsInOnce() throws Exception {
		// The reply body is the token itself and is put raw into the start URL.
		Response token = ServerTestSupport.postJson("/configure/createSSO", CTRL, "{\"id\":\"sso-user\",\"fullName\":\"S S\"}");
		assertEquals(200, token.status);
		// No credentials are sent; the first use of the token redirects.
		assertEquals(302, ServerTestSupport.call("GET", "/start?ssotoken=" + token.body, null, null, null).status);
		// A second use of the same token is refused with 403.
		assertEquals(403, ServerTestSupport.call("GET", "/start?ssotoken=" + token.body, null, null, null).status);
	}

	@Test
	public void statusAndQueries() throws Exception {
		String id = createSession("");
		Response status = get("/get/status?sessionid=" + id);
		// One signature needed, from s1 alone.
		assertTrue(status.body, status.body.contains("\"fieldID\":\"s1\"") && status.body.contains("\"numberOfSignaturesNeeded\":1"));
		assertTrue(get("/get/checkstatus?sessionid=" + id).body.contains("\"processStep\""));
		assertTrue(get("/get/usersessions?user=max").body.contains(id));
		assertTrue(ServerTestSupport.postJson("/get/querysessions", CTRL, "{\"sessionids\":[\"" + id + "\"]}").body.contains(id));
		assertTrue(post("/get/vorgangsnummer?sessionid=" + id, "application/json", new byte[0]).body.contains("\"transaktionsnummer\":\""));
		// d2 has no fields, so its progress is expected to be complete.
		assertTrue(ServerTestSupport.postJson("/get/documentprogress?sessionid=" + id, CTRL, "{\"sessionid\":\"" + id + "\",\"docid\":\"d2\"}").body
				.contains("\"progressprecent\":100.0"));
	}

	@Test
	public void unknownSessionIsRefused() throws Exception {
		// 599 is the status an unknown session gets; persistLoadDeletePurge expects the same after
		// a purge.
		Response r = ServerTestSupport.call("GET", "/get/status?sessionid=gibtesnicht", CTRL, null, null);
		assertEquals(599, r.status);
	}

	@Test
	public void downloadOriginalAndWithoutBioData() throws Exception {
		String id = createSession("");
		Response original = get("/get/document?sessionid=" + id + "&docid=d2&originalfile=true");
		assertEquals(200, original.status);
		// A PDF file starts with the %PDF header bytes.
		assertTrue(original.body.startsWith("%PDF"));
		Response plain = get("/get/document?sessionid=" + id + "&docid=d1&includebiodata=false");
		assertTrue(plain.body.startsWith("%PDF"));
	}

	@Test
	public void persistLoadDeletePurge() throws Exception {
		String id = createSession("");
		// Saving uses PUT; loading afterwards must know the id.
		assertTrue(ServerTestSupport.call("PUT", "/persistence/save?sessionid=" + id, CTRL, null, null).body.contains("\"error\":0"));
		assertTrue(get("/persistence/loadsession?sessionidtoload=" + id).body.contains(id));
		assertEquals(302, get("/persistence/load?sessionidtoload=" + id).status);
		assertTrue(post("/persistence/purge?sessionidtodelete=" + id, null, null).body.contains("\"error\":0"));
		// After purge the session is as unknown as a never-created one.
		assertEquals(599, ServerTestSupport.call("GET", "/get/status?sessionid=" + id, CTRL, null, null).status);
	}

	@Test
	public void sessionWithMissingFileIsNotSaved() throws Exception {
		String id = field(ServerTestSupport.postJson("/configure/session", CTRL,
				"{\"foruser\":\"max\",\"displayname\":\"T\",\"documents\":[{\"id\":\"leer\",\"displayname\":\"ohne Datei\"}]}").body, "sessionid");
		// A document without file content makes the save fail with 500.
		assertEquals(500, ServerTestSupport.call("PUT", "/persistence/save?sessionid=" + id, CTRL, null, null).status);
	}

	@Test
	public void endAndDelete() throws Exception {
		// With a callback URL set, ending the session is expected to answer with a 302 redirect.
		String id = createSession(",\"callbackURL\":\"http://localhost/back\"");
		Response end = post("/configure/beenden?sessionid=" + id, null, null);
		assertEquals(302, end.status);
		assertTrue(get("/get/checkstatus?sessionid=" + id).body.contains("\"processStep\":\"beenden\""));
		// Signatures can still be reset after the session has been ended.
		assertTrue(post("/configure/resetsignatures?sessionid=" + id, "application/json", new byte[0]).body.contains("\"error\":0"));
		assertEquals(200, post("/configure/deletesession?sessionid=" + id, null, null).status);
	}

	@Test
	public void exportAndImport() throws Exception {
		String id = createSession("");
		// The export below reads the saved session, so the save comes first.
		ServerTestSupport.call("PUT", "/persistence/save?sessionid=" + id, CTRL, null, null);
		assertTrue(post("/getSessionInfoForExport?sessionId=" + id, "application/json", new byte[0]).body.contains("\"displayname\":\"Vertrag\""));
		// Response exposes the body as a String, so the binary export is read through a raw
		// connection.
		byte[] exported = bytes("/exportSession?sessionId=" + id);
		// layout: session data, key and IV, each after its length; an IV means CBC, not ECB
		ByteBuffer layout = ByteBuffer.wrap(exported);
		// ByteBuffer reads big-endian ints. If the first length is 100, position becomes 104,
		// where the key length starts.
		layout.position(4 + layout.getInt());
		// Skips the key-length int and the key, leaving the position at the IV length.
		layout.position(layout.position() + 4 + layout.getInt());
		assertTrue(layout.getInt() > 0);
		// Purging first means the import has to rebuild the session under the same id.
		post("/persistence/purge?sessionidtodelete=" + id, null, null);
		Response imported = post("/importSession", "application/octet-stream", exported);
		assertTrue(imported.body, imported.body.contains("\"sessionid\":\"" + id + "\""));
		assertTrue(get("/persistence/loadsession?sessionidtoload=" + id).body.contains("\"error\":0"));
	}

	@Test
	public void garbageIsNotImported() throws Exception {
		// Bytes that are not an export are refused with 500.
		assertEquals(500, post("/importSession", "application/octet-stream", "kaputt".getBytes(StandardCharsets.UTF_8)).status);
	}

	@Test
	public void callbackIsQueuedAndDelivered() throws Exception {
		// Clears the report so entries from earlier runs cannot satisfy the check.
		ServerTestSupport.call("GET", "/start/callbackreport/reset", "admin:admin", null, null);
		int port;
		// Binding port 0 picks a free port; closing the socket at once leaves nothing listening
		// there.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// queued before the other one, so the run that delivers that one has tried this while nothing listened on port
		String down = finishedWithCallback("http://localhost:" + port + "/cb");
		// This callback goes to the server's own endpoint, which records it in the callback
		// report.
		String id = finishedWithCallback(ServerTestSupport.base() + "/start/serversidecallback");
		String report = "";
		// Polls every 500 ms, at most 150 times, that is 75 seconds, until the report names this
		// session.
		for (int i = 0; i < 150 && !report.contains(id); i++) {
			Thread.sleep(500);
			report = ServerTestSupport.call("GET", "/start/callbackreport", "admin:admin", null, null).body;
		}
		assertTrue(report, report.contains(id) && report.contains("VORGANGABGESCHLOSSEN".toLowerCase()) || report.contains("VORGANGABGESCHLOSSEN"));
		java.util.concurrent.ArrayBlockingQueue<String> got = new java.util.concurrent.ArrayBlockingQueue<>(5);
		// A listener is opened on the formerly dead port only now, so the first session's callback
		// can arrive only on a retry.
		com.sun.net.httpserver.HttpServer up = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", port), 0);
		up.createContext("/cb", ex -> {
			got.add(ex.getRequestURI().getQuery());
			// A length of -1 sends the 200 response with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		up.start();
		try {
			// Waits up to 75 seconds for the retried callback; null means it never came.
			String query = got.poll(75, java.util.concurrent.TimeUnit.SECONDS);
			assertTrue(query, query != null && query.contains("eventid=VORGANGABGESCHLOSSEN&sessionid=" + down));
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			up.stop(0);
		}
	}

	/** A session without signature fields, ended with the callback URL set: its callback is queued. */
	private static String finishedWithCallback(String receiver) throws Exception {
		String id = field(ServerTestSupport.postJson("/configure/session", CTRL,
				"{\"foruser\":\"max\",\"displayname\":\"T\",\"serverSidecallbackURL\":\"" + receiver + "\",\"documents\":[{\"id\":\"d1\",\"displayname\":\"A\",\"file\":\""
						+ Base64.getEncoder().encodeToString(pdf("Angebot.pdf")) + "\"}]}").body, "sessionid");
		// The session has no signature fields, so it can be ended at once, which queues the
		// callback.
		post("/configure/beenden?sessionid=" + id, null, null);
		return id;
	}

	private static byte[] bytes(String path) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(ServerTestSupport.base() + path).openConnection();
		// The same controller credentials as CTRL, built by hand because this call bypasses
		// ServerTestSupport.
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(CTRL.getBytes(StandardCharsets.UTF_8)));
		con.setRequestProperty("Content-Type", "application/json");
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static byte[] zip(String... names) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
			for (String n : names) {
				// Each entry holds a full copy of the PDF, deflated by ZipOutputStream's default
				// method.
				z.putNextEntry(new java.util.zip.ZipEntry(n));
				z.write(pdf("Angebot.pdf"));
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static int count(String s, String part) {
		// Limit -1 keeps trailing empty pieces, so a hit at the very end still counts. For
		// example, "a,b," split on "," gives 3 pieces, so the count is 2; hits are counted without
		// overlap.
		return s.split(Pattern.quote(part), -1).length - 1;
	}
}
