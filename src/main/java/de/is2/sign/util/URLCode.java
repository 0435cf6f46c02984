package de.is2.sign.util;

import de.is2.sign.service.Log;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * Utility class to encode/decode urls
 */
public class URLCode {

	/**
	 * Decodes a url
	 * @param id url to decode
	 * @return {@link String} with decoded url
	 */
	public static String decode(String id){
		try {
			// URLCodec also turns '+' into a space.
			return new URLCodec().decode(id);
		} catch (DecoderException e) {
			Log.jlog.error("error decoding "+ id);
		}
		// Returns null only when decoding fails, so callers must check for null.
		return null;
	}
	
	/**
	 * Encodes a url
	 * @param id url to encode
	 * @return {@link String} with encoded url
	 */
	public static String encode(String id){
		try {
			return new URLCodec().encode(id);
		} catch (EncoderException e) {
			Log.jlog.error("error encoding "+ id);
		}
		// Returns null only when encoding fails.
		return null;
	}
	
}
