/*
 * Runs the extern user, mail, protected download, hand-out, short link and reminder flows end to
 * end. It checks what reaches the SMTP server of SmtpServerStandIn and the gateway of
 * SmsGatewayStandIn. Before the first test, config uses the admin editor to switch mail to SMTP
 * with zipped, password-protected attachments and TAN by mail; after the last test it writes back
 * the values listed in defaults. Each test records how many mails have arrived before a step and
 * passes that count to mails, which waits for the new ones and parses them into MimeMessage
 * objects for text, file, link and password to take apart. browse plays one browser step without
 * Basic auth and carries the JSESSIONID cookie across calls in a one-element array.
 */
package de.is2.sign.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;
import de.is2.sign.controller.AdminJobsTest;
import de.is2.sign.service.SigningSessionFixture;
import de.is2.sign.service.StoreSignatureTest;
import stubs.mail.SmtpServerStandIn;
import stubs.sms.SmsGatewayStandIn;

/**
 * Extern users, mail, protected download, hand-out, short links and reminders. Mails
 * go by SMTP to the loopback stand-in (mail.senderclass JavaMailSenderImpl, set through the admin
 * editor), SMS to the gateway stand-in on the port of the default sms.gateway.urltemplate.
 */
public class ExternMailJobsTest {

	/**
	 * Started once and shared by every test. Mails from earlier tests stay in its list, so each
	 * test looks only at mails after the count it recorded.
	 */
	private static SmtpServerStandIn smtp;
	/**
	 * Fixed port 8451; unlike mail.port for SMTP, no SMS setting is changed in mailBySmtp.
	 */
	private static SmsGatewayStandIn sms;

	@BeforeClass
	public static void mailBySmtp() throws Exception {
		// Same location as AdminJobsTest, so the editor saves into the external configuration
		// below target.
		System.setProperty("INSIGN_CONFIG_LOCATION", new File("target/test-config").getAbsolutePath());
		// Port 0 picks a free port, which the config call below passes on as mail.port.
		smtp = SmtpServerStandIn.start(0);
		sms = SmsGatewayStandIn.start(8451);
		config("mail.senderclass", "org.springframework.mail.javamail.JavaMailSenderImpl", "mail.port", "" + smtp.getPort(), "mail.zip", "true",
				"mail.zip.password.enabled", "true", "tan.sendbymail", "true");
	}

	@AfterClass
	public static void defaults() throws Exception {
		// Writes back the listed values through the same editor; a failing save here shows up as
		// an AssertionError after all tests of the class have run.
		config("mail.senderclass", "org.springframework.mail.javamail.JavaMailSenderSaveToLocalFilesystemImpl", "mail.port", "2525", "mail.zip", "false",
				"mail.zip.password.enabled", "false", "tan.sendbymail", "false");
	}

