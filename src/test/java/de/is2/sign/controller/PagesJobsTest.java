/*
 * Checks, through the running program, the URL list, the old and Swagger API documentation, the
 * access rule on the JSON editor, the generated stylesheet, a missing sprite, and several
 * redirects. Each test is a single anonymous or controller request with a status or body check.
 */
package de.is2.sign.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * API documentation and URL list, generated CSS and redirects through the running
 * program.
 */
public class PagesJobsTest {

	@Test
	public void urlListAndOldDocs() throws Exception {
		Response urls = ServerTestSupport.call("GET", "/urls", "controller:controller", null, null);
		// The URL list is a controller page and must include the admin system check path.
		assertTrue(urls.body, urls.status == 200 && urls.body.contains("/admin/systemcheck"));
		assertEquals(200, ServerTestSupport.call("GET", "/docs-old", "controller:controller", null, null).status);
		// The Swagger 2 JSON must begin with its version member as the first key.
		assertTrue(ServerTestSupport.call("GET", "/v2/api-docs", "controller:controller", null, null).body.startsWith("{\"swagger\":\"2.0\""));
		// the JSON editor is for IS2 staff only
		assertEquals(403, ServerTestSupport.call("GET", "/start/jsonEditor/settings", "controller:controller", null, null).status);
	}

	@Test
	public void generatedCss() throws Exception {
		Response css = ServerTestSupport.call("GET", "/generated/app.css", null, null, null);
		assertEquals(200, css.status);
		assertTrue(css.body.contains("body"));
		// A missing sprite must give 404 rather than an error page or a redirect.
		assertEquals(404, ServerTestSupport.call("GET", "/css/sprites/gibtsnicht.png", null, null, null).status);
	}

	@Test
	public void redirects() throws Exception {
		assertEquals(302, ServerTestSupport.call("GET", "/demoportal/alt/seite", null, null, null).status);
		// Each of these short paths must answer with a redirect. The path is used as the failure
		// message, so a failure names the one that broke.
		for (String path : new String[] { "/support", "/doku", "/privacy", "/imprint" }) {
			assertEquals(path, 302, ServerTestSupport.call("GET", path, null, null, null).status);
		}
	}
}
