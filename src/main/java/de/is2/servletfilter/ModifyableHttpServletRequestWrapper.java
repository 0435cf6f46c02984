/*
 * Copies all request headers when it is built into a map keyed by the lower-cased name, keeping
 * each name's values in order, and drops Origin. Every header lookup then reads that copy
 * case-insensitively and never reads the wrapped request's headers.
 */
package de.is2.servletfilter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.HttpHeaders;

/**
 * Request whose headers can be changed. Used when CORS filtering is switched off: the Origin
 * header is removed, so the request is no longer treated as a cross-origin request.
 */
public class ModifyableHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, List<String>> headers = new LinkedHashMap<>();

	public ModifyableHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
		Enumeration<String> names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			// Lower-casing gives lookups that ignore case; two names that differ only in case
			// overwrite each other, and the later one wins.
			headers.put(name.toLowerCase(), Collections.list(request.getHeaders(name)));
		}
		headers.remove(HttpHeaders.ORIGIN.toLowerCase());
	}

	@Override
	public String getHeader(String name) {
		List<String> values = headers.get(name.toLowerCase());
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		List<String> values = headers.get(name.toLowerCase());
		return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(headers.keySet());
	}

	@Override
	public long getDateHeader(String name) {
		// A missing header, the removed Origin included, gives -1; a header that is present is
		// parsed by the wrapped request.
		return getHeader(name) == null ? -1 : super.getDateHeader(name);
	}

	@Override
	public int getIntHeader(String name) {
		String value = getHeader(name);
		// Parses the first value; a value that is not a number throws NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value);
	}
}
