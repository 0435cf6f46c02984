package de.is2.insign.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport.Response;
import de.is2.insign.fieldparser.InSignSignatureTagsParser;
import de.is2.sign.pluginapi.PluginAPIHelper;

/**
 * The plugin API, offline work and the desktop demo start, and the upload sample. The
 * licensed features module_pluginapi and module_offline are off without a key and answer 404.
 */
public class LauncherAndPluginJobsTest {

	/**
	 * The boundary is repeated in the Content-Type header on the call below, so the two must stay
	 * equal, and it must not occur inside any part.
	 */
	private static final String BOUNDARY = "----h14c";

	/**
	 * Builds a form with a "name" field and, unless fileName is null, a "file" part holding only a
	 * PDF header line. The closing delimiter is the boundary followed by "--".
	 */
	private static Response multipart(String path, String query, String fileName) throws Exception {
		String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nVertrag\r\n"
				+ (fileName == null ? "" : "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
						+ "\"\r\nContent-Type: application/pdf\r\n\r\n%PDF-1.4\r\n")
				+ "--" + BOUNDARY + "--\r\n";
		return ServerTestSupport.call("POST", path + query, null, "multipart/form-data; boundary=" + BOUNDARY, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The response body of createSSO is used as the token as it is. A token works only once, so
	 * each check fetches its own.
	 */
	private static String ssoToken(String user) throws Exception {
		return ServerTestSupport.postJson("/configure/createSSO", "controller:controller", "{\"id\":\"" + user + "\"}").body;
	}

	@Test
	public void pluginApiJob() throws Exception {
		// Each step uses its own user and token, because a spent token answers 403.
		assertEquals(200, ServerTestSupport.call("GET", "/pluginapi/authenticated?ssotoken=" + ssoToken("plugin1"), null, null, null).status);
		// a logged-in plugin user reaches the licence check, which answers 404 without module_pluginapi
		assertEquals(404, multipart("/pluginapi", "?ssotoken=" + ssoToken("plugin2"), "vertrag.pdf").status);
		assertEquals(404, ServerTestSupport.call("GET", "/maketoken", null, null, null).status);
		assertEquals(404, ServerTestSupport.call("GET", "/pluginapi/maketoken", "controller:controller", null, null).status);
		// With a tag, the sig tag image answers 200. The text tag request without a tag is
		// expected to answer 500.
		assertEquals(200, ServerTestSupport.call("GET", "/pluginapi/makesigtag?tag=SIG_1", null, null, null).status);
		assertEquals(500, ServerTestSupport.call("GET", "/pluginapi/maketexttag", null, null, null).status);
	}

	@Test
	public void ssoTokenIsOneTimeAndNeeded() throws Exception {
		String token = ssoToken("plugin3");
		assertEquals(200, ServerTestSupport.call("GET", "/pluginapi/authenticated?ssotoken=" + token, null, null, null).status);
		// The same token a second time is refused, which shows it is single-use.
		assertEquals(403, ServerTestSupport.call("GET", "/pluginapi/authenticated?ssotoken=" + token, null, null, null).status);
		assertEquals(403, ServerTestSupport.call("GET", "/pluginapi/authenticated?ssotoken=falsch", null, null, null).status);
		// the controller has no ROLE_INSIGN_USER
		assertEquals(403, ServerTestSupport.call("GET", "/pluginapi/authenticated", "controller:controller", null, null).status);
	}

	@Test
	public void tagImagesCarryAnAlmostWhiteQrCode() throws Exception {
		PluginAPIHelper helper = new PluginAPIHelper();
		BufferedImage sig = ImageIO.read(new ByteArrayInputStream(helper.createSigTagImage("SIG_1")));
		BufferedImage text = ImageIO.read(new ByteArrayInputStream(helper.createTextTagImage("TEXT_1")));
		BufferedImage box = ImageIO.read(new ByteArrayInputStream(helper.createCheckboxTagImage("CB_1")));
		// Sizes are width x height: 800x200 for a signature, 800x80 for text and 80x80 for a
		// checkbox.
		assertEquals("800x200 800x80 80x80", sig.getWidth() + "x" + sig.getHeight() + " " + text.getWidth() + "x" + text.getHeight() + " "
				+ box.getWidth() + "x" + box.getHeight());
		// the finder pattern of the QR code is drawn in 0xfffeffff; the sig line lies at 70 % height
		assertEquals(0xfffeffff, helper.createQRCode("SIG_1", 100).getRGB(20, 20));
		// Row 140 is 70 % of the 200 pixel height of the sig image, so it lies on the black line.
		assertEquals(0xff000000, sig.getRGB(1, 140));
		// an image with an alpha channel (a PDF image with an SMask) is read as well
		BufferedImage argb = new BufferedImage(800, 200, BufferedImage.TYPE_INT_ARGB);
		// Copies the opaque tag onto a transparent ARGB canvas before the parser reads it.
		argb.createGraphics().drawImage(sig, 0, 0, null);
		assertEquals("SIG_1", new InSignSignatureTagsParser().readQRCode(argb));
	}

	@Test
	public void offlineAndDemoStartJob() throws Exception {
		assertEquals(404, ServerTestSupport.postJson("/offline/updateOffline", "controller:controller", "{\"user\":\"max\"}").status);
		// the licence answers before the body is read
		assertEquals(404, ServerTestSupport.postJson("/offline/sync", "controller:controller", "{kaputt").status);
		assertEquals(200, ServerTestSupport.call("GET", "/loadforoffline", null, null, null).status);
		assertEquals(200, ServerTestSupport.call("GET", "/closeinsignwindow", null, null, null).status);
		// the demo start creates its session through /configure/session as the controller
		assertEquals(302, ServerTestSupport.call("GET", "/startdemo", null, null, null).status);
		Response select = ServerTestSupport.call("GET", "/startdemo/select", null, null, null);
		// The body is the assertion message, so a failed redirect shows what the server answered.
		assertEquals(select.body, 302, select.status);
		// the Allianz demo creates its session with the sample PDF and opens it (redirects followed)
		HttpURLConnection allianz = (HttpURLConnection) new URL(ServerTestSupport.base() + "/startdemoallianz").openConnection();
		assertEquals(200, allianz.getResponseCode());
		assertTrue(allianz.getURL().toString().contains("/index?sessionid="));
	}

	@Test
	public void uploadSample() throws Exception {
		// The sample page has to link its own upload target.
		assertTrue(ServerTestSupport.call("GET", "/jcg/hello", null, null, null).body.contains("/jcg/uploadFile"));
		assertEquals("AJAX Response:filename:vertrag.pdf", multipart("/jcg/uploadFile", "", "vertrag.pdf").body);
		// Without a file part the sample still answers, with "File is NULL" as the filename.
		assertEquals("AJAX Response:filename:File is NULL", multipart("/jcg/uploadFile", "", null).body);
	}
}
