/*
 * Loads watermark images from a web URL, the classpath, a file path or a Base64 string, and
 * decodes each with ImageIO. Each method is a Spring cacheable bean method, so a repeated call
 * with the same source string can return the stored image without reading it again.
 */
package de.is2.sign.engine.watermark;

import com.lowagie.text.BadElementException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class WatermarkImageCache {

    @Cacheable("watermarkimagesurl")
    public BufferedImage getImageFromURL(String url) throws BadElementException, MalformedURLException, IOException {
        // ImageIO.read returns null when no installed reader recognises the data, so callers must
        // check the result.
        return ImageIO.read(new URL(url));
    }

    @Cacheable("watermarkimagescp")
    public BufferedImage getImageFromClassPath(String source) throws IOException {
        return ImageIO.read(new ClassPathResource(source).getInputStream());
    }

    @Cacheable("watermarkimagescp")
    public BufferedImage getImageFromFilePath(String source) throws IOException {
        return ImageIO.read(new FileInputStream(new File(source)));
    }

    @Cacheable("watermarkimagesb64")
    public BufferedImage getImageFromBase64(String source) throws IOException {
        // The string holds the encoded image bytes themselves, not a location.
        byte[] binary = Base64.decodeBase64(source);
        return ImageIO.read(new ByteArrayInputStream(binary));
    }
}
