/*
 * Passes each request once through RequestModifyFilterBean and continues the chain with whatever
 * request the bean returns.
 */
package de.is2.servletfilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class RequestModifyFilter extends OncePerRequestFilter {

	RequestModifyFilterBean filterBean;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

		HttpServletRequest modifiedReq = request;
		// The bean is fetched from the root web application context on first use, since this
		// filter receives no injection. If there is no root context, this lookup fails.
		if (filterBean == null) {
			WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
			filterBean = applicationContext.getBean(RequestModifyFilterBean.class);
		}

		modifiedReq = filterBean.doFilter(request);
		filterChain.doFilter(modifiedReq, response);
	}

}
