/*
 * Opens an InputStream for a reference string and picks the source by prefix: a classpath
 * resource, inline Base64 after data:, an HTTP(S) URL, a file: path, or a bare file path. The
 * caller must close the returned stream.
 */
package de.is2.sign.utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.DatatypeConverter;

import org.springframework.core.io.ClassPathResource;

public class FileReferenceUtil {

	public static InputStream getInputstream(String filereference) throws IOException {
		if (filereference.startsWith("classpath:")) {
			return new ClassPathResource(filereference.substring(10)).getInputStream();
		}
		if (filereference.startsWith("data:")) {
			// Everything after data: is decoded as Base64, so a media type or ;base64 marker is
			// not stripped.
			byte[] binary = DatatypeConverter.parseBase64Binary(filereference.substring(5));
			return new ByteArrayInputStream(binary);
		}
		if (filereference.startsWith("http:") || filereference.startsWith("https:")) {
			return new URL(filereference).openStream();
		}
		if (filereference.startsWith("file:")) {
			return new FileInputStream(filereference.substring(5));
		}
		return new FileInputStream(filereference);
	}

}
