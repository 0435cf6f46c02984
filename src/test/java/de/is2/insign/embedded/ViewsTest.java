/*
 * Checks that the login page, the admin page and a new session's signing page come back from their
 * JSPs with the expected title and with no JSP or message-lookup error. assertPage does the shared
 * checks. The signing-page test first creates a session over REST and then opens its page.
 */
package de.is2.insign.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * Views: the controllers' view names render through the JSPs of the web app (login page, admin
 * page, signing page of a new session) without a JSP error or a missing message text.
 */
public class ViewsTest {

	/**
	 * The status check comes first and shows the body if it fails. The page must also contain the
	 * given text, and its body must not name a JasperException or a NoSuchMessageException, which
	 * would mean the page only half rendered.
	 */
	private static void assertPage(Response r, String content) {
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains(content));
		assertFalse(r.body, r.body.contains("JasperException") || r.body.contains("NoSuchMessageException"));
	}

	@Test
	public void loginPage() throws Exception {
		Response r = ServerTestSupport.call("GET", "/anmelden", null, null, null);
		assertPage(r, "<title>inSign Anmeldung");
		assertTrue(r.body, r.body.contains("j_spring_security_check") && r.body.contains("j_password"));
	}

	@Test
	public void adminPageAsAdmin() throws Exception {
		assertPage(ServerTestSupport.call("GET", "/admin", "admin:admin", null, null), "<title>inSign Administration");
	}

	@Test
	public void signingPageOfANewSession() throws Exception {
		Response s = ServerTestSupport.postJson("/configure/session", "controller:controller",
				"{\"foruser\":\"max\",\"displayname\":\"Vorgang Ansicht\",\"documents\":[{\"id\":\"doc1\",\"displayname\":\"Antrag\"}]}");
		// Keeps only the captured group of the one regex, so sessionid is the value of the
		// "sessionid" field. If the answer has no such field, the whole body is left unchanged.
		String sessionid = s.body.replaceAll("(?s).*\"sessionid\":\"([^\"]+)\".*", "$1");
		Response r = ServerTestSupport.call("GET", "/index?sessionid=" + sessionid, "controller:controller", null, null);
		assertPage(r, "<title>Vorgang Ansicht");
		// The page must load its client configuration for this exact session and must contain the
		// signature canvas. Either one missing would break signing in the browser.
		assertTrue(r.body, r.body.contains("/configjs?sessionid=" + sessionid) && r.body.contains("id=\"sigcanvas\""));
	}
}
