package de.is2.sign.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;
import stubs.sms.SmsGatewayStandIn;

/**
 * Pairing a device, signing on it, the app-less link and the mTAN by SMS. SMS go to
 * the gateway stand-in on the port of the default sms.gateway.urltemplate (8451), which records what
 * HttpGatewayConnector sends.
 */
public class DeviceAndSmsJobsTest {

	/**
	 * Shared by all tests of the class. The SMS tests read its received list starting from the
	 * size it had before their own call.
	 */
	private static SmsGatewayStandIn gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Fixed port 8451, because the default gateway URL template points there. Nothing else may
		// use that port during the run.
		gateway = SmsGatewayStandIn.start(8451);
	}

	@Test
	public void pairAMobileWithACode() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		String code = SigningSessionFixture.field(s.post("/rest/mobilepairing/requestcode", "{\"sessionid\":\"" + s.sessionid + "\",\"clienttype\":\"smartphone\"}").body, "code");
		// A code that was never issued must give "error":1 and no token.
		Response wrong = pair("000000", "dev-0");
		assertTrue(wrong.body, wrong.body.contains("\"error\":1"));
		Response paired = pair(code, "dev-1");
		assertTrue(paired.body, paired.body.contains("\"userID\":\"max\"") && SigningSessionFixture.field(paired.body, "pairingToken") != null);
		Response check = ServerTestSupport.postJson("/rest/mobilepairing/checktoken", null,
				"{\"pairingToken\":\"" + SigningSessionFixture.field(paired.body, "pairingToken") + "\",\"userID\":\"max\"}");
		assertTrue(check.body, check.body.contains("\"error\":0"));
		String mobiles = s.get("/rest/mobilepairing/getpairedmobiles").body;
		assertTrue(mobiles, mobiles.contains("\"deviceID\":\"dev-1\""));
		// The code also opens the app page for the controller.
		assertEquals(200, ServerTestSupport.call("GET", "/signapp?code=" + code, SigningSessionFixture.CONTROLLER, null, null).status);
	}

	@Test
	public void startSigningNotifiesThePairedDevice() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		String code = SigningSessionFixture.field(s.post("/rest/mobilepairing/requestcode", "{\"sessionid\":\"" + s.sessionid + "\",\"clienttype\":\"smartphone\"}").body, "code");
		String token = SigningSessionFixture.field(pair(code, "dev-2").body, "pairingToken");
		String register = "{\"sessionid\":\"" + s.sessionid + "\",\"userID\":\"max\",\"pairingToken\":\"" + token + "\",\"clienttype\":\"smartphone\"}";
		// This first registration only links the device to the session. SESSION_VORHANDEN or
		// "error":0 both count as accepted.
		Response first = ServerTestSupport.postJson("/rest/signprocess/registerclient", null, register);
		assertTrue(first.body, first.body.contains("SESSION_VORHANDEN") || first.body.contains("\"error\":0"));
		// The second registration blocks until the signing starts, so it runs on another thread
		// while the main thread starts the signing.
		CompletableFuture<Response> device = CompletableFuture.supplyAsync(() -> {
			try {
				return ServerTestSupport.postJson("/rest/signprocess/registerclient", null, register);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Gives the waiting call a second to reach the server before start is posted. Without the
		// pause, start could come first and the notice could be missed.
		Thread.sleep(1000);
		Response start = s.post("/rest/signprocess/start", "{\"sessionid\":\"" + s.sessionid + "\",\"clienttype\":\"smartphone\",\"docid\":\""
				+ s.docids.get(0) + "\",\"smartphoneregistered\":true,\"signatureid\":\"unterschrift1\"}");
		assertTrue(start.body, start.body.contains("UNTERSCHRIFT_METADATEN_ABGELEGT"));
		// Waits up to 60 s. The blocked registration must return the signature metadata event
		// naming the started signature field.
		Response notified = device.get(60, TimeUnit.SECONDS);
		assertTrue(notified.body, notified.body.contains("UNTERSCHRIFT_METADATEN") && notified.body.contains("unterschrift1"));
	}

	@Test
	public void applosLinkBySmsAndMail() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		int before = gateway.getReceived().size();
		// A number with spaces and a leading + must be normalized: the gateway receives
		// dest=%2B491701234567, the encoded +49 with no spaces.
		Response sms = s.post("/applos/send", "{\"recipientsms\":\"+49 170 1234567\",\"clienttype\":\"smartphonekunde\"}");
		assertTrue(sms.body, sms.body.contains("\"sendApplosSms\":true"));
		String sent = gateway.getReceived().get(before).uri;
		// The SMS text holds the signapp link with the code returned by send. The link is encoded
		// inside the gateway URI, so "=" appears as %3D.
		assertTrue(sent, sent.contains("dest=%2B491701234567") && sent.contains("signapp?code%3D" + SigningSessionFixture.field(sms.body, "code")));
		assertTrue(s.post("/applos/send", "{\"recipient\":\"erika@example.com\",\"clienttype\":\"smartphonekunde\"}").body.contains("\"sendApplosMail\":true"));
		// With neither an SMS nor a mail recipient, send names the missing recipient.
		assertTrue(s.post("/applos/send", "{\"clienttype\":\"smartphonekunde\"}").body.contains("Kein Empfänger"));
	}

	@Test
	public void phonePageOfTheLinkPairsWaitsAndSigns() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		String code = SigningSessionFixture.field(s.post("/applos/send", "{\"recipientsms\":\"+49 170 1234567\",\"clienttype\":\"smartphonekunde\"}").body, "code");
		// The link page is open to anyone, carries the code in a form value and calls
		// registerclient.
		String page = ServerTestSupport.call("GET", "/signapp?code=" + code, null, null, null).body;
		assertTrue(page, page.contains("value=\"" + code + "\"") && page.contains("\"/rest/signprocess/registerclient\""));
		// A fresh one-element array means no cookie is sent and the real cookie is not captured.
		// The unknown code gives the expiry message.
		assertTrue(phone(new String[1], "/rest/mobilepairing/pairmobile", "{\"pairingCode\":\"IS000000\",\"deviceDisplayName\":\"Linux\",\"deviceID\":\"web-0\",\"isApplos\":true}").contains("Der Code ist abgelaufen."));
		// the page's calls in its order, with the browser's cookie: pairing, session, waiting, signature
		String[] cookie = new String[1];
		// The first call with an empty cookie slot stores the session cookie from the answer.
		// Every later phone call sends it, because the pairing token is bound to that browser
		// session.
		String paired = phone(cookie, "/rest/mobilepairing/pairmobile", "{\"pairingCode\":\"" + code + "\",\"deviceDisplayName\":\"Linux\",\"deviceID\":\"web-1\",\"isApplos\":true}");
		String token = SigningSessionFixture.field(paired, "pairingToken");
		String client = "\"userID\":\"" + SigningSessionFixture.field(paired, "userID") + "\",\"pairingToken\":\"" + token + "\",\"clienttype\":\"smartphonekunde\"}";
		// With sessionid null the phone asks which session it belongs to. The answer must be
		// SESSION_VORHANDEN with the fixture's session id.
		String first = phone(cookie, "/rest/signprocess/registerclient", "{\"sessionid\":null," + client);
		assertTrue(first, first.contains("SESSION_VORHANDEN") && s.sessionid.equals(SigningSessionFixture.field(first, "sessionid")));
		// The second registration, now with the session id, blocks until the signing starts,
		// exactly as in the device test above.
		CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> phone(cookie, "/rest/signprocess/registerclient", "{\"sessionid\":\"" + s.sessionid + "\"," + client));
		Thread.sleep(1000);
		assertTrue(s.post("/rest/signprocess/start", "{\"sessionid\":\"" + s.sessionid + "\",\"clienttype\":\"smartphonekunde\",\"docid\":\"" + s.docids.get(0)
				+ "\",\"smartphoneregistered\":true,\"signatureid\":\"unterschrift1\"}").body.contains("UNTERSCHRIFT_METADATEN_ABGELEGT"));
		String notified = waiting.get(60, TimeUnit.SECONDS);
		assertTrue(notified, notified.contains("UNTERSCHRIFT_METADATEN") && notified.contains("unterschrift1"));
		// Stores the signature as the phone would, with the device id and token from the pairing
		// and the signature data that StoreSignatureTest builds for unterschrift1.
		String stored = phone(cookie, "/rest/store/signature", "{\"sessionid\":\"" + s.sessionid + "\",\"clienttype\":\"smartphonekunde\",\"docid\":\"" + s.docids.get(0)
				+ "\",\"signatureid\":\"unterschrift1\",\"deviceid\":\"web-1\",\"pairingToken\":\"" + token + "\",\"user\":\"Kunde\"" + StoreSignatureTest.signature(s, "unterschrift1", false) + "}");
		assertTrue(stored, stored.contains("\"error\":0"));
		// After the store, the session status must count exactly one signature.
		assertTrue(s.get("/get/status").body.contains("\"numberOfSignatures\":1"));
	}

	@Test
	public void mtanBySmsAndItsChecks() throws Exception {
		// The extra settings go into the session JSON, so they begin with a comma. They switch the
		// mTAN on and give the recipient number.
		SigningSessionFixture s = SigningSessionFixture.create(",\"mtanEnabled\":true,\"mtanRecipient\":\"+49 171 7654321\"");
		int before = gateway.getReceived().size();
		Response sent = s.post("/sendmtan", "{\"docid\":\"" + s.docids.get(0) + "\",\"signatureid\":\"unterschrift1\"}");
		assertTrue(sent.body, sent.body.contains("\"error\":0") && sent.body.contains("validuntil"));
		String sms = gateway.getReceived().get(before).uri;
		assertTrue(sms, sms.contains("dest=%2B491717654321"));
		// The SMS text is URL-encoded in the gateway URI, so the digits after "lautet:" followed
		// by an encoded space are the mTAN.
		String mtan = sms.replaceAll(".*lautet:%20(\\d+).*", "$1");
		Response otherDoc = s.post("/signwithmtan", "{\"mtan\":\"" + mtan + "\",\"docid\":\"" + s.docids.get(1) + "\",\"signatureid\":\"unterschrift1\"}");
		// An mTAN is bound to the document it was sent for; using it on the second document gives
		// "error":6.
		assertTrue(otherDoc.body, otherDoc.body.contains("\"error\":6"));
		Response unknown = s.post("/signwithmtan", "{\"mtan\":\"x" + mtan + "\",\"docid\":\"" + s.docids.get(0) + "\",\"signatureid\":\"unterschrift1\"}");
		// Putting an "x" before the real mTAN makes it unknown, which gives "error":2 while
		// leaving the real one unused.
		assertTrue(unknown.body, unknown.body.contains("\"error\":2"));
		Response empty = s.post("/sendmtan", "{\"docid\":\"\",\"signatureid\":\"unterschrift1\"}");
		// An empty docid is refused with "error":1 and a message naming docid.
		assertTrue(empty.body, empty.body.contains("\"error\":1") && empty.body.contains("docid"));
		// Placed after the failed attempts: the mTAN must still work for its own document and
		// signature field.
		Response signed = s.post("/signwithmtan", "{\"mtan\":\"" + mtan + "\",\"docid\":\"" + s.docids.get(0) + "\",\"signatureid\":\"unterschrift1\"}");
		assertTrue(signed.body, signed.body.contains("\"error\":0"));
	}

	@Test
	public void mtanToAnUnparsableNumberNamesTheNumber() throws Exception {
		// A recipient that cannot be read as a phone number must be named in the error text.
		SigningSessionFixture s = SigningSessionFixture.create(",\"mtanEnabled\":true,\"mtanRecipient\":\"keine Nummer\"");
		Response sent = s.post("/sendmtan", "{\"docid\":\"" + s.docids.get(0) + "\",\"signatureid\":\"unterschrift1\"}");
		assertTrue(sent.body, sent.body.contains("Die Mobilnummer keine Nummer ist ungültig"));
	}

	/** A JSON call of the phone page with the browser's session cookie, which the app-less pairing binds the token to. */
	private static String phone(String[] cookie, String path, String json) {
		// Uses HttpURLConnection directly instead of ServerTestSupport, because the Cookie header
		// has to be set and read. No Authorization header is sent, as from a phone browser.
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			if (cookie[0] != null) {
				con.setRequestProperty("Cookie", cookie[0]);
			}
			try (OutputStream out = con.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			// The cookie is taken only while the slot is empty, so the first session stays fixed.
			// Only the name=value part before the first ";" is kept, dropping attributes such as
			// Path.
			if (cookie[0] == null && con.getHeaderField("Set-Cookie") != null) {
				cookie[0] = con.getHeaderField("Set-Cookie").split(";")[0];
			}
			// getInputStream throws on an error status, and that exception is rethrown as
			// IllegalStateException naming the path.
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new IllegalStateException(path, e);
		}
	}

	/**
	 * Pairs without a session cookie or credentials, as a device app does. Used for both the valid
	 * and the invalid codes.
	 */
	private static Response pair(String code, String device) throws Exception {
		return ServerTestSupport.postJson("/rest/mobilepairing/pairmobile", null,
				"{\"pairingCode\":\"" + code + "\",\"deviceDisplayName\":\"Tablet\",\"deviceID\":\"" + device + "\"}");
	}
}
