/*
 * Turns a configured header image into what a mail template can use: the default header path, an
 * unchanged http link, or a base64 PNG data URI. provide chooses the source (the textHeader
 * argument first, then mail.header.image) and hands anything it cannot pass through to
 * createCustomizedHeader. That method buffers the resource, detects its media type with Tika, and
 * either rasterizes an SVG or reads a raster image. It then scales the image to the 800x150
 * header, or, if the filename contains "logo", shrinks it into a logo box and draws it onto a
 * customizable background. calculateLogoSize returns its result through the logoWidth and
 * logoHeight fields, so callers must read them right after calling it.
 * testCustomizedHeaderCreation repeats the loading steps for mail.header.image only, turning
 * failures into IllegalArgumentExceptions with user-facing messages.
 */
package de.is2.sign.mail;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MailHeaderImageProvider implements PropertyReloadingWatcher {
  /**
   * Returned unchanged as the fallback, and compared by string equality so that a request for it
   * skips any image processing.
   */
  public static final String DEFAULT_HEADER_PATH =
      "template/email/publicresources/header.png";

  /**
   * Background canvas that logo images are drawn onto; it is drawn at 0,0 onto an 800x150 ARGB
   * image.
   */
  public static final String CUSTOMIZABLE_HEADER_PATH =
      "classpath:template/email/publicresources/header_customizable.png";

  private static final int HEADER_WIDTH = 800;
  private static final int HEADER_HEIGHT = 150;

  /**
   * Output of calculateLogoSize, read by the caller directly after that call; the prototype scope
   * gives each requesting bean its own copy of this state.
   */
  private int logoWidth;
  private int logoHeight;

  private ApplicationContext applicationContext;

  @Value("${mail.header.image}")
  private String headerImagePath;

  /**
   * When false, http(s) sources are returned as links instead of being turned into data URIs.
   */
  @Value("${mail.header.embed}")
  private boolean isEmbedImage;

  private final Map<RenderingHints.Key, Object> renderingHints = new HashMap<>();

  /**
   * The same quality hints are applied when rendering SVGs and when scaling raster images.
   */
  public MailHeaderImageProvider() {
    renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    renderingHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

  }

  @Autowired
  public void setApplicationContext(final ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  /**
   * Ermittelt das Header-Bild aus textHeader oder, falls dieser leer ist, aus mail.header.image
   * und loggt eventuelle Fehler. <br>
   * Nicht eingebettete http(s)-Links werden unverändert zurückgegeben. <br>
   * Fehlt eine Angabe oder tritt ein Fehler auf, wird auf das default header image zurückgefallen.
   * 
   * @return Pfad bzw. Link, oder data:image/png;base64 basierend Daten
   */
  public String provide(final String textHeader) {

    // A non-blank textHeader always takes precedence over mail.header.image.
    if (StringUtils.isNotBlank(textHeader)) {
      if (textHeader.equals(DEFAULT_HEADER_PATH)) {
        return DEFAULT_HEADER_PATH;
      }
      if (!isEmbedImage && (textHeader.startsWith("http") || textHeader.startsWith("https"))) {
        return textHeader;
      }
      try {
        return createCustomizedHeader(textHeader);
      } catch (IOException | SVGException e) {
        Log.jlog.error(e);
        return DEFAULT_HEADER_PATH;
      }
    } else if (StringUtils.isBlank(headerImagePath) || headerImagePath.equals(DEFAULT_HEADER_PATH)) {
      return DEFAULT_HEADER_PATH;
    } else {
      if (!isEmbedImage && (headerImagePath.startsWith("http") || headerImagePath.startsWith("https"))) {
        return headerImagePath;
      }
      try {
        return createCustomizedHeader(headerImagePath);
      } catch (IOException | SVGException e) {
        Log.jlog.error(e);
        return DEFAULT_HEADER_PATH;
      }
    }


  }

  /**
   * Every successful call returns a PNG data URI; failure to decode the image throws an
   * IOException, which provide turns into the default path.
   */
  private String createCustomizedHeader(String headerPath) throws IOException, SVGException {


    BufferedImage headerImage;

    // Check wether the path is a classpath or File resource
    if (headerPath.startsWith("/") || headerPath.substring(1).startsWith(":/")
        || headerPath.substring(1).startsWith(":\\")) {
      headerPath = "file:" + headerPath;
    }

    // Retrieve header image resource
    Resource headerImageResource = applicationContext.getResource(headerPath);
    URI headerFileURI = headerImageResource.getURI();

    String headerFilename = FilenameUtils.getName(headerFileURI.toString());

    InputStream headerStream;
    // Both inputs are copied into byte arrays so the underlying resource streams are closed here,
    // and later steps read from memory.
    try (InputStream rawHeaderStream = headerImageResource.getInputStream()) {
      headerStream = new ByteArrayInputStream(IOUtils.toByteArray(rawHeaderStream));
    }

    InputStream customizableInStream;
    try (InputStream rawCustomizableStream = applicationContext.getResource(CUSTOMIZABLE_HEADER_PATH).getInputStream()) {
      customizableInStream = new ByteArrayInputStream(IOUtils.toByteArray(rawCustomizableStream));
    }
    ByteArrayOutputStream customizedHeaderFile = new ByteArrayOutputStream();

    // Check media type of header image
    MediaType type = detectMediaType(headerStream, headerFilename);

    boolean isSvg = "svg+xml".equals(type.getSubtype());

    if (isSvg) {
      headerImage = convertSvgToPng(headerStream, headerFilename, headerFileURI);
    } else if (headerPath.startsWith("http") || headerPath.startsWith("https")) {
      URL imageUrl = new URL(headerPath);
      try (InputStream in = imageUrl.openStream()) {
        headerImage = ImageIO.read(in);
      }
    } else {
      headerImage = ImageIO.read(headerStream);
    }

    if (headerImage == null) {
      throw new IOException("Das Header-Bild konnte nicht gelesen werden: " + headerPath);
    }

    // Logo mode: a logo drawn from x=85 and centred vertically, e.g. logoHeight 60 gives
    // (150-60)/2 = 45.
    if (headerFilename.contains("logo")) {
      int logoOffsetX = 85;

      // SVG logos were already rendered at logo size in convertSvgToPng, so only raster logos are
      // scaled here.
      if (!isSvg) {
        calculateLogoSize(headerImage.getWidth(), headerImage.getHeight());
        headerImage = getScaledInstance(headerImage, logoWidth, logoHeight);
      }

      int logoOffsetY = (HEADER_HEIGHT - logoHeight) / 2;

      // Use customizable header image
      // to draw over and put into stream which will contain the new header image
      BufferedImage customizableHeaderImg = ImageIO.read(customizableInStream);
      BufferedImage customizedHeaderImg =
          new BufferedImage(HEADER_WIDTH, HEADER_HEIGHT, BufferedImage.TYPE_INT_ARGB);
      Graphics graphics = customizedHeaderImg.getGraphics();

      graphics.drawImage(customizableHeaderImg, 0, 0, null);
      graphics.drawImage(headerImage, logoOffsetX, logoOffsetY, null);

      ImageIO.write(customizedHeaderImg, "PNG", customizedHeaderFile);
    } else {
      // Non-logo raster images are stretched to exactly 800x150 without keeping their aspect
      // ratio.
      if (!isSvg) {
        headerImage = getScaledInstance(headerImage, HEADER_WIDTH, HEADER_HEIGHT);
      }
      ImageIO.write(headerImage, "PNG", customizedHeaderFile);

    }

    byte[] imageBytes = customizedHeaderFile.toByteArray();

    return "data:image/png;base64," + DatatypeConverter.printBase64Binary(imageBytes);
  }

  /**
   * Returns quietly for a blank mail.header.image and otherwise throws when the configured image
   * cannot be resolved, typed or decoded; it produces no image.
   */
  public void testCustomizedHeaderCreation() throws Exception {

    BufferedImage headerImage;

    if (headerImagePath.trim().isEmpty()) {
      return;
    }

    // Check wether the path is a classpath or File resource
    String headerPath = headerImagePath;
    if (headerPath.startsWith("/") || headerPath.substring(1).startsWith(":/")
        || headerPath.substring(1).startsWith(":\\")) {
      headerPath = "file:" + headerPath;
    }

    // Retrieve header image resource
    Resource headerImageResource = applicationContext.getResource(headerPath);
    URI headerFileURI = headerImageResource.getURI();

    String headerFilename = FilenameUtils.getName(headerFileURI.toString());

    InputStream headerStream;
    try (InputStream rawHeaderStream = headerImageResource.getInputStream()) {
      headerStream = new ByteArrayInputStream(IOUtils.toByteArray(rawHeaderStream));
    } catch (UnknownHostException e) {
      throw new UnknownHostException("Der Link in mail.header.image konnte nicht validiert werden, eventuell wird der Email Header nicht richtig angezeigt!");
    }
    InputStream customizableInStream;
    try (InputStream rawCustomizableStream = applicationContext.getResource(CUSTOMIZABLE_HEADER_PATH).getInputStream()) {
      customizableInStream = new ByteArrayInputStream(IOUtils.toByteArray(rawCustomizableStream));
    }
    ByteArrayOutputStream customizedHeaderFile = new ByteArrayOutputStream();

    // Check media type of header image
    MediaType type = detectMediaType(headerStream, headerFilename);

    String actualType = type.getSubtype();
    // Only SVG, PNG and JPEG subtypes pass; an HTML page gets its own message because a link to a
    // web page rather than the image file is detected as html.
    if (!"svg+xml".equals(actualType) && !"png".equals(actualType) && !"jpeg".equals(actualType)) {
      if("html".equals(actualType)) {
        throw new IllegalArgumentException("mail.header.image darf keine HTML Seite referenzieren sondern nur den direkten Link zur Bild Datei!");
      }
      throw new IllegalArgumentException("mail.header.image muss eine SVG,PNG oder JPEG Datei referenzieren!");
    }

    try {
      if ("svg+xml".equals(actualType)) {
        headerImage = convertSvgToPng(headerStream, headerFilename, headerFileURI);
      } else if (headerPath.startsWith("http") || headerPath.startsWith("https")) {
        URL imageUrl = new URL(headerPath);
        try (InputStream in = imageUrl.openStream()) {
          headerImage = ImageIO.read(in);
        }
      } else {
        headerImage = ImageIO.read(headerStream);
      }

      // A null from ImageIO, meaning no reader decoded the data, is forced into the catch block so
      // it is reported like any other read failure.
      if (headerImage==null) {
        throw new Exception();
      }

    } catch (Exception e) {
      Log.jlog.debug("Fehler beim Erstellen des Header",e);
      throw new IllegalArgumentException("Der Link in mail.header.image konnte nicht richtig ausgelesen werden!");
    }

  }

  /**
   * Tika combines byte sniffing with the filename hint in the metadata; the returned subtype, e.g.
   * "svg+xml", "png" or "jpeg", drives the branches in both callers.
   */
  private MediaType detectMediaType(InputStream image, String filename) throws IOException {
    TikaConfig config = TikaConfig.getDefaultConfig();
    Detector detector = config.getDetector();

    TikaInputStream stream = TikaInputStream.get(image);

    Metadata metadata = new Metadata();
    metadata.add(Metadata.RESOURCE_NAME_KEY, filename);

    return detector.detect(stream, metadata);

  }

  /**
   * Rasterizes an SVG at either the full 800x150 header size or, for logo filenames, the size from
   * calculateLogoSize.
   */
  private BufferedImage convertSvgToPng(InputStream svgIn, String fileName, URI imagePath)
      throws IOException, SVGException {

    int imageWidth = 0;
    int imageHeight = 0;

    // Get a SVGUniverse object, it manages SVGDocuments in memory
    SVGUniverse svgUniverse = new SVGUniverse();
    // Get an SVG Diagram by loading it
    svgUniverse.loadSVG(svgIn, fileName);
    SVGDiagram svgDiagram = svgUniverse.getDiagram(imagePath);

    // A name containing "header", or one without "logo", is rendered at full header size; only
    // logo names without "header" reach the logo branch.
    if (fileName.contains("header") || !fileName.contains("logo")) {
      imageWidth = HEADER_WIDTH;
      imageHeight = HEADER_HEIGHT;
    } else if (fileName.contains("logo")) {
      calculateLogoSize((int) svgDiagram.getWidth(), (int) svgDiagram.getHeight());
      imageWidth = logoWidth;
      imageHeight = logoHeight;
    }

    BufferedImage pngImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D pngG2D = pngImage.createGraphics();

    pngG2D.setRenderingHints(renderingHints);

    AffineTransform at = new AffineTransform();
    // Scales diagram units to the target pixels in floating point, e.g. a 400-wide diagram into
    // 800 pixels gives factor 2.0.
    at.setToScale(imageWidth / svgDiagram.getWidth(), imageHeight / svgDiagram.getHeight());
    pngG2D.transform(at);

    svgDiagram.render(pngG2D);
    pngG2D.dispose();

    return pngImage;
  }

  /**
   * Fits the logo in 120x100 keeping the aspect ratio with integer division, stepping the width
   * budget down by one until the height fits. Example: 400x200 gives height 200*120/400 = 60 and
   * width 120; 100x200 starts at height 240, stops at budget 50 (height 100), width 100*100/200 =
   * 50. A zero width or height throws ArithmeticException.
   */
  private void calculateLogoSize(int oldWidth, int oldHeight) {
    int maxWidth = 120;
    int maxHeight = 100;
    logoHeight = oldHeight * maxWidth / oldWidth;
    int count = 1;
    while (logoHeight > maxHeight) {
      logoHeight = oldHeight * (maxWidth - count) / oldWidth;
      count++;
    }
    logoWidth = oldWidth * logoHeight / oldHeight;
  }

  /**
   * AWT smooth scaling returns a plain Image, so it is drawn into an ARGB BufferedImage that
   * ImageIO can write as PNG.
   */
  private BufferedImage getScaledInstance(final BufferedImage img, final int width, final int height) {
    final Image scaledImage = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);

    final BufferedImage bScaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    final Graphics2D g2D = bScaledImage.createGraphics();

    g2D.setRenderingHints(renderingHints);

    g2D.drawImage(scaledImage, 0, 0, width, height, null);
    g2D.dispose();

    return bScaledImage;

  }

  /**
   * Does nothing on property reload, so the values injected into headerImagePath and isEmbedImage
   * stay as they were when the bean was created.
   */
  @Override
  public void propertiesRealoded() {


  }


}
