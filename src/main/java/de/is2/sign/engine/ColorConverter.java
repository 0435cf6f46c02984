package de.is2.sign.engine;

import de.is2.sign.service.Log;

import java.awt.Color;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Konverter für Awt. Farben.
 */
@Component
@Scope("singleton")
public class ColorConverter {
	
	/**
	 * Konvertiert den Farbstring in ein Awt Color Object.
	 * 
	 * @param htmlcolor Der Farbstring.
	 * @return Color Das entsprechende Color Object.
	 */
	public Color html2awt(String htmlcolor) throws NumberFormatException {
		try {
			// This matches "rgba(r,g,b,a)". Spaces inside a channel value make parsing fail. An
			// alpha of 0.5 gives Math.round(127.5) = 128.
			Pattern rgbPattern = Pattern.compile("\\s*rgba\\((.*),(.+),(.*),(.*)\\)\\s*");
			Matcher matcher = rgbPattern.matcher(htmlcolor);
			if (matcher.matches()) {
				return new Color(
						Integer.valueOf(matcher.group(1), 10),
						Integer.valueOf(matcher.group(2), 10),
						Integer.valueOf(matcher.group(3), 10),
						Math.round(Float.parseFloat(matcher.group(4)) * 255));
			}//if
			return Color.decode(htmlcolor); // "#FFFFFF"
		} catch (Exception e) {
			// Any failure, including null input or out-of-range values, is rethrown as
			// NumberFormatException.
			Log.jlog.error(e);
			throw new NumberFormatException("Cannot parse html color because of parsing error. color: " + htmlcolor);
		}//catch
	}//html2awt(String)
	
	/**
	 * Konvertiert das Awt Color Object in eine entsprechenden HTML farbe.
	 *
	 * @param color Das Awt Color Object.
	 * @return String Die parsebare Farbe
	 */
	public String awt2html(Color color) {
		if (color == null) {
			return null;
		}//if
		// Opaque colours become "#rrggbb". Others use rgba with an English decimal point: alpha
		// 128 gives "0.502", which parses back to 128.
		if (color.getAlpha() == 255) {
			return String.format("#%02x%02x%02x",
					color.getRed(),
					color.getGreen(),
					color.getBlue());
		}
		else {
			return String.format(Locale.ENGLISH, "rgba(%03d,%03d,%03d,%.3f)",
					color.getRed(),
					color.getGreen(),
					color.getBlue(),
					color.getAlpha() / 255.0 );
		}//else
	}//awt2html(Color)
	
}//class ColorConverter
