/*
 * Drives the running server over HTTP to check four areas: the QES routes stay unmapped without
 * their module, the start module's signature pad serves one frame per document, the single-field
 * pad needs its field parameters, and the hotspot calls go through a local service on port 8447
 * while the WiFi-Direct calls do not. Sessions come either from SigningSessionFixture or from an
 * SSO token made by token(). open() does not follow redirects, so the test can read Location and
 * the session cookie itself. Calls made as SigningSessionFixture.CONTROLLER reach the REST API
 * with credentials instead of that cookie.
 */
package de.is2.sign.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;
import stubs.hotspot.HotspotServiceStandIn;

/**
 * QES stays behind its licence check, the embedded signature pad of the start
 * module, and WiFi-Direct and the hotspot with the stand-in of the local hotspot service on its
 * default port 8447.
 */
public class SigpadQesHotspotJobsTest {

	@Test
	public void qesAnswers404WithoutTheLicensedModule() throws Exception {
		// An empty extra configuration gives the fixture's default session.
		SigningSessionFixture s = SigningSessionFixture.create("");
		assertEquals(404, s.get("/qes/create").status);
		assertEquals(404, s.get("/qes/result").status);
		// The callback is sent without credentials but with a well-formed body, so the 404 comes
		// from the route and not from parsing.
		assertEquals(404, ServerTestSupport.postJson("/qes/callback", null, "{\"identificationprocess\":{\"transactionnumber\":\"T1\",\"result\":\"SUCCESS\"}}").status);
		// The licence feature list, read with admin credentials, still names module_qes although
		// its routes answer 404.
		assertTrue(ServerTestSupport.call("GET", "/admin/license/features", "admin:admin", null, null).body.contains("\"featureID\":\"module_qes\""));
	}

	@Test
	public void embeddedSigfieldsStartASessionWithTheirPads() throws Exception {
		// The token must carry the group role; the index then answers 302 with a relative Location
		// "show?sessionid=…".
		HttpURLConnection start = open("/start/sigfield/index?ssotoken=" + token("ROLE_INSIGN_GROUP_IS2"), null);
		assertEquals(302, start.getResponseCode());
		// For example, "show?sessionid=abc" becomes "abc"; an absolute Location would not match
		// the anchored pattern and would be kept whole.
		String sessionid = start.getHeaderField("Location").replaceFirst("^show\\?sessionid=", "");
		// Only the first name=value pair of Set-Cookie is sent back, and that is enough to tie the
		// show page to the logged-in start user.
		String page = body(open("/start/sigfield/show?sessionid=" + sessionid, start.getHeaderField("Set-Cookie").split(";")[0]));
		// The page is HTML, so the & inside the frame URL appears as &amp;.
		assertTrue(page, page.contains("/embeddedsigpad?sessionid=" + sessionid + "&amp;docid=zweitedokid"));
		Response pad = ServerTestSupport.call("GET", "/embeddedsigpad?sessionid=" + sessionid + "&docid=erstedokid", SigningSessionFixture.CONTROLLER, null, null);
		assertTrue(pad.body, pad.body.contains("data-docid=\"erstedokid\"") && pad.body.contains("sigcanvas") && pad.body.contains("\"/get/documents/by/ids\""));
		// the second frame's request sets the bundle mode to its document; each frame still gets its own fields
		ServerTestSupport.call("GET", "/embeddedsigpad?sessionid=" + sessionid + "&docid=zweitedokid", SigningSessionFixture.CONTROLLER, null, null);
		// Splitting on "\"docid\"" gives exactly 2 parts only when the key occurs once, so each
		// request must return only the document it asked for.
		for (String docid : new String[] { "erstedokid", "zweitedokid" }) {
			String fields = ServerTestSupport.call("GET", "/get/documents/by/ids?sessionid=" + sessionid + "&includeAnnotations=true&ids=" + docid, SigningSessionFixture.CONTROLLER, null, null).body;
			assertTrue(fields, fields.contains("\"docid\":\"" + docid + "\"") && fields.split("\"docid\"").length == 2 && fields.contains("\"id\":\"Unterschrift_Berater\""));
		}
		// The status still lists the customer field of the first document after the second frame
		// was requested.
		String status = ServerTestSupport.call("GET", "/get/status?sessionid=" + sessionid, SigningSessionFixture.CONTROLLER, null, null).body;
		assertTrue(status, status.contains("\"docid\":\"erstedokid\"") && status.contains("\"fieldID\":\"Unterschrift_Kunde\""));
	}

