/*
 * Renders a captured signature as an image for a PDF, either by decoding a base64 PNG bitmap or by
 * drawing the vector pen strokes scaled and centred into a bounding box. It then stamps the server
 * timestamp onto the image, using the configured format, time zone, font, colour and corner. The
 * AWT result can be wrapped as a lowagie Image, and getInstance turns any AWT image into an RGB
 * image with an 8-bit soft mask taken from its alpha channel. encodeToString and decodeToImage
 * convert between images and base64 PNG text.
 */
package de.is2.sign.engine.pdf2bmp;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;

import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.SignatureLine;
import de.is2.sign.service.Log;
import de.is2.sign.util.TimeUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class Signature2Image implements Serializable {

    private static final long serialVersionUID = 2566912548050252897L;

    /**
     * Multiplies the page-relative size in the aspect-based overload, so it sets the pixel
     * resolution of the rendered signature.
     */
    @Value("${gui.signature.qualityscale.double}")
    private double qualityScale;

    @Value("${pdf.signature.date.color}")
    private String fontColor;

    @Value("${pdf.signature.date.font}")
    private String font;

    @Value("${pdf.signature.date.fontSize}")
    private Integer fontSize;

    @Value("${pdf.signature.date.fontStyle}")
    private String fontStyle;

    /**
     * Expected as "vertical,horizontal", e.g. "top,left"; it is split on the comma in
     * writeTimestamp.
     */
    @Value("${pdf.signature.date.position}")
    private String position;

    @Value("${berater.timezone}")
    private String beraterTimezone;


    /**
     * @param pageaspect:  pagewidth/pageheight
     */
    public BufferedImage createSignatureImageAWT(SignatureData entry, double pageaspect, String dateFormat) {
        PagePosition pos = entry.getPosition();
        // Converts page-relative size to pixels, with height corrected by the page aspect; e.g.
        // W=0.2, H=0.1, qualityScale=1, pageaspect=0.5 gives w=200, h=200.
        double w = (pos.getW() * qualityScale * 1000);
        double h = (pos.getH() * qualityScale * 1.0 / pageaspect * 1000);
        return (createSignatureImageAWT(entry, w, h, dateFormat));
    }

    public BufferedImage createSignatureImageAWT(SignatureData entry, double boundingwidth, double boundingheight, String dateFormat) {
        // A non-empty bitmap takes precedence over vector lines, and then the bounding box is
        // ignored and the PNG keeps its own size.
        if ((null != entry.getSignatureBitmap()) && (entry.getSignatureBitmap().length() > 0)) {
            // image encoded
            String signBitmap = entry.getSignatureBitmap();
            if(signBitmap.startsWith("data:image/png;base64,")){
                signBitmap = signBitmap.substring("data:image/png;base64,".length());
            }
            // If decoding fails the image is null; writeTimestamp then catches the resulting
            // exception, logs it and returns null.
            return writeTimestamp(decodeToImage(signBitmap), entry.getServertimestamp(), dateFormat);
        } else {
            // vector lines
            double width = 0;
            double height = 0;
            // Starts at MAX_VALUE so the first endpoint sets the minimum; each endpoint is padded
            // by 1.5 so the pen cap is not clipped.
            double w0 = Double.MAX_VALUE, h0 = Double.MAX_VALUE;
            Iterator<SignatureLine> signit = entry.getLines().iterator();
            while (signit.hasNext()) {
                SignatureLine elem = signit.next();
                width = Math.max(width, elem.getLx() + 1.5);
                width = Math.max(width, elem.getMx() + 1.5);
                height = Math.max(height, elem.getLy() + 1.5);
                height = Math.max(height, elem.getMy() + 1.5);
                w0 = Math.min(w0, elem.getLx() - 1.5);
                w0 = Math.min(w0, elem.getMx() - 1.5);
                h0 = Math.min(h0, elem.getLy() - 1.5);
                h0 = Math.min(h0, elem.getMy() - 1.5);
            }
            // Turns the maxima into extents; e.g. x values from 10 to 50 give w0=8.5 and
            // width=51.5-8.5=43.
            width -= w0;
            height -= h0;
            // A zero bounding size means the native stroke size, which makes that axis scale 1.
            if (boundingwidth == 0) boundingwidth = width;
            if (boundingheight == 0) boundingheight = height;
            // Uniform scale keeps the aspect ratio, and the offsets centre the drawing; e.g. a
            // 200x100 box with a 43x20 extent gives scale=min(4.65,5)=4.65, ofsx=0,
            // ofsy=(100-93)/2=3.5.
            double scale = Math.min(boundingwidth / width, boundingheight / height);
            // Pen width stays 3 pixels whatever the scale.
            double pensize = 3;
            double ofsx = (boundingwidth - width * scale) / 2;
            double ofsy = (boundingheight - height * scale) / 2;

            // Sizes are truncated to int; ARGB keeps the background transparent.
            BufferedImage bi = new BufferedImage((int) (boundingwidth), (int) (boundingheight), (BufferedImage.TYPE_INT_ARGB));
            Graphics2D g2d = bi.createGraphics();
            g2d.setBackground(new Color(0, 0, 0, 0));
            // Clears to fully transparent, because clearRect fills with the background colour set
            // just above.
            g2d.clearRect(0, 0, bi.getWidth(), bi.getHeight());
            g2d.setColor(new Color(1, 1, 1, 255));

            BasicStroke bs = new BasicStroke((float) (pensize), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            g2d.setStroke(bs);

            signit = entry.getLines().iterator();
            while (signit.hasNext()) {
                SignatureLine elem = signit.next();
                // Maps each endpoint by shifting it by the padded minimum, scaling, then adding
                // the centring offset.
                g2d.drawLine((int) ((elem.getLx() - w0) * scale + ofsx), (int) ((elem.getLy() - h0) * scale + ofsy), (int) ((elem.getMx() - w0) * scale + ofsx), (int) ((elem.getMy() - h0) * scale + ofsy));
            }
            g2d.dispose();
            bi.flush();
            return (writeTimestamp(bi, entry.getServertimestamp(), dateFormat));
        }
    }

    public Image createSignatureImageLOWAGIE(SignatureData entry, double boundingwidth, double boundingheight, boolean isPdfA1, String dateFormat) throws BadElementException, IOException {
        // For PDF/A-1 white is given to the lowagie conversion as the colour for transparent
        // pixels; null keeps the transparency.
        return (Image.getInstance(createSignatureImageAWT(entry, boundingwidth, boundingheight, dateFormat), isPdfA1 ? Color.WHITE : null));
    }

    public static Image getInstance(java.awt.Image image, Color color, boolean forceBW) throws BadElementException, IOException {
        if (image instanceof BufferedImage) {
            BufferedImage bi = (BufferedImage) image;
            // A 1-bit binary image is always converted as black and white.
            if ((bi.getType() == BufferedImage.TYPE_BYTE_BINARY) && (bi.getColorModel().getPixelSize() == 1)) {
                forceBW = true;
            }
        }
        // forceRGB=true makes the grabber deliver default-model ARGB ints, which the cast on the
        // pixel array below relies on.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            Log.jlog.error(e);
            // Restores the interrupt flag before turning the wait into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("java.awt.Image Interrupted waiting for pixels!");
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            throw new IOException("java.awt.Image fetch aborted or errored");
        }
        int w = pg.getWidth();
        int h = pg.getHeight();
        int[] pixels = (int[]) pg.getPixels();
        // With black and white or a replacement colour, the lowagie conversion is used instead of
        // the manual split below.
        if (forceBW || (color != null)) {

            return (Image.getInstance(image, color, forceBW));
        }
        byte[] pixelsByte = new byte[w * h * 3];
        byte[] smask = null;
        int index = 0;
        int size = h * w;
        int transparency[] = null;
        int transparentPixel = 0;
        smask = new byte[w * h];

        boolean shades = true;

            // Splits each ARGB int into a mask byte and three colour bytes; e.g. 0x80FF0000 gives
            // mask 0x80 and RGB FF,00,00.
            for (int j = 0; j < size; j++) {
                smask[j] = (byte) (pixels[j] >> 24 & 0xff);
                pixelsByte[index++] = (byte) (pixels[j] >> 16 & 0xff);
                pixelsByte[index++] = (byte) (pixels[j] >> 8 & 0xff);
                pixelsByte[index++] = (byte) (pixels[j] & 0xff);
            }
        // Passing null for transparency means no colour-key transparency; alpha comes only from
        // the soft mask.
        Image img = Image.getInstance(w, h, 3, 8, pixelsByte, transparency);
        Image sm = Image.getInstance(w, h, 1, 8, smask);
        try {
            // The grey image must be made a mask before setImageMask accepts it; the checked
            // DocumentException is rethrown unchecked.
            sm.makeMask();
            img.setImageMask(sm);
        } catch (DocumentException de) {
            Log.jlog.error(de);
            throw new ExceptionConverter(de);
        }
        return img;

    }

    /**
     * Strips the data URI prefix itself, so callers may pass either form.
     */
    public BufferedImage decodeToImage(String imageString) {
        if(imageString.startsWith("data:image/png;base64,")){
            imageString = imageString.substring("data:image/png;base64,".length());
        }

        BufferedImage image = null;
        byte[] imageByte;
        try {
            imageByte = javax.xml.bind.DatatypeConverter.parseBase64Binary(imageString);
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            // ImageIO.read returns null when no reader recognises the bytes; any exception is
            // logged and also yields null.
            image = ImageIO.read(bis);
            bis.close();
        } catch (Exception e) {
            Log.jlog.error(e);
        }
        return image;
    }

    public Image decodeToImageLOWAGIE(String imageString, boolean isPdfA1) throws BadElementException, IOException {
        return Signature2Image.getInstance(decodeToImage(imageString), isPdfA1 ? Color.WHITE : null, false);
    }

    /**
     * Writes PNG and returns plain base64 without a data URI prefix, or null if writing fails.
     */
    public String encodeToString(BufferedImage image) {
        String imageString = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            ImageIO.write(image, "png", bos);
            byte[] imageBytes = bos.toByteArray();
            imageString = javax.xml.bind.DatatypeConverter.printBase64Binary(imageBytes);
            bos.close();
        } catch (IOException e) {
            Log.jlog.error(e);
        }
        return imageString;
    }

    /**
     * Draws onto the given image in place and returns the same object; a null timestamp leaves it
     * unchanged.
     */
    public BufferedImage writeTimestamp(BufferedImage image, String timestamp, String dateFormat) {
        if (timestamp != null) {
            try {
                Date date = TimeUtil.parseUTCTimeStamp(timestamp);
                dateFormat = dateFormat != null ? dateFormat : "dd.MM.yyyy - HH:mm:ss";
                DateFormat formatter = new SimpleDateFormat(dateFormat);
                // TimeZone.getTimeZone falls back to GMT for an unknown zone ID.
                formatter.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
                String fTimestamp = formatter.format(date);
                Graphics2D g2d = image.createGraphics();
                g2d.drawImage(image, 0, 0, null);
                g2d.setPaint(Color.decode(fontColor));

                // Font.decode takes "name-size", e.g. "Arial-12"; a style value not listed keeps
                // the decoded style.
                Font f = Font.decode(font + "-" + fontSize.intValue());
                if (fontStyle.equalsIgnoreCase("bold")) f = f.deriveFont(Font.BOLD);
                else if (fontStyle.equalsIgnoreCase("italic")) f = f.deriveFont(Font.ITALIC);
                else if (fontStyle.equalsIgnoreCase("plain") || fontStyle.equalsIgnoreCase("")) f = f.deriveFont(Font.PLAIN);
                g2d.setFont(f);
                FontMetrics fm = g2d.getFontMetrics();
                int x = 0;
                int y = 0;

                String[] xypos = position.split(",");
                // Anything other than "top" means bottom; e.g. image height 100 and font height 15
                // give baseline y=80.
                if (xypos[0].equalsIgnoreCase("top")) y = fm.getHeight();
                else y = image.getHeight() - fm.getHeight() - 5;

                // Anything other than "left" means right-aligned with a 5-pixel margin. A position
                // without a comma throws here, and the catch logs it and returns the image without
                // a stamp.
                if (xypos[1].equalsIgnoreCase("left")) x = 5;
                else x = image.getWidth() - fm.stringWidth(fTimestamp) - 5;

                g2d.drawString(fTimestamp, x, y);
                g2d.dispose();
            } catch (Exception e) {
                Log.jlog.error("cannot embeded timestamp into signatureimage", e);
            }

        }
        return image;
    }

}
