/*
 * Stamps text or image watermarks onto pages of a PDF held by a PdfStamper. stampWatermarks splits
 * the pipe-separated content into items and, through splitValue, gives each item the matching
 * pipe-separated value of every config attribute. stampWatermark then filters by document ID and
 * chooses pages, and stampWatermarkOnPage parses rotation, border and size. It loads images
 * through the shared image cache or measures text with a font from PdfUtils, and gets anchor
 * points from the two position methods. It draws into the page's over content, adding the page
 * box's lower-left offset to each anchor.
 */
package de.is2.sign.engine.watermark;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.utils.PdfUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class WatermarkStamper {

	/**
	 * Image loads go through this injected bean rather than a new instance, which lets Spring's
	 * caching take effect.
	 */
	@Autowired
	@Qualifier("watermarkImageCache")
	WatermarkImageCache imageCache;
	
	/**
	 * Supplies the PDF/A check and the fonts used for text stamps.
	 */
	@Autowired
	@Qualifier("pdfUtils")
	private PdfUtils pdfUtils;
	
	@Data
	@AllArgsConstructor
	public class StampPos {
		/**
		 * Offsets from the lower-left corner of the page box, not absolute page coordinates.
		 */
		private final float x;
		private final float y;		
	}
	
	/**
	 * Bestimmt auf einem Dokument für den gewählten String die Positionen für das 
	 * Stempeln der Watermark
	 * 
	 * return Array von Paaren aus x und y Koordinaten
	 * */
	protected StampPos[] getPositionsForText(String pos, float width, float height, Rectangle pageSize, float borderx, float bordery, float rotation) {
		
		// pos holds entries such as "top,left;bottom,right", and each semicolon entry yields one
		// anchor, the start of the text baseline.
		ArrayList<StampPos> ret = new ArrayList<StampPos>();	
		
		// Rotation arrives in degrees and is converted to radians here.
		float cos = (float) Math.cos(rotation*Math.PI/180f);
		float sin = (float) Math.sin(rotation*Math.PI/180f);

		if(pos == null || pos.trim().isEmpty()) {
			pos = "top,center";
		}
		
		for(String cpos: pos.split(";")) {
			float y = 0;
			float x = 0;
			
			String[] xypos = cpos.split(",");
			if(xypos.length != 2) {
				// An entry without exactly two comma parts falls back to top,center instead of
				// failing.
				xypos = new String[] {"top","center"};
			}
			String ypos = xypos[0];
			String xpos = xypos[1];
			
			if(ypos.trim().equalsIgnoreCase("top")) {
				// A term minus its absolute value is -2a when a is positive and 0 otherwise, so
				// only rotations that make the text reach upward push the baseline down. Example:
				// page height 842, bordery 5, text 100 wide and 10 high, rotation 0 gives 842 -
				// 42.1 - 5 - 5 = 789.9, keeping the whole text below the border.
				y = pageSize.getHeight() - (pageSize.getHeight() * (bordery/100f)) - height/2f*cos - Math.abs(height/2f*cos) - width/2f*sin - Math.abs(width/2f*sin);	
			}else if(ypos.trim().equalsIgnoreCase("bottom")) {
				// Mirror of top: a term plus its absolute value is nonzero only when the text
				// reaches downward. Example: rotation 0 gives 42.1, and rotation 180 adds 5 + 5
				// for 52.1.
				y = (pageSize.getHeight() * (bordery/100f)) - height/2f*cos + Math.abs(height/2f*cos) - width/2f*sin + Math.abs(width/2f*sin);
			}else if(ypos.trim().equalsIgnoreCase("center")) {
				// Example: page height 842 and text height 10 at rotation 0 give 416 - 5 = 411.
				y = (pageSize.getHeight() - height) / 2  - height/2f*cos - width/2f*sin;
			}else {
				// An unknown keyword only logs an error, so the coordinate stays 0 and the stamp
				// is still added.
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			}
			if(xpos.trim().equalsIgnoreCase("left")) {
				// Example: page width 595, borderx 5, width 100 at rotation 0 gives 29.75, with
				// the text starting at the border.
				x = pageSize.getWidth() * (borderx/100f) - width/2f*cos + Math.abs(width/2f*cos) + height/2f*sin + Math.abs(height/2f*sin);	
			}else if(xpos.trim().equalsIgnoreCase("right")) {
				// Example: 595 - 29.75 - 50 - 50 = 465.25 at rotation 0, so the text ends at the
				// right border.
				x = pageSize.getWidth() - (pageSize.getWidth() * (borderx/100f)) - width/2f*cos - Math.abs(width/2f*cos) + height/2f*sin - Math.abs(height/2f*sin);
			}else if(xpos.trim().equalsIgnoreCase("center")) {
				// Example: (595 - 100) / 2 = 247.5 at rotation 0, centring the rotated text's
				// horizontal extent.
				x = (pageSize.getWidth()-width*cos+height*sin) / 2;
			}else {
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			}
			
			ret.add(new StampPos(x,y));
		}
		
		return ret.toArray(new StampPos[0]);
	}

	/**
	 * Bestimmt auf einem Dokument für das gewählte Image die Position für das 
	 * Stempeln der Watermark
	 * 
	 * return Array von Paaren aus x und y Koordinaten
	 * */	
	protected StampPos[] getPositionsForImage(String pos, float width, float height, Rectangle pageSize, float borderx, float bordery, float rotation) {
		
		ArrayList<StampPos> ret = new ArrayList<StampPos>();
		
		if(pos == null || pos.trim().isEmpty()) {
			pos = "top,center";
		}
		
		for(String cpos: pos.split(";")) {
			float y = 0;
			float x = 0;
			
			String[] xypos = cpos.split(",");
			if(xypos.length != 2) {
				xypos = new String[] {"top","center"};
			}
			String ypos = xypos[0];
			String xpos = xypos[1];
			
			// The anchor is the image's lower-left corner, so top subtracts the full height.
			// Example: 842 - 42.1 - 100 = 699.9 for an image 100 high.
			if(ypos.trim().equalsIgnoreCase("top")) 
				y = pageSize.getHeight() - (pageSize.getHeight() * (bordery/100f)) - height;
			else if(ypos.trim().equalsIgnoreCase("bottom")) 
				y = (pageSize.getHeight() * (bordery/100f));	
			else if(ypos.trim().equalsIgnoreCase("center")) 
				y = (pageSize.getHeight() - height) / 2;
			else 
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			
			// Example: right with page width 595, borderx 5 and an image 200 wide gives 595 -
			// 29.75 - 200 = 365.25.
			if(xpos.trim().equalsIgnoreCase("left"))
				x = pageSize.getWidth() * (borderx/100f);	
			else if(xpos.trim().equalsIgnoreCase("right")) 
				x = pageSize.getWidth() - (pageSize.getWidth() * (borderx/100f)) - width;
			else if(xpos.trim().equalsIgnoreCase("center")) 
				x = pageSize.getWidth()/2-width/2;
			else 
				Log.jlog.error("Stamp-Position nicht korrekt konfiguriert!");
			
			ret.add(new StampPos(x,y));
		}
		
		return ret.toArray(new StampPos[0]);
	}
	
	/**
	 * liest die Höhe eines Strings, der gestempelt werden soll
	 * */
	protected float getTextHeight(String text, BaseFont baseFont, float fontsize, float rotation) {
		float ascend = baseFont.getAscentPoint(text, fontsize);
		float descend = baseFont.getDescentPoint(text, fontsize);
		// The descent lies below the baseline, so subtracting it adds its extent to the ascent,
		// giving the full height of these glyphs at this size.
		float height = ascend - descend;
		
		return height;
	}
	
	/**
	 * liest die Breite eines Strings, der gestempelt werden soll
	 * */
	protected float getTextWidth(String text, BaseFont baseFont, float fontsize, float rotation) {
		// The width in points at the given size, including kerning between adjacent characters.
		float width = baseFont.getWidthPointKerned(text, fontsize);
		
		return width;
	}

	/**
	 * 
	 * Stempelt für alle Wasserzeichen im String für einen 
	 * singlen String die entspechenden Wasserzeichen.
	 * 
	 * Hierbei werden die richtigen Konfigurationsattribute
	 * benutzt.
	 * 
	 * */
	public void stampWatermarks(PdfStamper stamper, WaterMarkConfig config, String transaktionsnummer, String docID) throws MalformedURLException, IOException, DocumentException {
		// Without content there is nothing to stamp, and no attribute is read.
		if(config.getWatermarkContent() == null || config.getWatermarkContent().isEmpty()) return;
		// The pipe is escaped because split takes a regular expression, in which a bare pipe means
		// alternation.
		String[] contentList = config.getWatermarkContent().split("\\|");
		
		/* multiline values */
		for(int index = 0; index < contentList.length; index++) {
		
			// A fresh config per item holds one value per attribute. Example: content "A|B" with
			// position "top,left|bottom,right" stamps A top-left and B bottom-right, while a
			// single color "#ff0000" applies to both.
			WaterMarkConfig itemConfig = new WaterMarkConfig();		
			itemConfig.setWatermarkBorder(splitValue(config.getWatermarkBorder(), index));
			itemConfig.setWatermarkColor(splitValue(config.getWatermarkColor(), index));
			itemConfig.setWatermarkFont(splitValue(config.getWatermarkFont(), index));
			itemConfig.setWatermarkSize(splitValue(config.getWatermarkSize(), index));
			itemConfig.setWatermarkOrientation(splitValue(config.getWatermarkOrientation(), index));
			itemConfig.setWatermarkPages(splitValue(config.getWatermarkPages(), index));
			itemConfig.setWatermarkPosition(splitValue(config.getWatermarkPosition(), index));
			itemConfig.setWatermarkDocuments(splitValue(config.getWatermarkDocuments(), index));	
			
			stampWatermark(stamper, itemConfig, contentList[index].trim(), transaktionsnummer, docID);
		}
	}
	
	/**
	 * Für einen String mit Pipe-Separierten Angaben wird die dem index-Wert
	 * entsprechende Angabe zurückgegeben.
	 *  
	 * Bei Indices außerhalb des erlaubten Bereichs wird ein leerer String
	 * zurück gegeben 
	 * 
	 * */
	protected String splitValue(String value, int index) {
		// Null or blank gives "", which the later steps treat as the default.
		if(value == null || value.trim().length() == 0) return "";
		String[] list = value.split("\\|");
		// A single value, with no pipe, applies to every index.
		if(list.length == 1) return value.trim();
		// Example: "a|b" at index 2 gives "", so that item falls back to defaults.
		if(index >= list.length) return "";
		return list[index].trim();
	}
	
	/***
	 * 
	 * Stempelt für einen single String die benötigten Wasserzeichen auf das Dokument.
	 * Hierbei werden die richtigen Konfigurationsattribute benutzt.
	 * 
	 * */
	protected void stampWatermark(PdfStamper stamper, WaterMarkConfig config, String content, String tan, String docID) throws MalformedURLException, IOException, DocumentException {
		
		// A comma list of document IDs restricts the item to those documents, compared by exact
		// match against docID.
		if(false == config.getWatermarkDocuments().isEmpty()) {
			String[] doclist = config.getWatermarkDocuments().split(",");
			boolean found = false;
			for(String doccheck: doclist)
				if(doccheck.equals(docID)) found = true;
			if(!found) return;
		}	

		// Empty or "all" stamps every page. The loop runs from 0, so 1 is added to get page
		// numbers.
		if(config.getWatermarkPages().isEmpty() || config.getWatermarkPages().equalsIgnoreCase("all")) {
			for(int i = 0; i< stamper.getReader().getNumberOfPages(); i++ ) {
				stampWatermarkOnPage(stamper, config, content, i+1, tan); // +1, da Seitenzahlen von 1 an beginnen
			}
		} else if(config.getWatermarkPages().equalsIgnoreCase("first")) {
			stampWatermarkOnPage(stamper, config, content, 1, tan);
		} else if(config.getWatermarkPages().equalsIgnoreCase("last")) {
			stampWatermarkOnPage(stamper, config, content, stamper.getReader().getNumberOfPages(), tan);
		} else {
			// Otherwise a comma list of page numbers. Integer.parseInt throws on a non-numeric
			// entry, which stops this item.
			for(String page: config.getWatermarkPages().split(",")) {
				stampWatermarkOnPage(stamper, config, content, Integer.parseInt(page.trim()), tan);
			}
		}
	
	}
	
	/**
	 * 
	 * Stempelt die Watermark als Text oder Bild in den OverContent der angegebenen Seite.
	 * 
	 * **/
	public void stampWatermarkOnPage(PdfStamper stamper, WaterMarkConfig config, String content, int page, String tan) throws BadElementException, MalformedURLException, IOException, DocumentException {
		
		// Pages beyond the document's page count are logged and skipped rather than failing.
		if(page > stamper.getReader().getNumberOfPages()) {
			Log.jlog.warn("Ungültige Watermark Page Angabe ignoriert!");
			return;
		}
		Rectangle pageSize = stamper.getReader().getCropBox(page);
		
		// The crop box is used only when it matches the rotated page size; otherwise the rotated
		// page size is used.
		if(pageSize == null || ! pageSize.equals(stamper.getReader().getPageSizeWithRotation(page))) {
			pageSize = stamper.getReader().getPageSizeWithRotation(page);
		}
		
		// The over content draws above the existing page content, so the watermark is not hidden
		// by it.
		PdfContentByte pdfPageContents = stamper.getOverContent(page);

		/* Konfigruation für Position und Rotation auslesen */
	    
		float rotation = 0;
		if( ! config.getWatermarkOrientation().isEmpty()) {
			// The angle in degrees, applied counterclockwise through the text matrix or the image
			// rotation.
			rotation = Float.parseFloat(config.getWatermarkOrientation());
		}
		
		float borderx = 0;
		float bordery = 0;
		if(false == config.getWatermarkBorder().isEmpty()) {
			String[] borderlist = config.getWatermarkBorder().split(",");
			if(borderlist[0].trim().length()>0) {
				// Borders are percentages of page width and height. Example: "5,10" gives 5% and
				// 10%, and a single "5" is used for both axes.
				borderx = Float.parseFloat(borderlist[0]);
			}
			bordery = (borderlist.length > 1) ? Float.parseFloat(borderlist[1]) : borderx;
		}
		
		/* Größenangabe für Image oder Text */
		String sizeStr = config.getWatermarkSize();
		
		/* Prüfen Image Stempel gewünscht */
        if(content.toLowerCase().startsWith("image:")) {
    		// A content starting with "image:" is an image stamp; anything else is stamped as
    		// text.
    		BufferedImage image = null;
    		String source = content.substring("image:".length());
    		// The prefix selects the loader: "http" (which also matches https), "classpath:" and
    		// "file:" are stripped and passed on, and anything else is decoded as Base64.
    		if(source.toLowerCase().startsWith("http")) {
    			image = getImageCache().getImageFromURL(source);
    		} else if(source.toLowerCase().startsWith("classpath:")) {
    			image = getImageCache().getImageFromClassPath(source.substring("classpath:".length()));
    		} else if(source.toLowerCase().startsWith("file:")) {
    			image = getImageCache().getImageFromFilePath(source.substring("file:".length()));
    		} else {
        		image = getImageCache().getImageFromBase64(source);
    		}

    		// A null image is only logged, and no image is drawn on this page.
    		if(image == null) {
    			Log.jlog.error("Fehler beim lesen eines Watermark images!");
    		}
    		
    		com.lowagie.text.Image itxtImage = null;

    		if(image != null) {
    			
    			// For PDF/A the image is redrawn onto an opaque white RGB canvas, so any
    			// transparency is flattened onto white.
    			if(pdfUtils.isPdfA(stamper.getReader())) {
        			BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        			Graphics graphics = newImage.getGraphics();
        			graphics.setColor(Color.white);
        			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    				graphics.drawImage(image, 0, 0, null);                    
    				graphics.dispose();
    				itxtImage = com.lowagie.text.Image.getInstance(newImage, null);
    			} else {
    				itxtImage = com.lowagie.text.Image.getInstance(image, null);
    			}
    			
    			/* Skalierte Auflösung von Images: Größe  */
        		if( ! sizeStr.isEmpty()) {
        			// A trailing "i" makes the size a percentage of the image itself, and
        			// otherwise of the page. scaleToFit keeps the aspect ratio. Example: "20" on a
        			// 595x842 page fits a 400x200 image into 119x168.4, giving 119x59.5.
        			float sizex = 1f, sizey = 1f;
        			String[] sizelist;
        			
        			/* Image Größe als bildintern */
        			if(sizeStr.endsWith("i")) {
        				sizelist = sizeStr.substring(0, sizeStr.length() - 1).split(",");
            		} else {
        				sizelist = sizeStr.split(",");
            		}
        			
        			if(sizelist[0].trim().length()>0) sizex = Float.parseFloat(sizelist[0]);
                    sizey = (sizelist.length > 1) ? Float.parseFloat(sizelist[1]) : sizex;
                    
        			if(sizeStr.endsWith("i")) {
        				/* Größenangabe ist prozentual auf Image-Größe bezogen */
        				if(itxtImage != null) itxtImage.scaleToFit(sizex/100f*itxtImage.getScaledWidth(), sizey/100f*itxtImage.getScaledHeight());
        			} else {
        				/* Größenangabe ist prozentual auf Seitenbreite bezogen */
        				if(itxtImage != null) itxtImage.scaleToFit(sizex/100f*pageSize.getWidth(), sizey/100f*pageSize.getHeight());
        			}
        		}
                
    			// iText's image rotation takes radians, so the configured degrees are converted.
    			itxtImage.setRotation((float)(rotation*Math.PI/180f)); /* Incoming rotation in degrees */
                // Positions use the scaled size, so scaling must happen before this call.
                StampPos[] posiList = getPositionsForImage(config.getWatermarkPosition(), itxtImage.getScaledWidth(), itxtImage.getScaledHeight(), pageSize, borderx, bordery, rotation);
                for(StampPos spos: posiList) {
                    // The same image object is added once per anchor, moved to each absolute
                    // position in turn.
                    itxtImage.setAbsolutePosition(spos.getX()+pageSize.getLeft(), spos.getY()+pageSize.getBottom());
                    pdfPageContents.addImage(itxtImage, false);
                }    			
    		}
        } else {
        	/* Bei Text gehen Breite und Höhe abhängig von der Rotation unterschiedlich
        	 * in die x- und y-Positionierung ein */
        	
        	content = content.replaceAll("#tan#", tan);
        	
    		// Before colouring, "#tan#" in the text is replaced by the transaction number. The
    		// colour is "#RRGGBB" with hex pairs; a malformed or missing value throws and falls
    		// back to black.
    		try {
    			pdfPageContents.setRGBColorFill(Integer.valueOf(config.getWatermarkColor().substring(1, 3),16),
    					Integer.valueOf(config.getWatermarkColor().substring(3, 5),16),
    					Integer.valueOf(config.getWatermarkColor().substring(5, 7),16));
    		} catch(Exception exp) {
    			Log.jlog.error("Fehler beim parsen der Watermark Farbangabe!", exp);
    			pdfPageContents.setRGBColorFill(0, 0, 0);
    		}
    		
    		Color color = null;
    		try {
    			// The same colour is also built as an AWT Color to be passed to the font lookup.
    			color = new Color(Integer.valueOf(config.getWatermarkColor().substring(1, 3),16), 
    					Integer.valueOf(config.getWatermarkColor().substring(3, 5),16),
    					Integer.valueOf(config.getWatermarkColor().substring(5, 7),16));
    		} catch(Exception exp) {
    			Log.jlog.error("Fehler beim parsen der Watermark Farbangabe!", exp);
                color = new  Color(0,0,0);
    		}

    		// Helvetica is the default when no font name is configured.
    		BaseFont baseFont = pdfUtils.getBaseFont(stamper.getReader(), color, (config.getWatermarkFont()==null || config.getWatermarkFont().trim().isEmpty()) ? "Helvetica": config.getWatermarkFont());
    		
    		// For text the size is a font size in points, with 12 as the default.
    		float fontSize = (sizeStr.isEmpty()) ? 12: Float.parseFloat(sizeStr);
    		
            // Width and height are measured at the chosen font and size, so the anchors fit this
            // exact string.
            StampPos[] posiList = getPositionsForText(config.getWatermarkPosition(), getTextWidth(content, baseFont, fontSize, rotation), getTextHeight(content, baseFont, fontSize, rotation), pageSize, borderx, bordery,	 rotation);
            for(StampPos spos: posiList) {
                pdfPageContents.beginText();
                // The font is set inside each text block, as the text block requires.
                pdfPageContents.setFontAndSize(baseFont, fontSize);
                
                float cos = (float) Math.cos(rotation*Math.PI/180f);
                float sin = (float) Math.sin(rotation*Math.PI/180f);
                // The matrix both rotates the text and moves its baseline start to the anchor plus
                // the page box offset.
                pdfPageContents.setTextMatrix(cos, sin, -sin, cos, spos.getX()+pageSize.getLeft(), spos.getY()+pageSize.getBottom());				
    			pdfPageContents.showText(content);
    			/* explizites zurücksetzen der Rotations-Matrix für die weiteren Stamps */
    			pdfPageContents.setTextMatrix(0, 0);
    		    // Each anchor gets its own begin and end text block.
    		    pdfPageContents.endText();
            }
        }
	}

	public void setImageCache(WatermarkImageCache imageCache) {
		this.imageCache = imageCache;
	}

	/**
	 * Image loads go through this getter, so a cache set through the setter is the one used.
	 */
	public WatermarkImageCache getImageCache() {
		return imageCache;
	}

	public void setPdfUtils(PdfUtils pdfUtils) {
		this.pdfUtils = pdfUtils;
	}

	public PdfUtils getPdfUtils() {
		return pdfUtils;
	}
}