	@Test
	public void inviteInOrderWithWorkingLinkStatusAndNewToken() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		int from = smtp.getReceived().size();
		Response r = s.post("/extern/beginmulti", "{\"inOrder\":true,\"externUsers\":[{\"recipient\":\"erika@example.com\",\"sendEmails\":true,\"orderNumber\":1},"
				+ "{\"recipient\":\"hans@example.com\",\"sendEmails\":true,\"orderNumber\":2}]}");
		// With sendEmails the response carries a token but no externAccessLink.
		assertTrue(r.body, r.body.contains("\"error\":0") && !r.body.contains("externAccessLink"));
		String erika = SigningSessionFixture.field(r.body, "token");
		// Two mails to the first signer are awaited; their combined text must hold the token link
		// and the password notice.
		String invitation = text(mails(from, "erika@example.com", 2));
		assertTrue(invitation, invitation.contains("/extern/bearbeitung?token=" + erika) && invitation.contains("Passwort: Ihr Zugang"));
		// With inOrder, only the user with orderNumber 1 is invited, so half a second later no
		// mail may have gone to the second user.
		Thread.sleep(500);
		assertTrue(smtp.getReceived().stream().noneMatch(m -> m.recipients.contains("hans@example.com")));
		// jar[0] carries the session cookie through the browse calls of this test.
		String[] jar = new String[1];
		// Opening the mailed link without a login redirects to the login page, which then shows
		// the invited address in its form.
		assertTrue(browse(jar, "GET", link(invitation), null)[1].endsWith("/anmelden"));
		assertTrue(browse(jar, "GET", "/anmelden", null)[2].contains("value=\"erika@example.com\""));
		assertTrue(s.get("/extern/status?token=" + erika).body.contains("\"sucessfullyCompleted\":false"));
		assertTrue(s.get("/extern/status?token=unbekannt").body.contains("Keinen User gefunden"));
		// The new token must differ from the old one and end the new access link; later calls use
		// only the new token.
		Response renewed = s.post("/extern/newtoken?token=" + erika, "{}");
		String token = SigningSessionFixture.field(renewed.body, "token");
		assertTrue(renewed.body, !erika.equals(token) && SigningSessionFixture.field(renewed.body, "externAccessLink").endsWith("token=" + token));
		Response updated = s.post("/extern/updateUser?token=" + token, "{\"recipient\":\"erika.neu@example.com\",\"password\":\"Geheim1\"}");
		assertTrue(updated.body, updated.body.contains("\"externUser\":\"erika.neu@example.com\"") && updated.body.contains("\"password\":\"Geheim1\""));
		// Unknown tokens are refused by updateUser with error 1 and by updatetoken with the
		// not-found text.
		assertTrue(s.post("/extern/updateUser?token=unbekannt", "{\"recipient\":\"x@example.com\"}").body.contains("\"error\":1"));
		assertTrue(s.post("/extern/updatetoken", "{\"token\":\"unbekannt\"}").body.contains("Keinen User gefunden"));
	}

	@Test
	public void externRulesEmptyAddressAbortMailAndDirectLink() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create(",\"externLoginRequired\":false");
		// An empty recipient fails with the message key for an empty address list.
		Response empty = s.post("/extern/begin", "{\"recipient\":\"\",\"subject\":\"Bitte\"}");
		assertTrue(empty.body, empty.body.contains("\"error\":1") && empty.body.contains("email.list.not.empty.msg"));
		// With externLoginRequired false, the response holds a direct link with a direkttoken and
		// also a password.
		Response r = s.post("/extern/beginmulti", "{\"externUsers\":[{\"recipient\":\"otto@example.com\",\"callbackURL\":\"http://localhost/zurueck\"}]}");
		String link = SigningSessionFixture.field(r.body, "externAccessLink");
		assertTrue(r.body, link.contains("/extern/direktbearbeitung?direkttoken=") && r.body.contains("\"password\""));
		String[] jar = new String[1];
		// Only the part of the link from /extern/ on is browsed. The direct link redirects to the
		// token page, which then answers 200 in the same session.
		String[] direct = browse(jar, "GET", link.substring(link.indexOf("/extern/")), null);
		assertTrue(direct[1], direct[1].endsWith("bearbeitung?token=" + SigningSessionFixture.field(r.body, "token")));
		assertEquals("200", browse(jar, "GET", "/extern/bearbeitung?token=" + SigningSessionFixture.field(r.body, "token"), null)[0]);
		// Exit redirects to the callbackURL with the session id appended as insignsessionid.
		String exit = browse(jar, "POST", "/extern/bearbeitung/exit", "sessionid=" + s.sessionid)[1];
		assertEquals("http://localhost/zurueck?insignsessionid=" + s.sessionid, exit);
		// An invalid direkttoken gets 599 in a fresh session.
		assertEquals("599", browse(new String[1], "GET", "/extern/direktbearbeitung?direkttoken=falsch", null)[0]);
		int from = smtp.getReceived().size();
		s.post("/extern/beginmulti", "{\"externUsers\":[{\"recipient\":\"ute@example.com\",\"sendEmails\":true}]}");
		// Abort is called after a mailed invitation, so the user who had not finished is still on
		// the session.
		assertTrue(s.post("/extern/abort?oldsessionid=" + s.sessionid, "{}").body.contains("\"error\":0"));
		// the user who had not finished is told that the session was taken back
		assertTrue(text(mails(from, "ute@example.com", 2)).contains("zurückgeholt"));
	}

	@Test
	public void externUserLogsInWorksAndFinishes() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create(",\"userEmail\":\"berater@example.com\"");
		int from = smtp.getReceived().size();
		String token = SigningSessionFixture.field(s.post("/extern/beginmulti", "{\"externUsers\":[{\"recipient\":\"paula@example.com\",\"sendEmails\":true}]}").body, "token");
		// The invitation mails are awaited first, so the password mail below is counted on its
		// own.
		mails(from, "paula@example.com", 2);
		String[] jar = new String[1];
		// Opening the token page and then the login page ties the extern user to this browser
		// session, which sendPW relies on.
		browse(jar, "GET", "/extern/bearbeitung?token=" + token, null);
		browse(jar, "GET", "/anmelden", null);
		from = smtp.getReceived().size();
		// The first sendPW succeeds and a second one right after it gets error 1; the password
		// comes from the one mail sent in between.
		assertTrue(browse(jar, "POST", "/extern/sendPW", "")[2].contains("\"error\":0"));
		assertTrue(browse(jar, "POST", "/extern/sendPW", "")[2].contains("\"error\":1"));
		String pw = password(text(mails(from, "paula@example.com", 1)));
		assertTrue(browse(jar, "POST", "/j_spring_security_check", "j_username=paula@example.com&j_password=falsch")[1].endsWith("/anmeldenfailed"));
		// With the right password, the login redirects back to the token page opened before.
		assertTrue(browse(jar, "POST", "/j_spring_security_check", "j_username=paula@example.com&j_password=" + pw)[1].endsWith("token=" + token));
		assertTrue(browse(jar, "GET", "/extern/bearbeitung?token=" + token, null)[2].contains("/extern/bearbeitung/fertig"));
		assertTrue(browse(jar, "GET", "/extern/summary?sessionid=" + s.sessionid, null)[2].contains("vertrag.pdf"));
		// the signing page of an extern user has the token as its sessionid and sends it with the signature
		String stored = browse(jar, "POST", "/rest/store/signature", "{\"sessionid\":\"" + token + "\",\"docid\":\"" + s.docids.get(0)
				+ "\",\"signatureid\":\"unterschrift1\",\"clienttype\":\"pc\"" + StoreSignatureTest.signature(s, "unterschrift1", false) + "}")[2];
		assertTrue(stored, stored.contains("\"error\":0"));
		// The stored signature must show on the session as numberOfSignatures 1.
		assertTrue(s.get("/get/status").body.contains("\"numberOfSignatures\":1"));
		assertTrue(browse(new String[1], "GET", "/extern/hilfe", null)[0].equals("200"));
		from = smtp.getReceived().size();
		// Finishing with documents must answer with the thank-you page and mail the user a text
		// with the finish notice, a .zip attachment name and the password sentence.
		String[] done = browse(jar, "POST", "/extern/bearbeitung/fertig", "sessionid=" + s.sessionid + "&withDocuments=true&clientInfo=%7B%7D");
		assertTrue(done[2], done[2].contains("Vielen Dank"));
		String finished = text(mails(from, "paula@example.com", 2));
		assertTrue(finished, finished.contains("abgeschlossen") && finished.contains(".zip]") && finished.contains("lautet"));
		// After finishing, the status reports completion and the summary answers 500.
		assertTrue(s.get("/extern/status?token=" + token).body.contains("\"sucessfullyCompleted\":true"));
		assertEquals("500", browse(jar, "GET", "/extern/summary?sessionid=" + s.sessionid, null)[0]);
	}

	@Test
	public void externUserWithoutSavedTargetLandsOnTheLoginPage() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		Response r = s.post("/extern/beginmulti", "{\"externUsers\":[{\"recipient\":\"lena@example.com\"}]}");
		String[] jar = new String[1];
		browse(jar, "GET", "/extern/bearbeitung?token=" + SigningSessionFixture.field(r.body, "token"), null);
		// The login uses the password from the response without opening the login page first.
		browse(jar, "POST", "/j_spring_security_check", "j_username=lena@example.com&j_password=" + SigningSessionFixture.field(r.body, "password"));
		// the jar holds only the session cookie, so /hello finds no saved target
		String[] hello = browse(jar, "GET", "/hello", null);
		assertTrue(hello[1], hello[1].endsWith("/insign/anmelden"));
	}

	@Test
	public void mailZipWithPasswordAndPlainForFilteredAddresses() throws Exception {
		// The filter is the regular expression @intern\.example$ once the Java and JSON escapes
		// are removed. The checks below expect addresses it matches to get a plain attachment and
		// all others a password-protected zip.
		SigningSessionFixture s = SigningSessionFixture.create(",\"zipAttachmentEncryptionFilter\":\"@intern\\\\.example$\"");
		assertTrue(s.post("/mail/get/data?includeText=true", "{}").body.contains("\"subject\":\"Ihre Unterlagen zu Vertrag\""));
		assertTrue(s.post("/mail/send", "{\"recipient\":\"\",\"sendFertig\":false,\"sendMustberead\":false}").body.contains("email.list.not.empty.msg"));
		int from = smtp.getReceived().size();
		// Two recipients in one field, separated by a semicolon.
		Response sent = s.post("/mail/send", "{\"recipient\":\"kunde@example.com;kollege@intern.example\",\"sendFertig\":true,\"sendMustberead\":false}");
		assertTrue(sent.body, sent.body.contains("\"error\":0"));
		// Two mails to the customer are awaited, and the password is read from their combined
		// text.
		List<MimeMessage> kunde = mails(from, "kunde@example.com", 2);
		String pw = password(text(kunde));
		// zip4j's ZipFile reads from a file, so the attachment is written to a temporary file
		// first.
		File zip = File.createTempFile("mail", ".zip");
		try (FileOutputStream out = new FileOutputStream(zip)) {
			out.write(file(kunde.get(0), ".zip"));
		}
		ZipFile z = new ZipFile(zip);
		assertTrue(z.isEncrypted());
		z.setPassword(pw);
		// The first entry, opened with the mailed password, must start with "%PDF".
		FileHeader entry = (FileHeader) z.getFileHeaders().get(0);
		try (InputStream in = z.getInputStream(entry)) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		}
		List<MimeMessage> kollege = mails(from, "kollege@intern.example", 1);
		// The address matched by the filter gets the PDF itself, named vertrag.pdf.
		assertTrue(new String(file(kollege.get(0), "vertrag.pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		Thread.sleep(500);
		// Half a second later there is still exactly one mail to that address, so no password mail
		// follows for it.
		assertEquals(1, mails(from, "kollege@intern.example", 1).size());
	}

	@Test
	public void protectedDownloadAfterLoginWithThePassword() throws Exception {
		// the password message of a longer session name needs more than 500 characters in the Downloader
		SigningSessionFixture s = SigningSessionFixture.create(",\"displayname\":\"Mietvertrag Lisa Kaufmann, Hauptstraße 12\",\"documentEmailDownload\":true");
		int from = smtp.getReceived().size();
		assertTrue(s.post("/mail/send", "{\"recipient\":\"kunde@example.com\",\"sendFertig\":false,\"sendMustberead\":false}").body.contains("\"error\":0"));
		String link = link(text(mails(from, "kunde@example.com", 2)));
		// The mail links to the download page of the session, as a path below the context.
		assertEquals("/mail/documents/download?sessionid=" + s.sessionid, link);
		// sendPW with an empty session id is refused.
		assertTrue(ServerTestSupport.postJson("/download/sendPW", null, "{\"sessionid\":\"\"}").body.contains("\"error\":1"));
		from = smtp.getReceived().size();
		assertTrue(ServerTestSupport.postJson("/download/sendPW", null, "{\"sessionid\":\"" + s.sessionid + "\"}").body.contains("\"error\":0"));
		String pw = password(text(mails(from, "kunde@example.com", 1)));
		String[] jar = new String[1];
		// Without a login the link redirects to the login page, whose form is prefilled with the
		// download user of the session.
		assertTrue(browse(jar, "GET", link, null)[1].endsWith("/anmelden"));
		// Keeps the value attribute of the j_username field, here Downloader_ followed by the
		// session id.
		String user = browse(jar, "GET", "/anmelden", null)[2].replaceAll("(?s).*name=\"j_username\" value=\"([^\"]*)\".*", "$1");
		assertEquals("Downloader_" + s.sessionid, user);
		// Logging in redirects back to the download link; fetched with the session cookie, the
		// download is a zip with at least two PDF entries.
		assertTrue(browse(jar, "POST", "/j_spring_security_check", "j_username=" + user + "&j_password=" + pw)[1].endsWith(link));
		HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + link).openConnection();
		con.setRequestProperty("Cookie", jar[0]);
		try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(con.getInputStream())) {
			assertTrue(zip.getNextEntry().getName().endsWith(".pdf"));
			// readNBytes(4) reads only the first four bytes of the entry.
			assertEquals("%PDF", new String(zip.readNBytes(4), StandardCharsets.ISO_8859_1));
			assertTrue(zip.getNextEntry().getName().endsWith(".pdf"));
		}
	}

	@Test
	public void mailWithAnSvgHeaderImageFromDisk() throws Exception {
		// a header image named neither "header" nor "logo" renders at full header size
		File svg = File.createTempFile("kopf", ".svg");
		// A 400 by 75 SVG is written to a temp file, and its absolute path is set as the header
		// image in the session's GUI properties.
		Files.writeString(svg.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"75\"><rect width=\"400\" height=\"75\" fill=\"#036\"/></svg>");
		SigningSessionFixture s = SigningSessionFixture.create(",\"guiProperties\":{\"message.mt.header.image\":\"" + svg.getAbsolutePath() + "\"}");
		int from = smtp.getReceived().size();
		Response sent = s.post("/mail/send", "{\"recipient\":\"kunde@example.com\",\"sendFertig\":false,\"sendMustberead\":false}");
		assertTrue(sent.body, sent.body.contains("\"error\":0"));
		String mail = text(mails(from, "kunde@example.com", 1));
		// The mail HTML is expected to reference the image inline as cid:bild0.png.
		assertTrue(mail, mail.contains("<img src=\"cid:bild0.png\""));
	}

	@Test
	public void handOutAndConfirmationByLink() throws Exception {
		// The extra document goes inline as base64 and is marked mustberead.
		String vvg = Base64.getEncoder().encodeToString(SigningSessionFixture.pdf("VVG"));
		SigningSessionFixture s = SigningSessionFixture.create(",\"aushaendigenPflicht\":true,\"aushaendigenBestaetigungspflicht\":true,"
				+ "\"documents\":[{\"id\":\"vvg\",\"displayname\":\"VVG\",\"mustberead\":true,\"file\":\"" + vvg + "\"}]");
		// Before any confirmation, the date call answers only error 0, without a date.
		assertEquals("{\"error\":0}", s.get("/aushaendigung/getBestaetigungsdatum").body);
		int from = smtp.getReceived().size();
		// With sendMustberead the mail carries a confirmation link, taken as a path below the
		// context.
		assertTrue(s.post("/mail/send", "{\"recipient\":\"kunde@example.com\",\"sendFertig\":false,\"sendMustberead\":true}").body.contains("\"error\":0"));
		String confirm = link(text(mails(from, "kunde@example.com", 1)));
		assertTrue(confirm, confirm.startsWith("/aushaendigung/bestaetigen?token="));
		// A wrong token answers 500. The mailed token confirms receipt, after which a date is
		// present, checked only by its first characters.
		assertEquals(500, ServerTestSupport.call("GET", "/aushaendigung/bestaetigen?token=falsch", null, null, null).status);
		assertTrue(ServerTestSupport.call("GET", confirm, null, null, null).body.contains("Empfang bestätigt"));
		assertTrue(s.get("/aushaendigung/getBestaetigungsdatum").body.contains("\"bestaetigungsdatum\":\"20"));
		// Handing out on paper with fertig=true must show in the status with no mail or SMS
		// targets; afterwards the hand-out can be reset.
		Response handed = s.post("/get/aushaendigen?type=papier&fertig=true&sendMustberead=true", "{}");
		assertTrue(handed.body, handed.body.contains("\"error\":0"));
		assertTrue(s.get("/get/status").body.contains("\"abschliesen\":true,\"email\":[],\"sms\":[],\"docids\":[\"vvg\"]"));
		assertTrue(s.get("/get/resetAusgehaendigt").body.contains("\"error\":0"));
	}

	@Test
	public void shortLinkBySmsLeadsToTheDownload() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create(",\"smsVersandEnabled\":true");
		int before = sms.getReceived().size();
		// smsonly sends the message by SMS alone.
		Response sent = s.post("/mail/send", "{\"smsonly\":true,\"recipientsms\":\"0170 1112223\",\"sendFertig\":false,\"sendMustberead\":false}");
		assertTrue(sent.body, sent.body.contains("\"error\":0"));
		// The gateway receives the message in the request URI. "0170 1112223" must arrive
		// normalised as +491701112223, URL-encoded as %2B491701112223, and the short id after /s/
		// must be 12 word characters.
		String text = sms.getReceived().get(before).uri;
		String id = text.replaceAll(".*/s/(\\w+).*", "$1");
		assertTrue(text, text.contains("dest=%2B491701112223") && id.length() == 12);
		// The short link answers with a redirect and an unknown id with 404; followed with browse,
		// it leads to the session's download page.
		Response expanded = ServerTestSupport.call("GET", "/s/" + id, null, null, null);
		assertEquals(302, expanded.status);
		assertEquals(404, ServerTestSupport.call("GET", "/s/unbekannt", null, null, null).status);
		String[] jar = new String[1];
		assertTrue(browse(jar, "GET", "/s/" + id, null)[1].endsWith("/mail/documents/download?sessionid=" + s.sessionid));
	}

	@Test
	public void reminderOnceForUnfinishedExternSessions() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		String token = SigningSessionFixture.field(s.post("/extern/beginmulti", "{\"externUsers\":[{\"recipient\":\"rita@example.com\"}]}").body, "token");
		int from = smtp.getReceived().size();
		// Reminders are switched on with a waiting time of 0 and a cron expression that fires
		// every second, so a reminder is due within the roughly 20 seconds that mails waits.
		config("extern.delay.reminder", "true", "extern.delay.reminder.time", "0", "delay.reminder.cronexpression", "* * * * * ?");
		try {
			String reminder = text(mails(from, "rita@example.com", 1));
			assertTrue(reminder, reminder.contains("Erinnerung") && reminder.contains("token=" + token));
			// 2.5 seconds let the job run more times before the settings are reset.
			Thread.sleep(2500);
		} finally {
			// In finally, so the hourly-free defaults return even when the reminder assertion
			// fails.
			config("extern.delay.reminder", "false", "extern.delay.reminder.time", "7", "delay.reminder.cronexpression", "0 0 8 * * ?");
		}
		// delay.reminder.once: later runs leave the session alone
		assertEquals(1, mails(from, "rita@example.com", 1).size());
	}

	/** Saves key/value pairs through the admin configuration editor (a reload follows). */
	private static void config(String... keyValues) throws Exception {
		String appdata = ServerTestSupport.call("GET", "/admin/appdata", "admin:admin", null, null).body;
		// The form starts with a dummy field x, so every pair can be appended with a leading &.
		// Example: config("mail.zip", "true"), with mail.zip at index 7, posts
		// x=&configurationElement[7].value=true. Keys and values alternate; an odd count fails on
		// keyValues[i + 1], and an unknown key fails in indexOfKey.
		StringBuilder form = new StringBuilder("x=");
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append("&configurationElement[").append(AdminJobsTest.indexOfKey(appdata, keyValues[i])).append("].value=")
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		Response r = ServerTestSupport.call("POST", "/admin", "admin:admin", "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
		assertTrue(r.body, r.body.contains("\"error\":0"));
	}

	/** A browser step without Basic auth: {status, Location, body}; keeps the JSESSIONID cookie in jar[0]. */
	private static String[] browse(String[] jar, String method, String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (jar[0] != null) {
			con.setRequestProperty("Cookie", jar[0]);
		}
		if (form != null) {
			con.setDoOutput(true);
			// A body starting with { is sent as JSON; anything else, including the empty string,
			// is sent as a form.
			con.setRequestProperty("Content-Type", form.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
			con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		// Only a JSESSIONID cookie is kept, replacing the previous one; other cookies are dropped.
		for (String cookie : con.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
			if (cookie.startsWith("JSESSIONID=")) {
				jar[0] = cookie.split(";")[0];
			}
		}
		// For error statuses the error stream is read; it can be null, and the body is then empty.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		String location = con.getHeaderField("Location");
		// The status is returned as text, and a missing Location as "", so endsWith and equals
		// checks fail without a NullPointerException.
		return new String[] { "" + status, location == null ? "" : location, body };
	}

	/** The mails to the address received after the first `from`, once there are at least count of them. */
	private static List<MimeMessage> mails(int from, String to, int count) throws Exception {
		// Polls up to 200 times with 100 ms pauses, about 20 seconds, rebuilding the list on each
		// pass from position from onwards. It returns every match found, which may be more than
		// count, so callers can check an exact size.
		for (int i = 0; i < 200; i++) {
			List<MimeMessage> found = new ArrayList<>();
			List<SmtpServerStandIn.Mail> all = smtp.getReceived();
			for (SmtpServerStandIn.Mail m : all.subList(from, all.size())) {
				if (m.recipients.contains(to)) {
					// The raw mail text is parsed into a MimeMessage without a mail session.
					found.add(new MimeMessage(null, new ByteArrayInputStream(m.data.getBytes(StandardCharsets.UTF_8))));
				}
			}
			if (found.size() >= count) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(count + " mails to " + to + " expected, got " + smtp.getReceived());
	}

	/** Subjects, HTML bodies and [attachment names] of the mails. */
	private static String text(List<MimeMessage> mails) throws Exception {
		StringBuilder b = new StringBuilder();
		for (MimeMessage m : mails) {
			b.append(m.getSubject()).append('\n');
			// Only HTML parts add their content; plain text parts add nothing.
			parts(m, b, null);
		}
		return b.toString();
	}

	private static byte[] file(MimeMessage m, String nameEnd) throws Exception {
		List<Part> files = new ArrayList<>();
		parts(m, new StringBuilder(), files);
		for (Part p : files) {
			// parts collects only parts with a file name, so getFileName is not null here; the
			// first name ending in nameEnd wins.
			if (p.getFileName().endsWith(nameEnd)) {
				// the attachments are base64; the decoding stream of javax.mail stops after 8 KiB here
				return Base64.getMimeDecoder().decode(((MimeBodyPart) p).getRawInputStream().readAllBytes());
			}
		}
		throw new AssertionError("no attachment " + nameEnd);
	}

	private static void parts(Part p, StringBuilder text, List<Part> files) throws Exception {
		// Recurses into nested multiparts; with files null, only attachment names are gathered.
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				parts(mp.getBodyPart(i), text, files);
			}
		} else if (p.isMimeType("text/html")) {
			text.append(p.getContent()).append('\n');
		} else if (p.getFileName() != null) {
			text.append('[').append(p.getFileName()).append("]\n");
			if (files != null) {
				files.add(p);
			}
		}
	}

	/** The first link into the program in a mail text, below the context path. */
	private static String link(String text) {
		Matcher m = Pattern.compile("href=['\"]https?://[^/]+/insign([^'\"]+)['\"]").matcher(text);
		assertTrue(text, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	private static String password(String text) {
		// (?s) lets the lazy .*? cross line breaks up to the first bold text after "lautet:", and
		// that text must not be blank.
		Matcher m = Pattern.compile("(?s)lautet:.*?<b>([^<]+)</b>").matcher(text);
		assertTrue(text, m.find());
		assertFalse(m.group(1).isBlank());
		return m.group(1);
	}
}
