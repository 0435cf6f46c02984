/*
 * Logs users in from request parameters before the rest of the chain runs. An ssotoken is hashed
 * and matched to a stored user, whose session is then authenticated, and an unknown ssotoken ends
 * the request with 403. A token parameter is looked up as external token data, copied into the
 * session and, when its flags allow, used to log in the recipient. Both paths share login, which
 * authenticates through the DaoAuthenticationProvider and keeps the result in the session.
 */
package de.is2.servletfilter;

import de.is2.sign.security.LogoutService;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.UserDAO;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * This filter implements a single-sign-on capability based on tokens. 
 * API single-sign-on expects the request parameter ssotoken, external token-login
 * single-sign-on expects the request parameter token.
 */
@Component(value = "singleSignONFilter")
@Scope("singleton")
public class SingleSignONFilter extends GenericFilterBean {
	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;
	
	/**
	 * Optional bean. When it is absent, login fails with a NullPointerException, which its callers
	 * catch and log.
	 */
	@Autowired(required=false)
	private DaoAuthenticationProvider authenticationProvider;
	
	@Autowired
	@Qualifier("logoutService")
	private LogoutService logoutService;
	
	@Autowired
	private UserDAO userDAO;
	
    /**
     * Also optional, but it is needed whenever an ssotoken parameter arrives.
     */
    @Autowired(required=false)
	private ShaPasswordEncoder encoder;
	
	public SingleSignONFilter() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			final String ssotoken = request.getParameter("ssotoken");
			if(StringUtils.isNotBlank(ssotoken)){
				// The lookup uses the unsalted hash, so stored tokens are matched in hashed form.
				String pwdhash = encoder.encodePassword(ssotoken, null);
				User user = userDAO.findUserForSSOToken(pwdhash);
				if(user!=null){
					try {
						((HttpServletRequest)request).getSession(true).setAttribute("ssotoken", ssotoken);
						// The user id serves as the username and the raw token as the password for
						// the provider.
						login((HttpServletRequest)request, user.getId(), ssotoken);
						// only set the ssotoken to null, if it was created via apitoken
						if(!ssotoken.startsWith("api")){
							// Reached for tokens without the api prefix, such as x1, which are
							// cleared so they work only once. A token like api1 stays stored.
							user.setSsotoken(null);
							userDAO.save(user);
						}
					} catch (Exception e) {
						// A failed login or save is only logged, and the chain still continues.
						Log.jlog.debug("API SingleSignON Failed", e);
					}
				} else {
					((HttpServletResponse)response).sendError(403);
					// Stops here, so the chain is never called for an unknown ssotoken.
					return;
				}	
			}
			// Checked even after an ssotoken login on the same request.
			final String token = request.getParameter("token");
			if (token != null) {
				final ExternTokenData externtokendata = findExternTokenData(token);
				if(externtokendata!=null){
					((HttpServletRequest)request).getSession(true).setAttribute("externtokendata", externtokendata);
					((HttpServletRequest)request).getSession(true).setAttribute("sessionid", externtokendata.getSessionid());
					((HttpServletRequest)request).getSession(true).setAttribute("token", token);
					// BooleanUtils treats null as neither true nor false, so a null in either flag
					// skips the login. The session attributes above are set regardless.
					if (BooleanUtils.isTrue(externtokendata.getSingleSignOnEnabled()) && BooleanUtils.isFalse(externtokendata.getTokenused())) {
						try {
							login((HttpServletRequest)request, externtokendata.getRecipient(), externtokendata.getPassword());
						
						} catch (Exception e) {
							Log.jlog.debug("Extern SingleSignON Failed", e);
						}	
					}
				}
			}
		}
		chain.doFilter(request, response);
	}

    public void login(HttpServletRequest request, String username, String password) throws Exception {
        SecurityContext context = SecurityContextHolder.getContext();
        try {
            UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(username, password);
            token.setDetails(new WebAuthenticationDetails(request));
            // Any failure here or below clears the thread's authentication and rethrows, leaving
            // no partial login.
            Authentication authentication = authenticationProvider.authenticate(token);
            context.setAuthentication(authentication);
            HttpSession session = request.getSession(true);
            // Storing the context under Spring Security's session key lets later requests in this
            // session load it.
            session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);
        } catch (Exception e) {
            context.setAuthentication(null);
            throw e;
        }
    }

   	private ExternTokenData findExternTokenData(final String token) {
		return baseservice.getSessionAccessor().findExternTokenData(token);
	}

	public ShaPasswordEncoder getEncoder() {
		return encoder;
	}

	public void setEncoder(ShaPasswordEncoder encoder) {
		this.encoder = encoder;
	}

}
