package de.is2.sign.service.req;

import de.is2.sign.service.Log;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Scope;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Singleton holding no per-request state; the current request is looked up per call from the
 * thread-bound holder.
 */
@Component
@Scope("singleton")
public class RequestService {

    public static final String SAVED_REQUEST = "SAVED_REQUEST";
    public static final String SPRING_SAVED_REQUEST = "SPRING_SECURITY_SAVED_REQUEST";

    /**
     * Retrieves the current request object, which is exposed by Spring through a thread-bound
     * <code>RequestContextHolder</code>.
     *
     * @return the servlet request object, or null outside of an HTTP request
     */
    public static HttpServletRequest getCurrentHttpRequest() {
        RequestAttributes requestAttr = RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = null;
        // Non-servlet attributes, or none at all, are treated like a call outside any HTTP
        // request.
        if (requestAttr instanceof ServletRequestAttributes) {
            request = ((ServletRequestAttributes) requestAttr).getRequest();
            return request;
        } else {
            Log.jlog.debug("Not called in the context of an HTTP request");
            return null;
        }
    }

    /**
     * Retrieve the current session.
     *
     * @return the session associated with the current request
     */
    public HttpSession getSessionfromCurrentRequest() {
        HttpServletRequest request = getCurrentHttpRequest();
        // getSession() creates a session when none exists, so calling this can start one.
        return request != null ? request.getSession() : null;
    }

    /**
     * Retrieve origin information from a (spring) SavedRequest.
     *
     * @param request
     *            the current http request
     * @param originalRequest
     *            the saved spring request, may be null
     * @return redirect URL from the request or cookies
     */
    public String getSource(HttpServletRequest request, SavedRequest originalRequest) {
        String source = null;
        // The cookie is only a fallback; a non-null saved request always wins, even over a cookie
        // found here.
        if (originalRequest == null) {
            if (request.getCookies() != null) {
                for (Cookie cookie : request.getCookies()) {
                    if (SAVED_REQUEST.equals(cookie.getName())) {
                        source = cookie.getValue();
                        // A cookie holding only a bare scheme name carries no target, so it counts
                        // as absent; an empty value is kept as is.
                        if (source.equals("http") || source.equals("https")){
                            source = null;
                        }
                        // Only the first cookie with a matching name is read.
                        break;
                    }
                }
            }
        }
        if (originalRequest != null) {
            source = originalRequest.getRedirectUrl();
        }
        return source;
    }

    /**
     * Returns the value of the query parameter named searchstring in the given url.
     *
     * @return the parameter value, or null if not present
     * @throws MalformedURLException
     */
    public String queryPart(String source, String[] list, String searchstring) throws MalformedURLException {
        // Throws MalformedURLException for a relative or schemeless source; the list argument is
        // overwritten, never read.
        String queryPart = new URL(source).getQuery();
        if (queryPart != null) {
            list = queryPart.split("&");
            for (String param : list) {
                // Splitting on "=" drops a trailing "=" and truncates values with "=" inside:
                // "a=b=c" gives "b", "a=" and "a" give "".
                String[] split = param.split("=");
                // Names match case-insensitively and the first match wins; values are returned
                // still URL-encoded.
                if (split.length > 0 && split[0] != null && split[0].equalsIgnoreCase(searchstring)) {
                    return split.length > 1 ? split[1] : "";
                }
            }
        }
        return null;
    }
}
