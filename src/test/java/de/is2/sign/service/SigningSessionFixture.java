/*
 * Builds a signing session through the REST API the way a caller system does. It posts the session
 * configuration as the controller, then uploads two generated PDFs, recording each returned docid
 * in upload order. Afterwards, get, post and bytes add the session id to each request so tests can
 * talk to that session. field pulls string values out of JSON answers with a regex. pdf builds the
 * two-page AcroForm documents with text and signature fields.
 */
package de.is2.sign.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * A signing session as a caller system makes it: created by the controller user for "max", with two
 * uploaded two-page PDFs, each page with a text field nameN, a signature field unterschriftN and the
 * word "Unterschrift".
 */
public final class SigningSessionFixture {

	/**
	 * Used both as the credentials for ServerTestSupport and, Base64-encoded, as the Basic header
	 * in open.
	 */
	public static final String CONTROLLER = "controller:controller";

	public final String sessionid;
	/**
	 * Filled in upload order, so index 0 is "vertrag" and index 1 is "anlage".
	 */
	public final List<String> docids = new ArrayList<>();

	private SigningSessionFixture(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * extraConfig is pasted inside the JSON object after displayname, so it must be empty or start
	 * with a comma, such as ",\"mtanEnabled\":true". If the answer has no sessionid, the session
	 * id becomes null.
	 */
	public static SigningSessionFixture create(String extraConfig) throws Exception {
		Response r = ServerTestSupport.postJson("/configure/session", CONTROLLER,
				"{\"foruser\":\"max\",\"displayname\":\"Vertrag\"" + extraConfig + "}");
		SigningSessionFixture f = new SigningSessionFixture(field(r.body, "sessionid"));
		for (String name : new String[] { "vertrag", "anlage" }) {
			byte[] pdf = pdf(name);
			// The raw PDF goes in the body; file name, size and session id go in the query string.
			HttpURLConnection con = open("/configure/uploaddocument?sessionid=" + f.sessionid + "&filename=" + name + ".pdf&filesize=" + pdf.length);
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(pdf);
			}
			try (InputStream in = con.getInputStream()) {
				// The docid of each upload is read from the JSON answer with field.
				f.docids.add(field(new String(in.readAllBytes(), StandardCharsets.UTF_8), "docid"));
			}
		}
		return f;
	}

	public Response get(String pathAndQuery) throws Exception {
		// Adds the session id with "&" when the path already has a query and "?" otherwise. For
		// example, "/pdffields?docid=x" becomes "/pdffields?docid=x&sessionid=…".
		return ServerTestSupport.call("GET", pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "sessionid=" + sessionid, CONTROLLER, null, null);
	}

	public Response post(String path, String json) throws Exception {
		return ServerTestSupport.postJson(path + (path.contains("?") ? "&" : "?") + "sessionid=" + sessionid, CONTROLLER, json);
	}

	/** The body of a GET as bytes (PDF, PNG); fails on an error status. */
	byte[] bytes(String pathAndQuery) throws Exception {
		// Always adds "&", so pathAndQuery must already contain a query string.
		HttpURLConnection con = open(pathAndQuery + "&sessionid=" + sessionid);
		if (con.getResponseCode() != 200) {
			throw new IllegalStateException(pathAndQuery + ": HTTP " + con.getResponseCode());
		}
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static HttpURLConnection open(String pathAndQuery) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(ServerTestSupport.base() + pathAndQuery).openConnection();
		// Sends the controller credentials up front, because HttpURLConnection does not do Basic
		// authentication by itself.
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(CONTROLLER.getBytes(StandardCharsets.UTF_8)));
		return con;
	}

	/** The value of a string field in a JSON answer, or null. */
	public static String field(String json, String name) {
		// The regex matches only string values with no escaped quotes, and only the first
		// occurrence. The name is not quoted for regex use, so it must hold no regex
		// metacharacters.
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	public static byte[] pdf(String title) throws Exception {
		// Both resources are closed by try-with-resources after the bytes are taken.
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDResources res = new PDResources();
			// The form's default font is registered as /Helv, the name the default appearance
			// string below refers to, so text field appearances can be drawn.
			res.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			form.setDefaultResources(res);
			form.setDefaultAppearance("/Helv 10 Tf 0 g");
			for (int p = 1; p <= 2; p++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA_BOLD, 20);
					// The title is drawn at y = 760. The relative offset of -590 then puts
					// "Unterschrift Kunde" at y = 170, just above the signature field at y 100 to
					// 160.
					cs.newLineAtOffset(60, 760);
					cs.showText(title + " Seite " + p);
					cs.newLineAtOffset(0, -590);
					cs.showText("Unterschrift Kunde");
					cs.endText();
				}
				// Each page p gets its own field names, name1/unterschrift1 on page 1 and
				// name2/unterschrift2 on page 2, so names stay unique within the form.
				addField(form, page, new PDTextField(form), "name" + p, new PDRectangle(60, 650, 200, 20));
				addField(form, page, new PDSignatureField(form), "unterschrift" + p, new PDRectangle(60, 100, 200, 60));
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static void addField(PDAcroForm form, PDPage page, PDField field, String name, PDRectangle rect) throws java.io.IOException {
		field.setPartialName(name);
		// A newly created field has one widget. It is given its rectangle, tied to the page, added
		// to that page's annotations, and the field is then added to the form.
		PDAnnotationWidget w = field.getWidgets().get(0);
		w.setRectangle(rect);
		w.setPage(page);
		page.getAnnotations().add(w);
		form.getFields().add(field);
	}
}
