package de.is2.sign.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Logs the current user out: clears the security context and invalidates the HTTP session.
 */
@Service("logoutService")
public class LogoutService {

	/**
	 * Logs out the user of the request bound to the current thread.
	 */
	public void logout() {
		// Outside a servlet request there is no HTTP session to invalidate, so only the thread's
		// security context is cleared.
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			ServletRequestAttributes servletAttributes = (ServletRequestAttributes) attributes;
			logout(servletAttributes.getRequest(), servletAttributes.getResponse());
		} else {
			SecurityContextHolder.clearContext();
		}
	}

	public void logout(HttpServletRequest request, HttpServletResponse response) {
		// With its defaults the handler invalidates the HTTP session and clears the security
		// context; an absent authentication is passed on as null.
		new SecurityContextLogoutHandler().logout(request, response, SecurityContextHolder.getContext().getAuthentication());
	}
}
