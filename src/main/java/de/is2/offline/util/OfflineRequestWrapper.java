/*
 * Makes a dispatched request report another path, HTTP method and body, while everything else
 * delegates to the wrapped live request. URI and URL are built from the wrapped request's context
 * path, protocol, host and port, plus the new path.
 */
package de.is2.offline.util;

import de.is2.sign.service.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class OfflineRequestWrapper extends HttpServletRequestWrapper {
    private final HttpServletRequest servletRequest;
    private final String path;
    private String method;

    private byte[] body;


    OfflineRequestWrapper(HttpServletRequest request, String path, String method) {
        super(request);
        servletRequest = request;
        this.path = path;
        this.method = method;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getRequestURI() {
        // Context "/app" with path "/rest/x" gives "/app/rest/x".
        return servletRequest.getContextPath() + path;
    }

    @Override
    public StringBuffer getRequestURL() {
        URL url = null;
		try {
			URL requestUrl = new URL(servletRequest.getRequestURL().toString());
			// Keeps the original protocol, host and port and replaces only the path part.
			url = new URL(requestUrl.getProtocol(), requestUrl.getHost(), requestUrl.getPort(), getRequestURI());
		} catch (MalformedURLException e) {
			Log.jlog.error(e);
		}
        // If the original URL cannot be parsed, the error is logged and an empty buffer is
        // returned.
        return new StringBuffer(url != null ?url.toString() : "");
    }
    
    @Override
    public BufferedReader getReader() throws IOException {
        String enc = getCharacterEncoding();
        // UTF-8 is used when the request declares no character encoding.
        if (enc == null) enc = "UTF-8";
        return new BufferedReader(new InputStreamReader(getInputStream(), enc));
    }
    
    @Override
    public ServletInputStream getInputStream() throws IOException {
    	// Serves the body given to setBody from memory, starting fresh on each call.
    	return new OfflineRequestInputStream(new ByteArrayInputStream(body));
    }
    
    public void setBody(byte[] body) {
    	this.body = body;
    }
}