	@Test
	public void startModuleNeedsTheGroupAndSinglefieldItsField() throws Exception {
		// A token without the group role is refused with 403.
		assertEquals(403, open("/start/sigpad/index?ssotoken=" + token("ROLE_INSIGN_USER"), null).getResponseCode());
		HttpURLConnection start = open("/start/sigpad/index?ssotoken=" + token("ROLE_INSIGN_GROUP_IS2"), null);
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		// "show?sessionid=abc" becomes "/start/sigpad/singlefield?sessionid=abc".
		String single = "/start/sigpad/" + start.getHeaderField("Location").replace("show", "singlefield");
		// Without sigfield and docid the singlefield page answers 400.
		assertEquals(400, open(single, cookie).getResponseCode());
		String page = body(open(single + "&sigfield=Unterschrift_Berater&docid=zweitedokid", cookie));
		assertTrue(page, page.contains("&amp;sigfield=Unterschrift_Berater&amp;docid=zweitedokid\""));
		// The singlefield query (sessionid=…) is reused to ask the pad directly, and the pad
		// echoes the field as data-sigfield.
		String pad = ServerTestSupport.call("GET", "/embeddedsigpad?" + single.replaceFirst(".*\\?", "") + "&sigfield=Unterschrift_Berater", SigningSessionFixture.CONTROLLER, null, null).body;
		assertTrue(pad, pad.contains("data-sigfield=\"Unterschrift_Berater\""));
	}

	@Test
	public void hotspotThroughTheLocalServiceAndWifiDirectInServerMode() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		// Before the service is running, peersCount still answers, with the message that the
		// service cannot be reached.
		assertTrue(s.get("/hotspot/peersCount").body.contains("Der Hotspot-Dienst ist nicht erreichbar."));
		// The service must listen on 8447, the port the class comment gives as the default, before
		// the following calls.
		HotspotServiceStandIn service = HotspotServiceStandIn.start(8447);
		Response idle = s.get("/hotspot/requirehotspot");
		// Before /hotspot/start, requirehotspot reports error 32 and an inactive hotspot.
		assertTrue(idle.body, idle.body.contains("\"error\":32") && idle.body.contains("Der Hotspot ist nicht aktiv."));
		assertTrue(s.get("/hotspot/start").body.contains("\"error\":0"));
		Response active = s.get("/hotspot/requirehotspot");
		assertTrue(active.body, active.body.contains("\"status\":\"wlan_hosted_network_active\"") && active.body.contains("\"error\":0"));
		assertTrue(s.get("/hotspot/allinfos").body.contains("\"ssid\":\"inSign-Hotspot\""));
		// getReceived holds the paths the service was asked for, which shows that start reached
		// it.
		assertTrue(service.getReceived().toString(), service.getReceived().contains("/hotspot/ws/start"));
		// without embeddedMode the WiFi-Direct calls answer without asking the service
		assertTrue(s.get("/configure/activateWifiDirect?activate=true").body.contains("\"error\":0"));
		assertTrue(s.get("/configure/wifiDirectInfo").body.contains("\"canBeActivated\":false"));
		assertTrue(s.get("/configure/terminateWifiDirect").body.contains("<p>ok</p>"));
		// No recorded path mentions wifidirect, so none of the three configure calls reached the
		// service.
		assertTrue(service.getReceived().stream().noneMatch(p -> p.contains("wifidirect")));
	}

	/**
	 * The response body of createSSO is the token itself; roles is put into the JSON unescaped.
	 */
	private static String token(String roles) throws Exception {
		return ServerTestSupport.postJson("/configure/createSSO", SigningSessionFixture.CONTROLLER, "{\"id\":\"uta\",\"roles\":\"" + roles + "\"}").body;
	}

	/**
	 * Redirects are not followed so that callers can read the 302, Location and Set-Cookie. The
	 * request is only sent when a getter such as getResponseCode is called.
	 */
	private static HttpURLConnection open(String path, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		return con;
	}

	/**
	 * Reads the whole body as UTF-8. getInputStream throws on error statuses, so call this only
	 * for successful responses.
	 */
	private static String body(HttpURLConnection con) throws Exception {
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
