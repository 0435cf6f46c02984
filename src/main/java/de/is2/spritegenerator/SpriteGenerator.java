/*
 * Builds one CSS stylesheet from the image files under /css/sprites and rebuilds it whenever that
 * directory changes. At bean start, init generates the CSS once and then runs a properties watcher
 * on a single daemon thread, which calls onResourceChanged to regenerate. Each run reads the raw
 * bytes of readable PNG, JPEG and GIF files and passes each through SpriteProcessor before
 * decoding it. It emits one CSS rule per image, inlining small non-JPEG images as base64 data
 * URIs. The finished rules are sorted and stored as bytes. spritesCSS and imageResources are
 * replaced on each run and exposed through getters.
 */
package de.is2.spritegenerator;

import de.is2.properties.internal.PropertiesWatcher;
import de.is2.properties.internal.PropertiesWatcherFactory;
import de.is2.sign.service.Log;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class SpriteGenerator implements PropertiesWatcher.EventPublisher {

  /**
   * Size limit in bytes for inlining an image; a negative value acts as 0 at the inlining check.
   */
  @Value("${rendering.sprite.size.admissioncondition}")
  private int spriteAdmissionCondition;

  /**
   * Null until the first generation; assigned only after a run completes, so a failed regeneration
   * keeps the previous CSS.
   */
  private byte[] spritesCSS;

  /**
   * Keyed by file name and replaced by a new map on each run, so a map a caller fetched earlier
   * keeps its old content.
   */
  private Map<String, byte[]> imageResources = new HashMap<String, byte[]>();

  @Autowired
  private ApplicationContext context;

  @Autowired
  private SpriteProcessor processor;

  @Autowired
  private PropertiesWatcherFactory propertiesWatcherFactory;
  private ExecutorService service;
  private PropertiesWatcher watcher;

  /**
   * A failed first generation becomes a RuntimeException so bean creation fails; watching starts
   * only after a successful first generation.
   */
  @PostConstruct
  public void init() {
    try {
      generateSpritesData();
    } catch (IOException oEx) {
      Log.jlog.error(oEx);
      throw new RuntimeException(oEx);
    }
    startWatching();
  }

  public void startWatching() {
    try {
      // Any error here, including a null watcher turned into an IOException, is only logged, so
      // the application runs without live regeneration.
      watcher = propertiesWatcherFactory.create(context.getResources("/css/sprites"), this);
      if (watcher == null) {
        throw new IOException("Watcher for /css/sprites cannot be created.");
      } else {
        // The executor is reused if startWatching runs again; its daemon thread does not keep the
        // JVM alive.
        if (service == null) {
          service = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder().daemon(true).namingPattern("spritegen-%d").build());
        }
        service.execute(watcher);
      }
    } catch (Exception e) {
      Log.jlog.error("Unable to start properties file watcher", e);
    }
  }

  @PreDestroy
  public void destroy() {
    if (watcher != null) {
      watcher.stop();
    }
    if (service == null) {
      return;
    }
    // shutdownNow interrupts the watcher thread; after waiting up to 10 seconds, an interrupt is
    // logged and the thread's interrupt flag is restored.
    service.shutdownNow();
    try {
      service.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Log.jlog.error("Unable to stop properties file watcher", e);
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void onResourceChanged(Resource resource) {
    Log.jlog.info("Spritegenerator: Dateisystem Änderung erkannt. Sprites werden neu erzeugt.");
    try {
      generateSpritesData();
    } catch (IOException e) {
      Log.jlog.error("Error generating sprites.", e);
    }
  }

  public void generateSpritesData() throws IOException {
    ArrayList<String> css = new ArrayList<String>();
    imageResources = loadAllImages();
    Map<String, BufferedImage> allImages = loadImages(imageResources);
    Log.jlog.debug("Spritegenerator: Verarbeite " + allImages.size() + " Images.");
    HashMap<String, Rectangle> sizecheckmap = new HashMap<String, Rectangle>();
    for (Map.Entry<String, BufferedImage> elem : allImages.entrySet()) {
      // The file filter guarantees an extension, so lastIndexOf finds a dot, e.g. "btn_hover.png"
      // gives "btn_hover".
      String spritename = elem.getKey().substring(0, elem.getKey().lastIndexOf("."));
      String cssspritename = parseSpriteName(spritename);
      String checkname = parseCheckName(spritename);
      // Stripping state suffixes gives btn.png and btn_hover.png the same key "btn", so their
      // sizes get compared.
      checksize(sizecheckmap, elem.getKey(), checkname, elem.getValue());
      String cssline = ".#name#{background:url(#data#)#directive#;#h##w#}";

      // Repeating or scaling images get no width or height; "bar_repeat-x" yields the directive
      // "repeat-x", while "bar_scale" yields "no-repeat".
      if (isRepeatingOrScaling(elem.getKey())) {
        int posrep = spritename.indexOf("_repeat");
        String cssdir = posrep >= 0 ? spritename.substring(posrep + 1, spritename.length()) : "no-repeat";
        // Here a hover selector also covers focus, e.g. "btn:hover" becomes "btn:hover,
        // .btn:focus, .btn.hover".
        cssline = cssline.replaceAll("#directive#", cssdir).replaceAll("#name#", cssspritename.replaceAll("(.*):hover", "$1:hover, .$1:focus, .$1.hover")
            .replaceAll("(.*):active", "$1:active, .$1.active").replaceAll("(.*):aktiv", "$1.active")).replaceAll("#w#", "").replaceAll("#h#", "");
      } else {
        // Fixed-size images take their size from the decoded image, e.g. 16x24 gives "height:
        // 24px;width: 16px;".
        cssline = cssline.replaceAll("#directive#", "no-repeat")
            .replaceAll(
                "#name#",
                cssspritename.replaceAll("(.*):hover", "$1:hover, .$1.hover").replaceAll("(.*):active", "$1:active, .$1.active")
                    .replaceAll("(.*):aktiv", "$1.active")).replaceAll("#w#", "width: " + String.valueOf(elem.getValue().getWidth()) + "px;")
            .replaceAll("#h#", "height: " + String.valueOf(elem.getValue().getHeight()) + "px;");
      }
      String data = "";
      byte[] resource = imageResources.get(elem.getKey());
      String ext = elem.getKey().substring(elem.getKey().lastIndexOf(".") + 1).toLowerCase();
      // Falls die Grösse des Images die Grösse der
      // Admissioncondition nicht überschreitet und das Image kein JPEG ist..
      if (resource.length <= NumberUtils.max(new int[] { spriteAdmissionCondition, 0 }) && (!ext.equals("jpg") && !ext.equals("jpeg"))) {
        // The MIME subtype keeps the extension's original case.
        data = "data:image/" + elem.getKey().substring(elem.getKey().lastIndexOf(".") + 1) + ";base64," + toBase64(resource);
      } else {
        // Sonst wird das Image über seinen Dateinamen eingebunden.
        data = elem.getKey();
      }
      cssline = cssline.replaceAll("#data#", data);
      css.add(cssline);
    }
    spritesCSS = writeCSS(css);
    Log.jlog.debug("Spritegenerator:  css is " + spritesCSS.length / 1024 + "kB.");
  }

  private String toBase64(byte[] resource) {
    return DatatypeConverter.printBase64Binary(resource);
  }

  private byte[] writeCSS(ArrayList<String> css) throws IOException {
    // Replacing the first ":hover" with ":1" and ":active" with ":2" sorts ".btn:hover…" before
    // ".btn:active…", and both before ".btn{", since ':' orders below '{'.
    Collections.sort(css, new Comparator<String>() {

       @Override
      public int compare(String o1, String o2) {
        o1 = o1.replaceFirst(":hover", ":1");
        o1 = o1.replaceFirst(":active", ":2");
        o2 = o2.replaceFirst(":hover", ":1");
        o2 = o2.replaceFirst(":active", ":2");
        return o1.compareTo(o2);
      }
    });
    StringBuffer csstxt = new StringBuffer();
    for (String csscur : css) {
      csstxt.append(csscur);
    }
    ByteArrayOutputStream cssbos = new ByteArrayOutputStream();
    // PrintWriter encodes with the platform default charset.
    PrintWriter writer = new PrintWriter(cssbos);
    writer.print(csstxt);
    writer.close();
    cssbos.close();
    return cssbos.toByteArray();
  }

  /**
   * Longer suffixes are removed before their prefixes (_repeat-x before _repeat, _mouseover before
   * _mo) so no fragments remain; "_aktiv" stays part of the key.
   */
  private String parseCheckName(String spritename) {
    return spritename.replaceAll("(?i)_scale", "").replaceAll("(?i)_repeat-x", "").replaceAll("(?i)_repeat-y", "").replaceAll("(?i)_repeat", "")
        .replaceAll("(?i)_mouseover", "").replaceAll("(?i)_mo", "").replaceAll("(?i)_hover", "").replaceAll("(?i)_active", "");
    
  }

  /**
   * Case-insensitive, e.g. "Btn_MO_repeat-x" gives "btn:hover".
   */
  private String parseSpriteName(String spritename) {
    return spritename.replaceAll("(?i)_scale", "").replaceAll("(?i)_repeat-x", "").replaceAll("(?i)_repeat-y", "").replaceAll("(?i)_repeat", "")
        .replaceAll("(?i)_mouseover", ":hover").replaceAll("(?i)_mo", ":hover").replaceAll("(?i)_hover", ":hover").replaceAll("(?i)_active", ":active")
        .replaceAll("(?i)_aktiv", ":aktiv").toLowerCase();
  }

  private Map<String, byte[]> loadAllImages() throws IOException {
    HashMap<String, byte[]> map = new HashMap<String, byte[]>();
    List<Resource> allImages = null;
    try {
      // Copied into an ArrayList because CollectionUtils.filter removes elements, which the
      // fixed-size Arrays.asList list rejects; an unresolvable pattern yields an empty map and so
      // an empty stylesheet.
      allImages = new ArrayList<Resource>(Arrays.asList(context.getResources("/css/sprites/*")));
    } catch (IOException exp) {
      Log.jlog.warn("Sprites cannot be found. Skipping sprite-generation.");
      return map;
    }
    CollectionUtils.filter(allImages, new Predicate() { // Nur Bilder werden
          // behandelt
          @Override
          public boolean evaluate(Object object) {
            Resource res = ((Resource) object);
            String fname = res.getFilename().toLowerCase();
            return res.isReadable() && (fname.endsWith(".png") || fname.endsWith(".jpg") || fname.endsWith(".jpeg") || fname.endsWith(".gif"));
          }
        });
    for (Resource elem : allImages) {
      InputStream inputStream = null;
      try {
        inputStream = elem.getInputStream();
        map.put(elem.getFilename(), IOUtils.toByteArray(inputStream));
      } finally {
        if (inputStream != null) {
          inputStream.close();
        }
      }
    }
    return map;
  }

  /**
   * Undecodable data throws InternalError and a read failure throws IllegalArgumentException;
   * neither is an IOException, so both abort the whole run, past onResourceChanged's catch.
   */
  private Map<String, BufferedImage> loadImages(Map<String, byte[]> imageResources) throws InternalError {
    Map<String, BufferedImage> imgmap = new HashMap<String, BufferedImage>();
    for (Map.Entry<String, byte[]> elem : imageResources.entrySet()) {
      BufferedImage img = null;
      try {
        img = ImageIO.read(new ByteArrayInputStream(processor.modify(elem.getValue(), elem.getKey())));
        if (img != null) {
          imgmap.put(elem.getKey(), img);
        } else {
          throw new InternalError("Spritegenerator: Error reading file " + elem.getKey());
        }
      } catch (IOException e) {
        Log.jlog.error(e);
        throw new IllegalArgumentException("Spritegenerator: Error reading file", e);
      }
    }
    return imgmap;
  }

  /**
   * Each image is compared with the last one stored under the same key, and then replaces it, so a
   * mismatch only logs a warning.
   */
  private void checksize(HashMap<String, Rectangle> sizecheckmap, String filename, String checkname, BufferedImage img) {
    Rectangle checksize = sizecheckmap.get(checkname);
    if (checksize != null) {
      if (checksize.getWidth() != img.getWidth() || checksize.getHeight() != img.getHeight()) {
        Log.jlog.warn("Abweichung in Höhe/Breite bei " + filename + ". Die Größe der active/hover/mouseover Images ist nicht identisch.");
      }
    }
    sizecheckmap.put(checkname, new Rectangle(0, 0, img.getWidth(), img.getHeight()));
  }

  /**
   * Case-insensitive, unlike the indexOf("_repeat") lookup in generateSpritesData.
   */
  private boolean isRepeatingOrScaling(String filename) {
    String name = filename.toLowerCase();
    return name.contains("_repeat") || name.contains("_scale");
  }

  public int getSpriteAdmissionCondition() {
    return spriteAdmissionCondition;
  }

  public byte[] getSpritesCSS() {
    return spritesCSS;
  }

  public Map<String, byte[]> getImageResources() {
    return imageResources;
  }
}
