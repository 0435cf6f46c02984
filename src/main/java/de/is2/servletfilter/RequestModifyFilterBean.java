/*
 * When cors.filteringenabled is false, wraps the request in ModifyableHttpServletRequestWrapper
 * unless it already is one, so repeated calls never wrap twice. When it is true, every request is
 * returned unchanged.
 */
package de.is2.servletfilter;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RequestModifyFilterBean {
	@Value("${cors.filteringenabled}")
	boolean filteringenabled;

	public HttpServletRequest doFilter(HttpServletRequest request) {
		Object modifiedReq = request;
		if (!filteringenabled && !(request instanceof ModifyableHttpServletRequestWrapper)) {
			modifiedReq = new ModifyableHttpServletRequestWrapper(request);
		}
		return (HttpServletRequest) modifiedReq;
	}

}
