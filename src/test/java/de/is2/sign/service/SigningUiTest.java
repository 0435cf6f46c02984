/*
 * Tests the signing web UI against one shared session created once for the class, plus fresh
 * sessions where a test changes state. It covers the pages, configjs, the form fields, page images
 * and the PDF text search. It also checks client error reports and error statuses for bad input.
 * Images are decoded with ImageIO and compared by counting dark pixels.
 */
package de.is2.sign.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * The signing UI pages, the client configuration and form data, page
 * images, text search in a PDF and client error reports, through the running program.
 */
public class SigningUiTest {

	private static SigningSessionFixture session;

	@BeforeClass
	public static void createSession() throws Exception {
		session = SigningSessionFixture.create("");
	}

	@Test
	public void pagesOfTheSigningUi() throws Exception {
		Response index = session.get("/index");
		assertEquals(index.body, 200, index.status);
		assertTrue(index.body, index.body.contains(session.sessionid));
		// The load page must carry the session id as a data attribute.
		assertTrue(session.get("/load").body.contains("data-sessionid=\"" + session.sessionid + "\""));
		assertEquals(200, session.get("/einstellungen").status);
		assertEquals(200, ServerTestSupport.call("GET", "/hilfe", null, null, null).status);
		assertEquals(200, ServerTestSupport.call("GET", "/clienterror", null, null, null).status);
	}

	@Test
	public void summaryClosesTheSessionForTheIndex() throws Exception {
		// A fresh session, because opening the summary closes it, and the shared session must stay
		// open for the other tests.
		SigningSessionFixture s = SigningSessionFixture.create("");
		Response summary = s.get("/zusammenfassung");
		assertEquals(200, summary.status);
		assertTrue(summary.body, summary.body.contains("vertrag") && summary.body.contains("anlage"));
		Response again = s.get("/index");
		assertTrue(again.body, again.body.contains("abgeschlossen"));
	}

	@Test
	public void configjsCarriesSessionAndCheckKey() throws Exception {
		Response js = session.get("/configjs");
		assertEquals(200, js.status);
		assertTrue(js.body, js.body.contains("sessionid: \"" + session.sessionid + "\""));
		assertTrue(js.body, js.body.contains("-----BEGIN PUBLIC KEY-----"));
		// Without a session id, configjs still answers 200 with the general client configuration,
		// which mentions the mTAN.
		Response noSession = ServerTestSupport.call("GET", "/configjs", SigningSessionFixture.CONTROLLER, null, null);
		assertEquals(200, noSession.status);
		assertTrue(noSession.body, noSession.body.contains("mtan"));
	}

	@Test
	public void formFieldsAndSaveSession() throws Exception {
		Response fields = session.get("/pdffields?docid=" + session.docids.get(0));
		assertTrue(fields.body, fields.body.contains("name : 'name1'") && fields.body.contains("type : 'TEXT'"));
		// The field list is a JavaScript literal, not JSON. Equal counts of "{" and "}" show that
		// no object was cut off.
		assertEquals(fields.body, fields.body.chars().filter(c -> c == '{').count(), fields.body.chars().filter(c -> c == '}').count());
		// An unknown docid gives this exact text rather than an error status.
		assertEquals("Cannot read Fileinputstream. Session or Document may be null.", session.get("/pdffields?docid=unknown").body);
		// With no docid at all, the server answers 500.
		assertEquals(500, session.get("/pdffields").status);
		Response saved = session.post("/savesession", "{}");
		assertTrue(saved.body, saved.body.contains("\"error\":0"));
	}

	@Test
	public void uriEncodingCheck() throws Exception {
		// %C3%B6%C3%A4%C3%BC is the UTF-8 encoding of "öäü". The check answers OK only when the
		// server decodes the URI as UTF-8.
		assertEquals("OK", ServerTestSupport.call("GET", "/checkencoding?val=%C3%B6%C3%A4%C3%BC", null, null, null).body);
		// Plain "oau" does not match the expected umlauts and gives 500.
		assertEquals(500, ServerTestSupport.call("GET", "/checkencoding?val=oau", null, null, null).status);
	}

	@Test
	public void pageImagesShowThePage() throws Exception {
		String doc = session.docids.get(0);
		// Pages are counted from 0, so page=0 and page=1 are the first and second PDF pages.
		BufferedImage page1 = ImageIO.read(new ByteArrayInputStream(session.bytes("/image/getdocumentpageimage?docid=" + doc + "&page=0")));
		BufferedImage page2 = ImageIO.read(new ByteArrayInputStream(session.bytes("/image/getdocumentpageimage?docid=" + doc + "&page=1")));
		// A4 is portrait, so the rendered page must be taller than it is wide.
		assertTrue(page1.getHeight() > page1.getWidth());
		assertTrue("page has dark text pixels", darkPixels(page1) > 100);
		// The page titles differ ("Seite 1" and "Seite 2"), so the counts differ, showing each
		// image is rendered from its own page.
		assertNotEquals(darkPixels(page1), darkPixels(page2));
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(session.bytes("/image/getdocumentthumbnail?docid=" + doc + "&page=0")));
		assertTrue(thumb.getWidth() < page1.getWidth());
		String b64 = new String(session.bytes("/image/getdocumentpageimageb64?docid=" + doc + "&page=0"), java.nio.charset.StandardCharsets.UTF_8);
		// The Base64 variant is a data URI. The prefix is removed before decoding, and a null from
		// ImageIO would mean the data is not an image.
		assertTrue(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64.replaceFirst("^data:image/png;base64,", "")))) != null);
	}

	@Test
	public void unknownDocumentIsRefused() throws Exception {
		// An unknown document gives status 599, not 404.
		assertEquals(599, session.get("/image/getdocumentpageimage?docid=nope&page=0").status);
	}

	@Test
	public void searchFindsTheSignatureWordOnBothPages() throws Exception {
		Response r = ServerTestSupport.postJson("/pdf/search", SigningSessionFixture.CONTROLLER,
				"{\"sessionid\":\"" + session.sessionid + "\",\"docid\":\"" + session.docids.get(1) + "\"}");
		// The word "Unterschrift" is on both pages of the second document, so hits for pages 0 and
		// 1 are expected.
		assertTrue(r.body, r.body.contains("\"page\":0") && r.body.contains("\"page\":1"));
		Response noDoc = ServerTestSupport.postJson("/pdf/search", SigningSessionFixture.CONTROLLER, "{\"sessionid\":\"" + session.sessionid + "\"}");
		// Without a docid, the search answers "error":1 and names the missing field.
		assertTrue(noDoc.body, noDoc.body.contains("\"error\":1") && noDoc.body.contains("docid"));
	}

	@Test
	public void clientErrorIsAccepted() throws Exception {
		assertEquals(200, session.post("/tracekit", "{\"message\":\"TypeError: x is undefined\"}").status);
		// An empty body cannot be read as a client error report and gives 500.
		assertEquals(500, session.post("/tracekit", "").status);
	}

	/**
	 * Samples every second pixel in both directions and counts those whose lowest byte, blue, is
	 * below 100. A 600×800 image gives 300 × 400 = 120000 samples. The count is only for comparing
	 * pages, not a true total.
	 */
	private static int darkPixels(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y += 2) {
			for (int x = 0; x < img.getWidth(); x += 2) {
				if ((img.getRGB(x, y) & 0xff) < 100) {
					n++;
				}
			}
		}
		return n;
	}
}
