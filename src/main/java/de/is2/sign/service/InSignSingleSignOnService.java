/*
 * Issues single sign-on tokens for users through a JSON POST to /configure/createSSO. The handler
 * passes the request to createToken with an empty prefix. createToken loads or creates the user
 * named by the input id, copies the non-blank profile fields, generates a random token, stores
 * only the encoder's hash of it on the user and returns the plain token. Failures are logged and
 * rethrown, then answered by the base service through the exception handler.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONUserInfo;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/configure/createSSO")
public class InSignSingleSignOnService {

    // cryptographically strong source for the SSO tokens
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    @Autowired
    @Qualifier("userAccessor")
    private UserAccessor userAccessor;

    @Autowired
    private InSignBaseService baseService;

    /**
     * Optional injection: the context need not define a ShaPasswordEncoder bean, and one can also
     * be supplied through setEncoder.
     */
    @Autowired(required = false)
    private ShaPasswordEncoder encoder;

    @ResponseBody
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    @DocumentedType("F\u00fcr einen User ein OTP erstellen f\u00fcr den Login ins Startmodul aus einer Fremdanbindung heraus.")
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public String createTokenRequest(@NotNull @RequestBody JSONUserInfo input) throws Exception {
        return createToken(input, "");
    }

    /**
     * Public so that other code can put its own prefix in front of the token; the prefix becomes
     * part of both the returned token and the hashed value.
     */
    public String createToken(@NotNull @RequestBody JSONUserInfo input, String prefix) throws Exception {
        try {
            User user = userAccessor.loadUser(input.getId());
            // An unknown id creates a new user, so repeated calls for the same id reuse and update
            // one user record.
            if (user == null) {
                user = userAccessor.createUser(input.getId());
            }

            // additionally set some data, if available
            if (StringUtils.isNotBlank(input.getFullName()))
                user.setFullName(input.getFullName());
            // Each field is copied only when it is not blank, so null, empty or whitespace-only
            // input keeps the stored value instead of clearing it.
            if (StringUtils.isNotBlank(input.getSurname()))
                user.setSurname(input.getSurname());
            if (StringUtils.isNotBlank(input.getTitle()))
                user.setTitle(input.getTitle());
            if (StringUtils.isNotBlank(input.getPhone()))
                user.setPhone(input.getPhone());
            if (StringUtils.isNotBlank(input.getEmail()))
                user.setEmail(input.getEmail());
            if (StringUtils.isNotBlank(input.getLanguage()))
                user.setLanguage(input.getLanguage());
            if (StringUtils.isNotBlank(input.getCustomizing()))
                user.setCustomizing(input.getCustomizing());
            if (StringUtils.isNotBlank(input.getRoles()))
                user.setRoles(input.getRoles());
            if (StringUtils.isNotBlank(input.getMetaInfo()))
                user.setMetaInfo(input.getMetaInfo());

            // Start and end of 0 let the generator use the whole character range, filtered to
            // letters and digits, so 32 alphanumeric characters are drawn from TOKEN_RANDOM. With
            // prefix "ab" the token is "ab" followed by those 32 characters, 34 characters in all.
            String ssotoken = prefix + RandomStringUtils.random(32, 0, 0, true, true, null, TOKEN_RANDOM);

            // Only the hash, computed with no salt, is stored on the user. The plain token exists
            // only in the return value and cannot be read back from the user later.
            user.setSsotoken(encoder.encodePassword(ssotoken, null));
            userAccessor.saveUser(user);
            return ssotoken;
        } catch (Exception e) {
            // The input id is logged so the failure can be traced to a user, and the exception is
            // rethrown unchanged to reach handleExceptions.
            Log.jlog.error("Error generation SSO Token for user " + input.getId(), e);
            throw e;
        }

    }

    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
            throws JsonGenerationException, JsonMappingException, IOException {
        this.baseService.handleExceptions(request, response, exp);
    }

    /**
     * @return the encoder
     */
    public ShaPasswordEncoder getEncoder() {
        return encoder;
    }

    /**
     * @param encoder
     *            the encoder to set
     */
    public void setEncoder(ShaPasswordEncoder encoder) {
        this.encoder = encoder;
    }

}
