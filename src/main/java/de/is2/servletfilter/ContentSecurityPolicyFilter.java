/*
 * Adds framing headers from the content.security.policy.frameancestors property to every HTTP
 * response before the chain runs. initProperties derives the source set, the allowall flag and the
 * header value once after injection and again on each property reload. doFilter only reads these
 * fields.
 */
package de.is2.servletfilter;

import de.is2.properties.internal.PropertyReloadingWatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Configure the frame ancestors to allow external site embedding with
 * content-security-policy
 * 
 * This filter is configured with the property
 * content.security.policy.frameancestors (space-separated sources, or
 * allowall to send no headers).
 */
@Component(value = "contentSecurityPolicyFilter")
@Scope("singleton")
public class ContentSecurityPolicyFilter extends GenericFilterBean implements PropertyReloadingWatcher {
	@Value("${content.security.policy.frameancestors}")
	private String frameAncestors;

	private Set<String> allowFromSet;
	private boolean allowAll;
	private String headerValue;

	@PostConstruct
	public void initProperties() {
		// The property is split on single spaces. An empty property yields one empty source, and a
		// property made only of spaces yields an empty set.
		allowFromSet = new HashSet<String>(Arrays.asList(frameAncestors.split(" ")));
		allowAll = allowFromSet.contains("allowall");
		headerValue = "frame-ancestors " + frameAncestors;
	}

    @Override
    public void propertiesRealoded() {
        initProperties();
    }
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (request instanceof HttpServletRequest && !allowAll) {
			HttpServletResponse hResponse = (HttpServletResponse) response;
			if (!allowFromSet.isEmpty()) {
				// HashSet order does not follow the property order, so with several sources
				// whichever one the set yields first is sent.
				hResponse.setHeader("X-Frame-Options", "ALLOW-FROM " + allowFromSet.iterator().next());
			} else {
				hResponse.setHeader("X-Frame-Options", "DENY");
			}
			// Sent alongside X-Frame-Options whenever allowall is absent, carrying the full
			// property text.
			hResponse.setHeader("Content-Security-Policy", headerValue);
		}
		chain.doFilter(request, response);
	}

}
