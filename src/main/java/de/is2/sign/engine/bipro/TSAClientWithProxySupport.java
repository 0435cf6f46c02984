/*
 * Time stamp client that opens its connection to the TSA server through the given proxy instead of
 * directly. It posts the raw request bytes and returns the server's response bytes.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.pdf.TSAClientBouncyCastle;
import com.lowagie.text.pdf.codec.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Time stamp client that reaches the TSA server through an HTTP proxy.
 */
public class TSAClientWithProxySupport extends TSAClientBouncyCastle {

	private final Proxy proxy;

	public TSAClientWithProxySupport(String url, Proxy proxy, String username, String password) {
		super(url, username, password);
		this.proxy = proxy;
	}

	@Override
	protected byte[] getTSAResponse(byte[] requestBytes) throws Exception {
		URLConnection con = new URL(tsaURL).openConnection(proxy);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		con.setRequestProperty("Content-Transfer-Encoding", "binary");
		if (tsaUsername != null && !tsaUsername.isEmpty()) {
			// Basic authentication is sent only when a user name is set; user and password are
			// joined by a colon and Base64-encoded from UTF-8.
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((tsaUsername + ":" + tsaPassword).getBytes("UTF-8")));
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(requestBytes);
		}
		byte[] resp;
		try (InputStream in = con.getInputStream()) {
			resp = IOUtils.toByteArray(in);
		}
		// A response whose content encoding is "base64", in any letter case, is read as ASCII text
		// and decoded; any other response is returned unchanged.
		return "base64".equalsIgnoreCase(con.getContentEncoding()) ? Base64.decode(new String(resp, "US-ASCII")) : resp;
	}
}
