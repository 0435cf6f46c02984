/*
 * Posts signatures, form values and photos to the store endpoints in the shape the signing client
 * uses, then reads the results back as PDF, image and status. signature() builds the signature
 * part of the JSON. It takes the RSA check key from the /configjs script, hashes the bio data with
 * SHA-256 and encrypts the hex checksum with that key, optionally altering one digit so the server
 * must refuse it. storeSignature() and the document-store tests embed that part. verifies() checks
 * the downloaded PDF's signature against the certificate held in its own signature dictionary.
 */
package de.is2.sign.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport.Response;

/**
 * A signature, form data and photos stored as the signing client sends them; the downloaded
 * PDF holds a signature that verifies with the certificate it carries.
 */
public class StoreSignatureTest {

	@Test
	public void signatureIsInTheDownloadedPdf() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		String doc = s.docids.get(0);
		// The answer must name the stored signid with error 0.
		Response stored = storeSignature(s, doc, "unterschrift1", false);
		assertTrue(stored.body, stored.body.contains("\"error\":0") && stored.body.contains("\"signid\":\"unterschrift1\""));

		byte[] pdf = s.bytes("/get/document?docid=" + doc);
		try (PDDocument d = PDDocument.load(pdf)) {
			// The field is found by partial name; get() fails the test if no field unterschrift1
			// exists.
			PDSignature sig = d.getSignatureFields().stream().filter(f -> "unterschrift1".equals(f.getPartialName())).findFirst().get().getSignature();
			assertTrue("signature verifies with its certificate", verifies(sig, pdf));
		}
		// The stored bitmap can be fetched again as an image under the same signid.
		Response png = s.get("/getimage/signature?docid=" + doc + "&signid=unterschrift1");
		assertEquals(200, png.status);
		// One stored signature shows up as numberOfSignatures 1.
		assertTrue(s.get("/get/status").body.contains("\"numberOfSignatures\":1"));
	}

	@Test
	public void signatureConfiguredWithoutPositionKeepsTheDocumentWithoutBioData() throws Exception {
		// The extra configuration replaces the documents with a single PDF, "frei", whose
		// signature entry has no position, so only the annotation posted next places the field.
		SigningSessionFixture s = SigningSessionFixture.create(",\"documents\":[{\"id\":\"frei\",\"displayname\":\"frei\",\"file\":\""
				+ Base64.getEncoder().encodeToString(SigningSessionFixture.pdf("frei")) + "\",\"signatures\":[{\"id\":\"frei\"}]}]");
		// A signature_marker annotation carries page 0, relative coordinates and the encrypted
		// signature together in one store call.
		Response r = s.post("/rest/store/documents", "{\"documents\":[{\"docid\":\"frei\",\"annotations\":[{\"id\":\"frei\",\"type\":\"signature_marker\","
				+ "\"position\":{\"page\":0,\"x0\":0.1,\"y0\":0.7,\"w\":0.3,\"h\":0.1}" + signature(s, "frei", false) + "}]}]}");
		assertTrue(r.body, r.body.contains("\"error\":0"));
		// The document fetched with includebiodata=false must still open and have two pages.
		try (PDDocument d = PDDocument.load(s.bytes("/get/document?docid=frei&includebiodata=false"))) {
			assertEquals(2, d.getNumberOfPages());
		}
	}

	@Test
	public void changedChecksumIsRefusedAndSecondSignatureNotOverwritten() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		Response tampered = storeSignature(s, s.docids.get(1), "unterschrift2", true);
		// The altered checksum is refused with error 1 and a message about changed data
		// ("verändert").
		assertTrue(tampered.body, tampered.body.contains("\"error\":1") && tampered.body.contains("verändert"));
		// The refused attempt does not use up the field: a correct store afterwards succeeds.
		assertTrue(storeSignature(s, s.docids.get(1), "unterschrift2", false).body.contains("\"error\":0"));
		// Storing again to a field that is already signed is answered with "nicht überschrieben"
		// (not overwritten).
		Response again = storeSignature(s, s.docids.get(1), "unterschrift2", false);
		assertTrue(again.body, again.body.contains("nicht überschrieben"));
	}

	@Test
	public void missingEncryptedDataIsRefused() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		// Without signatureDataEncrypted the server reports that no encryption is present.
		Response r = s.post("/rest/store/signature", "{\"sessionid\":\"" + s.sessionid + "\",\"docid\":\"" + s.docids.get(0)
				+ "\",\"signatureid\":\"unterschrift1\",\"clienttype\":\"pc\"}");
		assertTrue(r.body, r.body.contains("Keine Verschlüsselung vorhanden."));
	}

	@Test
	public void formDataIsWrittenIntoThePdf() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		String doc = s.docids.get(0);
		// Text annotations set the values of the AcroForm fields name1 and name2.
		Response r = s.post("/rest/store/documents", "{\"documents\":[{\"docid\":\"" + doc + "\",\"annotations\":["
				+ "{\"id\":\"name1\",\"type\":\"text\",\"text\":\"Erika Mustermann\"},{\"id\":\"name2\",\"type\":\"text\",\"text\":\"Berlin\"}]}]}");
		assertTrue(r.body, r.body.contains("\"error\":0"));
		// The values are read only after a signature was stored, so they must survive signing.
		storeSignature(s, doc, "unterschrift1", false);
		try (PDDocument d = PDDocument.load(s.bytes("/get/document?docid=" + doc))) {
			assertEquals("Erika Mustermann", d.getDocumentCatalog().getAcroForm().getField("name1").getValueAsString());
			assertEquals("Berlin", d.getDocumentCatalog().getAcroForm().getField("name2").getValueAsString());
		}
	}

	@Test
	public void photosBecomeDocuments() throws Exception {
		SigningSessionFixture s = SigningSessionFixture.create("");
		byte[] png = signatureBitmap();
		// The same PNG is uploaded twice: once as a raw octet-stream with its metadata in the
		// query, once as JSON with a base64 image. Both answers contain "hochgeladen" (uploaded).
		Response octet = de.is2.insign.embedded.ServerTestSupport.call("POST", "/rest/store/photo?sessionid=" + s.sessionid
				+ "&filename=foto1.png&uploader=smartphone&pairingToken=t&user=max", SigningSessionFixture.CONTROLLER, "application/octet-stream", png);
		assertTrue(octet.body, octet.body.contains("hochgeladen"));
		Response json = s.post("/rest/store/photo", "{\"sessionid\":\"" + s.sessionid + "\",\"filename\":\"foto2.png\",\"uploader\":\"usb\",\"user\":\"max\",\"image\":\""
				+ Base64.getEncoder().encodeToString(png) + "\"}");
		assertTrue(json.body, json.body.contains("hochgeladen"));
		String status = s.get("/get/status").body;
		// Each photo becomes a document named "Foto-" plus its file name without extension.
		assertTrue(status, status.contains("Foto-foto1") && status.contains("Foto-foto2"));
	}

	/** Sends a signature as the browser client does: bio data with its SHA-256 checksum encrypted with the page's check key. */
	static Response storeSignature(SigningSessionFixture s, String docid, String sigid, boolean changeChecksum) throws Exception {
		// The JSON is built by concatenation, so docid and sigid must not contain quotes.
		return s.post("/rest/store/signature", "{\"sessionid\":\"" + s.sessionid + "\",\"docid\":\"" + docid + "\",\"signatureid\":\"" + sigid
				+ "\",\"clienttype\":\"pc\"" + signature(s, sigid, changeChecksum) + "}");
	}

	/** The bitmap and the encrypted bio data of that call, as JSON fields. */
	public static String signature(SigningSessionFixture s, String sigid, boolean changeChecksum) throws Exception {
		String js = s.get("/configjs").body;
		// The regex keeps only the base64 text between the PEM markers of checkkey and turns the
		// script's escaped "\/" back into "/". The basic decoder accepts no line breaks, so this
		// works only while the key body sits on one line.
		String pem = js.replaceAll("(?s).*checkkey: \"-----BEGIN PUBLIC KEY-----(.*?)-----END PUBLIC KEY-----\".*", "$1").replace("\\/", "/");
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
		String bio = "biodata-" + sigid;
		// The checksum is the 64-character lowercase hex of SHA-256 over "biodata-<sigid>".
		String sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bio.getBytes(StandardCharsets.UTF_8)));
		if (changeChecksum) {
			// A leading '0' becomes "1" and any other first digit becomes "0", so the sum always
			// differs and stays 64 characters long.
			sum = (sum.charAt(0) == '0' ? "1" : "0") + sum.substring(1);
		}
		// PKCS#1 v1.5 encryption is randomised, so the ciphertext differs on every call and the
		// server has to decrypt it rather than compare.
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		// The 64 ASCII bytes fit in one RSA block for any key of 1024 bits or more.
		String enc = HexFormat.of().formatHex(c.doFinal(sum.getBytes(StandardCharsets.UTF_8)));
		// signatureDataEncrypted is the bio data, then ":::", then the hex ciphertext.
		return ",\"signatureBitmap\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(signatureBitmap())
				+ "\",\"signatureDataEncrypted\":\"" + bio + ":::" + enc + "\"";
	}

	static byte[] signatureBitmap() throws Exception {
		// A white 300×100 canvas with a black 4-pixel polyline, written as PNG.
		BufferedImage img = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 100);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(4));
		g.drawPolyline(new int[] { 20, 80, 140, 260 }, new int[] { 70, 20, 80, 30 }, 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** adbe.x509.rsa_sha1: Contents is the PKCS#1 signature over the byte ranges, Cert the signer's certificate. */
	private static boolean verifies(PDSignature sig, byte[] pdf) throws Exception {
		assertEquals("adbe.x509.rsa_sha1", sig.getSubFilter());
		// The Cert entry is a string holding the DER-encoded signer certificate.
		byte[] certBytes = ((COSString) sig.getCOSObject().getDictionaryObject(COSName.getPDFName("Cert"))).getBytes();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
		byte[] value;
		// Contents is a DER OCTET STRING that wraps the raw PKCS#1 signature value.
		try (ASN1InputStream in = new ASN1InputStream(sig.getContents(pdf))) {
			value = ((ASN1OctetString) in.readObject()).getOctets();
		}
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(cert.getPublicKey());
		// getSignedContent joins the two byte ranges around Contents, which is what was signed.
		v.update(sig.getSignedContent(pdf));
		return v.verify(value);
	}
}
