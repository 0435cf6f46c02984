/*
 * Adds a version query to url(...) references in successful CSS responses. The chain writes into a
 * response wrapper. Its bytes and status then decide whether replaceURIs rewrites the body before
 * copyBodyToResponse sends it to the real response.
 */
package de.is2.servletfilter;

import de.is2.Version;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.FileCopyUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Appends the cache-busting application version to url(...) references in CSS responses.
 */
public class CSSCacheBustingFilter extends OncePerRequestFilter {

	/**
	 * Group 1 runs from url( through the address, and group 2 is the optional closing quote plus
	 * the parenthesis. The lookahead leaves data: URIs untouched.
	 */
	Pattern pattern = Pattern.compile("(url\\s*\\(\\s*+[\"']?+(?!data:).*?)([\"']?\\s*\\))");

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		ModifyableHttpServletResponseWrapper responseWrapper = new ModifyableHttpServletResponseWrapper(response);
		filterChain.doFilter(request, responseWrapper);
		
		final byte[] body = responseWrapper.toByteArray();
		final int statusCode = responseWrapper.getStatusCode();

		if (statusCode == 200 && request.getRequestURI().endsWith(".css")) {
			copyBodyToResponse(replaceURIs(new String(body, "UTF-8"), Version.getCacheBustingAppVersion()).getBytes("UTF-8"), response);
		} else {
			copyBodyToResponse(body, response);
		}
	}

	public String replaceURIs(String bodystr, String version) {
		Matcher matcher = pattern.matcher(bodystr);
		// Inserts ?v and the version before group 2. For example, url('img/a.png') with version 7
		// becomes url('img/a.png?v7').
		return matcher.replaceAll("$1\\?v"+version+"$2");
	}
	
	private void copyBodyToResponse(byte[] body, HttpServletResponse response) throws IOException {
		// An empty body is not written at all. Otherwise Content-Length is taken from the final
		// bytes, since rewriting changes the length.
		if (body.length > 0) {
			response.setContentLength(body.length);
			FileCopyUtils.copy(body, response.getOutputStream());
		}
	}

}
