package de.is2.insign.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * The start: the web app comes up from its web.xml and Spring XML and answers a REST job, the login
 * page and the system check.
 */
public class StartTest {

	@Test
	public void controllerCreatesASession() throws Exception {
		Response r = ServerTestSupport.postJson("/configure/session", "controller:controller",
				"{\"foruser\":\"max\",\"displayname\":\"Test\"}");
		assertEquals(r.body, 200, r.status);
		// (?s) lets .* span line breaks. The pattern needs error 0 and a non-empty sessionid.
		assertTrue(r.body, r.body.matches("(?s).*\"error\":0.*\"sessionid\":\"[^\"]+\".*"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Response r = ServerTestSupport.postJson("/configure/session", "controller:wrong", "{\"foruser\":\"max\"}");
		// A wrong Basic password is refused with 401 before the job runs.
		assertEquals(401, r.status);
	}

	@Test
	public void loginPageAndSystemCheck() throws Exception {
		assertEquals(200, ServerTestSupport.call("GET", "/anmelden", null, null, null).status);
		Response check = ServerTestSupport.call("GET", "/admin/systemcheck", "admin:admin", null, null);
		assertEquals(200, check.status);
		assertTrue(check.body, check.body.contains("\"id\":\"database\""));
	}
}
