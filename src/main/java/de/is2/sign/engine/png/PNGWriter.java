package de.is2.sign.engine.png;

import ar.com.hjg.pngj.FilterType;
import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.PngjException;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PNGWriter {
    @Value("${pdfbitmap.format}")
    private String format;
    @Value("${pdfbitmap.thumbformat}")
    private String thumbformat;
    @Value("${pdfbitmap.colorfullnessValue}")
    private Double colorfullnessValue;
    /**
     * Main method to write a PNG to an outputbuffer. It will decide according to the page colorfullness which
     * png format and color model (gray or rgb) has to be used for an optimal space/quality ratio.
     *
     * @param bi     - the image to write to the OutputStream
     * @param os     - the OutputStream for writing the image to
     * @param thumb  - a boolean value which indicates if the image to write is a thumbnail
     * @return the colorfullness-value calculated for the image
     */
    public float writePNG(BufferedImage bi, OutputStream os,
            boolean thumb) {

        // Thumbnails and full pages take separate configured formats; the colorfulness check below
        // can still override either one.
        String localformat = (thumb) ? thumbformat : format;
        // An image with zero rows or columns gives 0/0, which is NaN as a float. NaN is never
        // greater than the threshold, so the configured format is kept.
        float calculateColorfullness = calculateColorfullness(bi);

        // The comparison is strict, so an image exactly at the threshold keeps the configured
        // format.
        if (calculateColorfullness > colorfullnessValue) {
            localformat = "rgb24"; // this picture is colorful so we choose the best format
        }

        // Format names are matched without regard to case. A name that matches none of the
        // branches writes nothing to the stream, but the value is still returned.
        if (localformat.equalsIgnoreCase("gray8")) // write with 8 bit grayscale
            write8BitGrayPNG(bi, os);
        else if (localformat.equalsIgnoreCase("gray4"))
            write4BitGrayPNG(bi, os);

        else if (localformat.equalsIgnoreCase("gray2"))
            write2BitGrayPNG(bi, os);
        else if (localformat.equalsIgnoreCase("rgb8")) // write with RGB/8bit
            write8BitRGBPNG(bi, os);
        else if (localformat.equalsIgnoreCase("rgb24")) // write with RGB/24bit
            write24BitRGBPNG(bi, os);

        return calculateColorfullness;
    }

    /**
     * Returns the mean pairwise channel difference per pixel, scaled by 765 (3 × 255). Null
     * returns 0. The raster must be a single-bank DataBufferInt with a
     * SinglePixelPackedSampleModel, or the casts throw ClassCastException.
     */
    public float calculateColorfullness(BufferedImage bi) {
        if (bi == null) // no image here
            return 0;
        ImageInfo imi = new ImageInfo(bi.getWidth(), bi.getHeight(), 8, false, true, false);
        DataBufferInt db = (DataBufferInt) bi.getRaster().getDataBuffer();
        if (db.getNumBanks() != 1)
            throw new PngjException("This method expects one bank");
        SinglePixelPackedSampleModel samplemodel = (SinglePixelPackedSampleModel) bi
                .getSampleModel();
        int[] dbbuf = db.getData();

        long diff = 0;
        for (int row = 0; row < imi.rows; row++) {
            // Rows are located through the sample model offset rather than row × width, so rasters
            // with a scanline stride wider than the image are read correctly.
            int elem = samplemodel.getOffset(0, row);
            for (int i = 0; i < imi.cols; i++) {
                int val = dbbuf[elem + i];
                // The channels are kept as unsigned ints before subtraction, so each difference
                // is computed on values from 0 to 255.
                int r = (val & 0xFF);
                int g = ((val & 0xFF00) >> 8);
                int b = ((val & 0xFF0000) >> 16);

                int rg = Math.abs(r - g);
                int rb = Math.abs(r - b);
                int gb = Math.abs(g - b);

                diff += rg + rb + gb;

            }
        }
        // Worked example: a 2×2 image with diff = 1020 gives 1020 / 4 / 765 ≈ 0.333.
        float ret = (float) diff / (imi.rows * imi.cols) / 765;
        return ret;
    }

    /**
     * Converts the color-values to their grayscale according to the luminance-formula. Used for the 8-bit
     * gray png
     * 
     * @param r - red
     * @param b - blue
     * @param g - green
     * @return the gray value
     */
    public byte togray(byte r, byte b, byte g) {
        // The double result is truncated to an int and then to a byte, so light grays above 127
        // come out as negative bytes with the intended bit pattern. For example, 200 becomes -56,
        // which is 0xC8.
        return (byte) (r * 0.2126 + (g) * 0.7153 + (b) * 0.0722);
    }

    /**
     * Converts the color-values to their grayscale according to the luminance-formula. Used for the 8-bit
     * gray png
     * 
     * @param val - the packed RGB pixel
     * @return the gray value
     */
    public byte togray(int val) {
        // Unlike the byte overload, this one reads red from bits 16–23 and blue from bits 0–7,
        // matching the packed int layout that the writers use.
        int r = (val >> 16) & 0xff;
        int g = (val >> 8) & 0xff;
        int b = val & 0xff;
        return (byte) (r * 0.2126 + (g) * 0.7153 + (b) * 0.0722);
    }

    /**
     * Computes the luminance of a packed RGB pixel.
     * 
     * @param val - the packed RGB pixel
     * @return the luminance value
     */
    public byte todiff(int val) {
        int r = (val >> 16) & 0xff;
        int g = (val >> 8) & 0xff;
        int b = val & 0xff;
        return (byte) (r * 0.2126 + (g) * 0.7153 + (b) * 0.0722);
    }

    /**
     * Converts the color-values to one of four gray levels.
     * 
     * @param r - red
     * @param b - blue
     * @param g - green
     * @return the quantized gray value
     */
    public byte togray2Bit(byte r, byte b, byte g) {
        // The channels are masked to 0..255 before weighting, so the luminance stays unsigned. The
        // return values are four levels stored as bytes: 0, 64, -128 (0x80) and -1 (0xFF).
        short val = (short) ((r & 0xff) * 0.2126 + (g & 0xff) * 0.7153 + (b & 0xff) * 0.0722);
        if (val >= 255)
            return -1;
        if (val <= 0)
            return 0;
        if (val < 128)
            return 64;
        return -128;
    }

    /**
     * Writes the 8-bit grayscale PNG
     * 
     * @param bi
     * @param os
     */
    public void write8BitGrayPNG(BufferedImage bi, OutputStream os) {

        // These settings give an 8-bit, single-channel grayscale image with no alpha and no
        // palette.
        ImageInfo imi = new ImageInfo(bi.getWidth(), bi.getHeight(), 8, false, true, false);

        // open image for writing to a output stream
        final PngWriter pngw = new PngWriter(os, imi);
        // Filtering is turned off because each row writes its filter byte as 0 in raw[0]. Changing
        // the filter type here would disagree with that byte.
        pngw.setCompLevel(6);
        pngw.setFilterType(FilterType.FILTER_NONE);

        DataBufferInt db = (DataBufferInt) bi.getRaster().getDataBuffer();
        if (db.getNumBanks() != 1)
            throw new PngjException("This method expects one bank");
        SinglePixelPackedSampleModel samplemodel = (SinglePixelPackedSampleModel) bi
                .getSampleModel();
        final int[] dbbuf = db.getData();

        // go through the m rows:
        for (int row = 0; row < imi.rows; row++) {
            // The offset is taken once per row and captured as final, so the anonymous line can
            // read its own row of the shared pixel array.
            final int elem = samplemodel.getOffset(0, row);
            IImageLine line = new IImageLine() {

                @Override
                public void readFromPngRaw(byte[] raw, int len, int offset, int step) {
                    // only used for writing

                }

                @Override
                public void endReadFromPngRaw() {
                    // only used for writing

                }

                @Override
                public void writeToPngRaw(byte[] raw) {
                    int q;

                    // Pixel data begins at raw[1]; raw[0] is the PNG filter-type byte for the row.
                    raw[0] = (byte) 0; // first element should contain the filter (always 0)
                    for (int i = 0; i < imi.cols; i++) {
                        q = i + 1;
                        raw[q] = togray(dbbuf[elem + i]);
                    }

                }
            };

            pngw.writeRow(line, row);

        }

        pngw.end();
    }

    /**
     * Writes the 8-bit RGB PNG
     * 
     * @param bi
     * @param os
     */
    public void write8BitRGBPNG(BufferedImage bi, OutputStream os) {
        // Colors are counted by their packed ARGB value from getRGB, so two pixels that differ
        // only in alpha are counted as separate colors.
        Map<Integer, Integer> unsortedColorMap = new HashMap<Integer, Integer>();

        // collect all rgb values and count them
        for (int x = 0; x < bi.getWidth(); x++) {
            for (int y = 0; y < bi.getHeight(); y++) {
                int rgb = bi.getRGB(x, y);

                Integer count = unsortedColorMap.get(rgb);
                count = (count == null) ? 0 + 1 : count + 1;
                unsortedColorMap.put(rgb, count);
            }
        }

        // sort by count
        List<Map.Entry<Integer, Integer>> sortedColorList = new LinkedList<Map.Entry<Integer, Integer>>(
                unsortedColorMap.entrySet());
        // Sorts by descending count, so the most frequent colors get the lowest palette indices.
        // Ties keep no guaranteed order because the counts come from a HashMap.
        Collections.sort(sortedColorList, new Comparator<Map.Entry<Integer, Integer>>() {
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        // fill map with sorted colors
        Map<Integer, Integer> sortedColorMap = new LinkedHashMap<Integer, Integer>();
        int paletteidx = 0;
        // separate colors in three distinct arrays (needed for entering the IndexColorModel
        byte reds[] = new byte[256];
        byte greens[] = new byte[256];
        byte blues[] = new byte[256];

        for (Map.Entry<Integer, Integer> entry : sortedColorList) {
            // sortedColorMap should contain the 256 most used colors
            Integer rgb = entry.getKey();
            sortedColorMap.put(rgb, entry.getValue());

            // fill IndexColor arrays
            reds[paletteidx] = (byte) ((rgb >> 16) & 0xff);
            greens[paletteidx] = (byte) ((rgb >> 8) & 0xff);
            blues[paletteidx] = (byte) (rgb & 0xff);

            // Stops after 256 entries, the most an 8-bit index can address. If there are fewer
            // colors, the remaining palette slots stay 0 (black).
            if (++paletteidx > 255)
                break;
        }

        // This palette has no alpha, so transparency in the source is not carried into the indexed
        // image.
        IndexColorModel colorModel = new IndexColorModel(8, 256, reds, greens, blues);

        // create a new, indexed BufferedImage
        BufferedImage imgIndexed = new BufferedImage(bi.getWidth(), bi.getHeight(),
                BufferedImage.TYPE_BYTE_INDEXED, colorModel);

        Graphics2D gfxIndexed = imgIndexed.createGraphics();
        // Drawing into the TYPE_BYTE_INDEXED image maps each source color to a palette entry.
        // Colors that were not among the 256 kept take the closest available entry.
        gfxIndexed.drawImage(bi, 0, 0, null);
        gfxIndexed.dispose(); // graphics context no longer needed

        ImageInfo imi = new ImageInfo(bi.getWidth(), bi.getHeight(), 8, false, false,
                true);

        // if we want to set some metadata to the final PNG file we need to create the according
        // chunk-instance here
        final PngChunkPLTE palette = new PngChunkPLTE(imi);
        // The palette written to the file always has 256 entries, matching the IndexColorModel, so
        // the raster indices stay valid.
        palette.setNentries(256);

        for (int i = 0; i < 256; i++) {
            palette.setEntry(i, reds[i], greens[i], blues[i]);
        }

        // open image for writing to a output stream
        final PngWriter pngw = new PngWriter(os, imi);
        pngw.setCompLevel(6);
        pngw.setFilterType(FilterType.FILTER_NONE);

        // queue the PLTE Chunk to be written when possible
        pngw.getMetadata().queueChunk(palette);
        DataBufferByte db = (DataBufferByte) imgIndexed.getRaster().getDataBuffer();
        if (db.getNumBanks() != 1)
            throw new PngjException("This method expects one bank");

        PixelInterleavedSampleModel samplemodel = (PixelInterleavedSampleModel) imgIndexed
                .getSampleModel();

        final byte[] dbbuf = db.getData();

        // go through the m rows:
        for (int row = 0; row < imi.rows; row++) {
            final int elem = samplemodel.getOffset(0, row);
            byte[] linebuf = new byte[imi.cols];
            // Each row is copied out because ImageLineByte takes a buffer of exactly one row,
            // while the raster row starts at the sample model offset.
            System.arraycopy(dbbuf, elem, linebuf, 0, imi.cols);

            IImageLine line = new ImageLineByte(imi, linebuf);

            pngw.writeRow(line, row);
        }

        pngw.end();
    }

    /**
     * Writes the 24-bit RGB PNG
     * 
     * @param bi the BufferedImage to write to the png
     * @param os the destination Stream
     */
    public void write24BitRGBPNG(BufferedImage bi, OutputStream os) {
        // These settings give 8 bits per channel, RGB, no alpha: three bytes per pixel after the
        // filter byte.
        ImageInfo imi = new ImageInfo(bi.getWidth(), bi.getHeight(), 8, false, false, false);

        // open image for writing to a output stream
        final PngWriter pngw = new PngWriter(os, imi);
        pngw.setCompLevel(6);
        pngw.setFilterType(FilterType.FILTER_NONE);

        DataBufferInt db = (DataBufferInt) bi.getRaster().getDataBuffer();
        if (db.getNumBanks() != 1)
            throw new PngjException("This method expects one bank");

        SinglePixelPackedSampleModel samplemodel = (SinglePixelPackedSampleModel) bi
                .getSampleModel();
        final int[] dbbuf = db.getData();

        // go through the m rows:
        for (int row = 0; row < imi.rows; row++) {
            final int elem = samplemodel.getOffset(0, row);
            IImageLine line = new IImageLine() {

                @Override
                public void readFromPngRaw(byte[] raw, int len, int offset, int step) {
                    // only used for writing

                }

                @Override
                public void endReadFromPngRaw() {
                    // only used for writing

                }

                @Override
                public void writeToPngRaw(byte[] raw) {
                    int sample;
                    int q;
                    raw[0] = (byte) 0; // first element should contain the filter (always 0)
                    for (int i = 0; i < imi.cols; i++) {
                        // Pixel i occupies raw[3i+1..3i+3]. For example, i = 2 gives bytes 7, 8
                        // and 9.
                        q = (i * 3) + 1;
                        sample = dbbuf[elem + i];
                        // write out the colors
                        raw[q + 2] = (byte) (sample & 0xFF); // blue
                        raw[q + 1] = (byte) ((sample & 0xFF00) >> 8); // green
                        raw[q] = (byte) ((sample & 0xFF0000) >> 16); // red
                    }

                }
            };

            pngw.writeRow(line, row);
        }

        pngw.end();
    }

    /**
     * Writes the 4-bit gray PNG
     * 
     * @param bi
     * @param os
     */
    public void write4BitGrayPNG(BufferedImage bi, OutputStream os) {

        // At bit depth 4, two pixels share each byte; the first pixel sits in the high nibble.
        ImageInfo imi = new ImageInfo(bi.getWidth(), bi.getHeight(), 4, false, true, false);

        // open image for writing to a output stream
        final PngWriter pngw = new PngWriter(os, imi);
        pngw.setCompLevel(6);
        pngw.setFilterType(FilterType.FILTER_NONE);

        DataBufferInt db = (DataBufferInt) bi.getRaster().getDataBuffer();
        if (db.getNumBanks() != 1)
            throw new PngjException("This method expects one bank");
        SinglePixelPackedSampleModel samplemodel = (SinglePixelPackedSampleModel) bi
                .getSampleModel();
        final int[] dbbuf = db.getData();

        // go through the m rows:
        for (int row = 0; row < imi.rows; row++) {
            final int elem = samplemodel.getOffset(0, row);
            IImageLine line = new IImageLine() {

                @Override
                public void readFromPngRaw(byte[] raw, int len, int offset, int step) {
                    // only used for writing

                }

                @Override
                public void endReadFromPngRaw() {
                    // only used for writing

                }

                @Override
                public void writeToPngRaw(byte[] raw) {
                    int q;
                    byte w1;
                    byte w2;

                    raw[0] = (byte) 0; // first element should contain the filter (always 0)
                    for (int i = 0; i < imi.cols / 2; i++) {
                        // q is an absolute index into the pixel array: the row offset plus two
                        // pixels per output byte.
                        q = elem + i * 2;

                        w1 = togray(dbbuf[q]);
                        w2 = togray(dbbuf[q + 1]);

                        // Only the top four bits of each gray value are kept. For example, w1 =
                        // 0xAB and w2 = 0x3C pack to 0xA3.
                        raw[i + 1] = (byte) ((w1 & 0xf0) | (w2 & 0xf0) >> 4);
                    }
                    // With an odd width, the last pixel fills the high nibble of one extra byte
                    // and the low nibble stays 0.
                    if ((imi.cols % 2) != 0) {
                        // there is a pixel left (only at the end)
                        // just use the left 4-bit
                        q = elem + imi.cols - 1;
                        w1 = togray(dbbuf[q]);
                        raw[(imi.cols / 2) + 1] = (byte) (w1 & 0xf0);
                    }

                }
            };

            pngw.writeRow(line, row);

        }

        pngw.end();
    }

    /**
     * Writes the 2-bit gray PNG
     * 
     * @param bi
     * @param os
     */
    public void write2BitGrayPNG(BufferedImage bi, OutputStream os) {
        // At bit depth 2, four pixels share each byte, in order from the most significant bits
        // down. The 2-bit levels come from the top two bits of togray, not from togray2Bit.
        ImageInfo imi = new ImageInfo(bi.getWidth(), bi.getHeight(), 2, false, true, false);

        // open image for writing to a output stream
        final PngWriter pngw = new PngWriter(os, imi);
        pngw.setCompLevel(6);
        pngw.setFilterType(FilterType.FILTER_NONE);

        DataBufferInt db = (DataBufferInt) bi.getRaster().getDataBuffer();
        if (db.getNumBanks() != 1)
            throw new PngjException("This method expects one bank");
        SinglePixelPackedSampleModel samplemodel = (SinglePixelPackedSampleModel) bi
                .getSampleModel();
        final int[] dbbuf = db.getData();

        // go through the m rows:
        for (int row = 0; row < imi.rows; row++) {
            final int elem = samplemodel.getOffset(0, row);
            IImageLine line = new IImageLine() {

                @Override
                public void readFromPngRaw(byte[] raw, int len, int offset, int step) {
                    // only used for writing

                }

                @Override
                public void endReadFromPngRaw() {
                    // only used for writing

                }

                @Override
                public void writeToPngRaw(byte[] raw) {
                    int q;
                    byte w1;
                    byte w2;
                    byte w3;
                    byte w4;

                    raw[0] = (byte) 0; // first element should contain the filter (always 0)
                    int i;
                    for (i = 0; i < imi.cols / 4; i++) {
                        q = i * 4;

                        w1 = togray(dbbuf[elem + q]);
                        w2 = togray(dbbuf[elem + q + 1]);
                        w3 = togray(dbbuf[elem + q + 2]);
                        w4 = togray(dbbuf[elem + q + 3]);

                        // For example, gray values 0xFF, 0x80, 0x40 and 0x00 give 11, 10, 01 and
                        // 00, which pack to 0xE4.
                        raw[i + 1] = (byte) ((w1 & 0xc0) | (w2 & 0xc0) >> 2 | (w3 & 0xc0) >> 4
                                | (w4 & 0xc0) >> 6);
                    }
                    // When the width is not a multiple of four, the last byte holds the leftover
                    // pixels. A position is written as 0 only when it would fall beyond the end of
                    // the pixel array.
                    if ((imi.cols % 4) != 0) {
                        // there are one to three pixel left

                        q = i * 4;
                        w1 = togray(dbbuf[elem + q]);
                        w2 = ((elem + q + 1) < dbbuf.length) ? togray(dbbuf[elem + q + 1]) : (byte) 0;
                        w3 = ((elem + q + 2) < dbbuf.length) ? togray(dbbuf[elem + q + 2]) : (byte) 0;
                        w4 = ((elem + q + 3) < dbbuf.length) ? togray(dbbuf[elem + q + 3]) : (byte) 0;

                        raw[i + 1] = (byte) ((w1 & 0xc0) | (w2 & 0xc0) >> 2 | (w3 & 0xc0) >> 4
                                | (w4 & 0xc0) >> 6);

                    }

                }
            };

            pngw.writeRow(line, row);

        }

        pngw.end();
    }


	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public void setThumbformat(String thumbformat) {
		this.thumbformat = thumbformat;
	}

	public String getThumbformat() {
		return thumbformat;
	}

	public void setColorfullnessValue(Double colorfullnessValue) {
		this.colorfullnessValue = colorfullnessValue;
	}

	public Double getColorfullnessValue() {
		return colorfullnessValue;
	}

}
