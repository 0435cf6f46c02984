/*
 * Renders plugin-API tag text as PNG images that carry the text in a QR code. Each of the three
 * endpoints passes its required tag parameter to a matching create method. That method builds the
 * QR image through createQRCode, draws it at offset (5,5) on a white canvas, frames the canvas
 * with a 3-pixel black border and encodes the result as PNG bytes. The three layouts differ only
 * in canvas size, QR size and, for signature tags, an added dashed line. Any exception raised by
 * the handlers goes to the injected base service, which produces the error response.
 */
package de.is2.sign.pluginapi;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import de.is2.sign.service.InSignBaseService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PluginAPIHelper {

	/**
	 * In the shown code the base service is used only for error handling, and it can be replaced
	 * through setBaseservice.
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	public PluginAPIHelper() {

	}

	/**
	 * The returned bytes become the response body with content type image/png. A request without a
	 * tag parameter fails binding and reaches handleExceptions.
	 */
	@RequestMapping(value = "/pluginapi/makesigtag", produces = "image/png")
	public @ResponseBody
	byte[] makesigtag(@RequestParam String tag) throws Exception {
		

		return createSigTagImage(tag);
	}

	@RequestMapping(value = "/pluginapi/maketexttag", produces = "image/png")
	public @ResponseBody
	byte[] maketexttag(@RequestParam String tag) throws Exception {
		

		return createTextTagImage(tag);
	}

	@RequestMapping(value = "/pluginapi/makecheckboxtag", produces = "image/png")
	public @ResponseBody
	byte[] makecheckboxtag(@RequestParam String tag) throws Exception {
		

		return createCheckboxTagImage(tag);
	}

	/**
	 * Stretches img to exactly w by h using independent x and y factors. For example, 400x100
	 * scaled to 200x200 gives factors 0.5 and 2.0. The imageType value is one of the BufferedImage
	 * TYPE_ constants.
	 */
	public static BufferedImage scale(BufferedImage img, int imageType, int w, int h) {
		BufferedImage dbi = null;

		dbi = new BufferedImage(w, h, imageType);
		Graphics2D g = dbi.createGraphics();
		AffineTransform at = AffineTransform.getScaleInstance((float) w / img.getWidth(), (float) h / img.getHeight());
		g.drawRenderedImage(img, at);
		return dbi;
	}

	public byte[] createSigTagImage(String data) throws WriterException, IOException {
		int width = 800;
		int height = 200;
		// The QR side is 200 * 0.5 = 100 px, so when drawn at offset 5 it spans y 5 to 105, above
		// the dashed line at 140.
		BufferedImage codeimg = createQRCode(data, (int) (height * 0.5f));
		BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics2D g = (Graphics2D) combined.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);

		g.drawImage(codeimg, 5, 5, null);

		g.setColor(Color.BLACK);
		// The dash array {3} draws 3 px on and 3 px off along the line.
		Stroke dashed = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 3 }, 0);
		g.setStroke(dashed);
		// The line runs across the full width at y = 200 * 0.7 = 140.
		g.drawLine(0, (int) (height * 0.7f), width, (int) (height * 0.7f));

		Stroke stroke = new BasicStroke(3);
		g.setStroke(stroke);
		g.drawRect(0, 0, width, height);

		g.dispose();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(combined, "png", bos);
		bos.close();

		// Calling toByteArray after close still returns the written bytes, because closing a
		// ByteArrayOutputStream has no effect on its buffer.
		return bos.toByteArray();
	}

	public byte[] createTextTagImage(String data) throws WriterException, IOException {
		int width = 800;
		int height = 80;
		// A side of 80 - 10 = 70 px leaves a 5 px margin above and below the code when it is drawn
		// at y = 5.
		BufferedImage codeimg = createQRCode(data, height - 10);
		BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics2D g = (Graphics2D) combined.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);

		g.drawImage(codeimg, 5, 5, null);

		g.setColor(Color.BLACK);
		Stroke stroke = new BasicStroke(3);
		g.setStroke(stroke);
		g.drawRect(0, 0, width, height);

		g.dispose();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(combined, "png", bos);
		bos.close();

		return bos.toByteArray();
	}

	public byte[] createCheckboxTagImage(String data) throws WriterException, IOException {
		int width = 80;
		int height = 80;
		// On the 80x80 canvas the 70 px code sits centred, with a 5 px margin on every side.
		BufferedImage codeimg = createQRCode(data, height - 10);
		BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics2D g = (Graphics2D) combined.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);

		g.drawImage(codeimg, 5, 5, null);

		g.setColor(Color.BLACK);
		Stroke stroke = new BasicStroke(3);
		g.setStroke(stroke);
		g.drawRect(0, 0, width, height);

		g.dispose();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(combined, "png", bos);
		bos.close();

		return bos.toByteArray();
	}

	/**
	 * The value sz is the requested width and height in pixels. ZXing includes a quiet zone in
	 * this size and can return a larger matrix when the data needs more modules than sz allows.
	 * Level H lets about 30 percent of a damaged code be recovered.
	 */
	public BufferedImage createQRCode(String data, int sz) throws UnsupportedEncodingException, WriterException {
		Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

		BitMatrix matrix = new MultiFormatWriter().encode(new String(data.getBytes("UTF-8"), "UTF-8"), BarcodeFormat.QR_CODE, sz, sz, hintMap);

		// modules in an almost-white color on a white background
		MatrixToImageConfig cfg = new MatrixToImageConfig(0xfffeffff, 0xffffffff);

		return MatrixToImageWriter.toBufferedImage(matrix, cfg);
	}

	// default error handling
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
		// Going through the getter means a service set by setBaseservice is the one that handles
		// the error.
		getBaseservice().handleExceptions(request, response, exp);
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice() {
		return baseservice;
	}

}
