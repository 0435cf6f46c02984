/*
 * Keeps the request handling of Spring's AbstractRequestLoggingFilter but writes no log, because
 * shouldLog always returns false and both logging hooks do nothing.
 */
package de.is2.servletfilter;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.AbstractRequestLoggingFilter;

/**
 * Request logging filter with logging switched off.
 */
public class RequestCachingFilter extends AbstractRequestLoggingFilter {

    @Override
    protected boolean shouldLog(HttpServletRequest request) {
        return false;
    }

    @Override
    protected void beforeRequest(HttpServletRequest request, String message) {
    }

    @Override
    protected void afterRequest(HttpServletRequest request, String message) {
    }

}
