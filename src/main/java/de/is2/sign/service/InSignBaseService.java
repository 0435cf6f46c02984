/*
 * Provides shared services for web controllers: bean validation that reports violations as a JSON
 * string or a result object, and an exception handler that answers either with a JSON body or with
 * an HTTP error plus session attributes. Most error paths log through logUserErrorWithCode, which
 * pairs a random five-letter code from createErrorMessageCode with a request summary from
 * requestToString; the JSON path always ends in sendJSONResponse. Other helpers derive callback
 * URLs carrying an extern token query parameter, merge configured and per-session GUI properties,
 * flag bundled documents, and reach an optional hotspot bean by reflection. The lazily computed
 * base URL is kept in a field of this singleton and so is shared by all requests.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.accounting.InSignCentralAccountingAdapter;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.converter.InSignExternalPropertiesParser;
import de.is2.sign.security.AccessException;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.hash.Md5Creator;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONExceptionResult;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSpringMessages;
import de.is2.sign.service.rest.json.WifiDirectInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.PersistenceException;
import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.dozer.DozerBeanMapper;
import org.hibernate.exception.GenericJDBCException;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.PropertyResolver;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.WebUtils;

/**
 * Being singleton-scoped, one instance and therefore one cached baseURL value serve every request
 * that reaches this bean.
 */
@Component
@Scope("singleton")
public class InSignBaseService {



	
	
    @Autowired
    @Qualifier("dozerBeanMapper")
    private DozerBeanMapper dozerBeanMapper;

    @Autowired
    @Qualifier("validator")
    private Validator validator;

    @Autowired
    @Qualifier("securityInfo")
    private SecurityInfo securityInfo;

    @Autowired()
    private InSignCentralAccountingAdapter accountingAdapter;    
    
    
    @Autowired
    private SecureRandomFactoryBean secureRandomFactoryBean;

    @Autowired
    @Qualifier("is2MessageSource")
    protected IS2MessageSource messageSource;	


    /**
     * Resolves the values of the User-Interface configuration keys in getFullListGuiProperties.
     */
    @Autowired
    protected PropertyResolver propertyResolver;

    /**
     * Supplies the configuration elements that getFullListGuiProperties scans for the
     * User-Interface tag.
     */
    @Autowired
    private de.is2.sign.configuration.AppConfiguration appConfiguration;
    
    @Value("${devMode}")
    private boolean devMode;
    
    /**
     * Source of the per-session lock objects returned by getSemaphore.
     */
    @Autowired
    @Transient
    private transient SessionSemaphore sema;

    @Autowired
    @Qualifier("sessionAccessor")
    protected SessionAccessor sessionAccessor;

    /**
     * Injected with the same qualifier as messageSource; the exception handlers read their texts
     * through this field, while messages and addModelLanguage use messageSource.
     */
    @Autowired
    @Qualifier("is2MessageSource")
    private IS2MessageSource is2MessageSource;

    /**
     * Cached base URL; once it is non-blank, trySettingBaseUrl returns it without recomputing from
     * later requests.
     */
    private String baseURL;

    /**
     * Gives access to the current request's HTTP session, where getSessionidFromExternToken looks
     * for extern token data.
     */
    @Autowired
    @Qualifier("requestService")
    private RequestService requestService;
    
    /**
     * Supplies the default language that addModelLanguage puts into the model.
     */
    @Autowired
    private ISessionConfigImmutable sessionConfigImmutable;

    /**
     * Used to look up the optional hotspot bean by name in the Wi-Fi direct helpers.
     */
    @Autowired
    private ApplicationContext applicationContext;  
    
    @Autowired
    private InSignExternalPropertiesParser inSignExternalPropertiesParser;
    
    /**
     * Validates a data object and throws a exception in case of validation
     * errors.
     * @param data Data object.
     * @throws ValidationException Thrown if validation errors occur.
     */
    public void validate(Object data) throws ValidationException {
        // Null groups make validateintern call the validator without groups, which checks the
        // default group only.
        validate(data, (Class[])null );
    }

    /**
     * Validates a data object and throws a exception in case of validation
     * errors.
     * @param data Data object.
     * @param groups Validation groups to use for validation.
     * @throws ValidationException Thrown if validation errors occur.
     */    
    public void validate(Object data, Class[] groups) throws ValidationException {
        // A non-null result is the JSON error text built by validateintern, and it becomes the
        // exception message.
        String message = validateintern(data, groups);
        if (message != null) {
            throw new ValidationException(message);
        }
    }
    
    /**
     * Computes the base URL once and caches it: a null request or an already non-blank value
     * returns the cache unchanged. Otherwise the request URI inside the full request URL is
     * replaced by the context path, so a URL ending in /ctx/api/start with URI /ctx/api/start and
     * context path /ctx yields scheme, host and port followed by /ctx. If URL or URI is blank,
     * nothing is cached and the current value, possibly null, is returned.
     */
    public String trySettingBaseUrl(HttpServletRequest request) {
    	if (request == null) {
    		return baseURL;
    	}
    	if (StringUtils.isNotBlank(getBaseURL())) {
    		return baseURL;
    	}
    	String requestURI = request.getRequestURI();
    	if (StringUtils.isNotBlank(request.getRequestURL().toString()) && StringUtils.isNotBlank(requestURI)) {
        	baseURL = request.getRequestURL().toString().replace(requestURI, request.getContextPath());
        	
            Log.jlog.debug(String.format("RequestURL {%s}, RequestURI {%s}, ContextPath {%s}, Base URL {%s}", request.getRequestURL().toString(), requestURI, request.getContextPath(), baseURL));
    	}
    	return baseURL;
    }    

    /**
     * Validates a data object and returns a result object of the specified type.
     * @param data Data object.
     * @param rettype Return type info 
     * @return The result object which contains the error code and error message
     * in case of any validation errors. Otherwise it contains the message "OK"
     * with error code 0.
     */    
    public <T extends JSONResult> T validate(Object data, Class<? extends JSONResult> rettype) {
        // Delegates with no groups, so only the default validation group is checked.
        return validate(data, rettype, null);
    }

    /**
     * Validates a data object and returns a result object of the specified type.
     * This method uses the validation groups specified in {@literal groups}
     * for validation.
     * @param data Data object.
     * @param rettype Return type info 
     * @param groups Validation groups to use for validation.
     * @return The result object which contains the error code and error message
     * in case of any validation errors. Otherwise it contains the message "OK"
     * with error code 0.
     */
    public <T extends JSONResult> T validate(Object data, Class<? extends JSONResult> rettype, Class[] groups) {

        // The try also covers validateintern, so a validator failure and a rettype without an
        // accessible no-argument constructor both end up logged and rethrown as a
        // RuntimeException.
        try {
            JSONResult retinst = rettype.newInstance();
            String message = validateintern(data, groups);
            // Error 1 carries the JSON violation text as message; error 0 carries "OK".
            retinst.setError(message != null ? 1 : 0);
            retinst.setMessage(message != null ? message : "OK");
            // The cast to T is unchecked, so callers must choose a T that matches rettype.
            return (T) retinst;
        } catch (Exception exp) {
            Log.jlog.error(exp);
            throw new RuntimeException("Unable to create JSONResult type", exp);
        }
    }

    /**
     * Returns null when the object has no constraint violations, otherwise a JSON text with one
     * object per violation, for example {"errors":[{"message":"must not be null","path":"name"}]}.
     * Entries follow the iteration order of the Set the validator returns.
     */
    protected String validateintern(Object data, Class[] groups) {

        Set<ConstraintViolation<Object>> validationErrors;
        if (groups != null) {
            validationErrors = getValidator().validate(data, groups);
        }
        else {
            validationErrors = getValidator().validate(data);
        }

        // The violations are joined into a JSON string; the messages and paths are escaped.
        if (!validationErrors.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append("{\"errors\":[");
            // first suppresses the separator before the first entry, so two violations produce
            // exactly one comma.
            boolean first = true;
            for (ConstraintViolation violation : validationErrors) {

                if (!first) {
                    message.append(",");
                }
                first = false;
                message.append("{\"message\":\"" + escapeJson(violation.getMessage()) + "\"");
                message.append(",\"path\":\"" + escapeJson(violation.getPropertyPath()) + "\"}");
            }
            message.append("]}");
            Log.jlog.info("Validierungfehler: " + message);
            return message.toString();
        }
        return null;
    }

    /**
     * Quotes the string form of any object with Jackson's JSON string escaping, so quotes,
     * backslashes and control characters in messages or paths become escape sequences in the
     * hand-built JSON; a null argument becomes the text null.
     */
    private static String escapeJson(Object text) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(text)));
    }

    /**
     * Renders an exception for a non-JSON client: most branches build a message, log it with a
     * fresh error code, append " (code xxxxx)", store title and message in the HTTP session under
     * lastErrortitle and lastErrormessage, and call sendError. Branches are tested in order and
     * the first instanceof match wins. Status is 400 for validation, 599 for access and
     * closed-session cases, and 500 for persistence and all other exceptions. request.getSession()
     * creates an HTTP session if none exists.
     */
    protected void handleExceptionsAsHTML(HttpServletRequest request, HttpServletResponse response, Exception exp) throws IOException {

        if (exp instanceof ValidationException) {
            String msg = "Validation error: " + (exp.getMessage() != null ? exp.getMessage() : exp.toString());
            String code = logUserErrorWithCode(msg, exp, request);
            msg = msg + " (code " + code + ")";
            request.getSession().setAttribute("lastErrortitle", is2MessageSource.getMessage("error.validation.title", request));
            request.getSession().setAttribute("lastErrormessage", msg);
            response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
        }
        else if (exp instanceof AccessDeniedException) {
            // The exception message is used as a message key; when the lookup gives null or empty,
            // getSanitizedMessage falls back to the exception's own text.
            String msg = is2MessageSource.getMessage(exp.getMessage(), request);
            msg = getSanitizedMessage(exp, msg);
            // Logged without a cause, so no stack trace is written for AccessDeniedException,
            // unlike the AccessException branch below.
            String code = logUserErrorWithCode("Access denied: " + msg, null, request);
            msg = msg + " (code " + code + ")";
            request.getSession().setAttribute("lastErrortitle", is2MessageSource.getMessage("error.access.locked.title", request));
            request.getSession().setAttribute("lastErrormessage", msg);
            response.sendError(599, msg);
        }
        else if (exp instanceof AccessException) {
            String msg = is2MessageSource.getMessage(exp.getMessage(), request);
            msg = getSanitizedMessage(exp, msg);
            String code = logUserErrorWithCode("Access denied: " + msg, exp, request);
            msg = msg + " (code " + code + ")";
            request.getSession().setAttribute("lastErrortitle", is2MessageSource.getMessage("error.access.locked.title", request));
            request.getSession().setAttribute("lastErrormessage", msg);
            response.sendError(599, msg);
        }
        else if(exp instanceof SessionAbgeschlossenException){
        	
        	// No error code is generated or logged in this branch; the user sees only the
        	// localized message.
        	String msg = is2MessageSource.getMessage("error.sessionabgeschlossen", request);
        	            	
        	request.getSession().setAttribute("lastErrortitle", is2MessageSource.getMessage("error.sessionabgeschlossen.title", request));
            request.getSession().setAttribute("lastErrormessage", msg);
            response.sendError(599, msg);
        }
        else if (exp instanceof PersistenceException) {
            String msg;
            // When the persistence failure wraps a GenericJDBCException, the text of its
            // underlying cause (or of the wrapper itself) is shown directly instead of a
            // message-source lookup.
            if ((exp.getCause() != null) && (exp.getCause() instanceof GenericJDBCException)) {
                GenericJDBCException jdbcEx = (GenericJDBCException) exp.getCause();
                msg = "Database error: " +
                       (jdbcEx.getCause() != null ? jdbcEx.getCause().getLocalizedMessage() : jdbcEx.getLocalizedMessage());
            }
            else {
                msg = is2MessageSource.getMessage(exp.getMessage(), request);
                msg = getSanitizedMessage(exp, msg);
            }
            String code = logUserErrorWithCode("Database error: " + msg, exp, request);
            msg = msg + " (code " + code + ")";
            request.getSession().setAttribute("lastErrortitle", is2MessageSource.getMessage("error.database.title", request));
            request.getSession().setAttribute("lastErrormessage", msg);
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg);
        }
        else {
            // Unclassified exceptions are logged twice: here as a warning, and again with the code
            // inside logUserErrorWithCode.
            Log.jlog.warn("Error handling http request", exp);
            String msg = (exp.getMessage() != null ? exp.getMessage() : exp.toString());
            String code = logUserErrorWithCode(msg, exp, request);
            msg = msg + " (code " + code + ")";
            // Uses a fixed title text here instead of a message-source lookup.
            request.getSession().setAttribute("lastErrortitle", "Es ist ein interner Fehler aufgetreten");
            request.getSession().setAttribute("lastErrormessage", msg);
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg);
        }
    }

    /**
     * Handles exceptions in the REST layer.
     * @param exp Exception object.
     */
    protected void handleExceptionsAsJSON(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {

        // JSON counterpart of handleExceptionsAsHTML with the same branch order, but without a
        // branch of its own for the closed-session exception. Every branch logs with a fresh code,
        // appends it to the message and passes one value as both HTTP status and JSON error field
        // to sendJSONResponse: 400 for validation, 599 for both access types, 500 otherwise.
        if (exp instanceof ValidationException) {
            String msg = "Validation error: " + (exp.getMessage() != null ? exp.getMessage() : exp.toString());
            String code = logUserErrorWithCode(msg, exp, request);
            msg = msg + " (code " + code + ")";
            sendJSONResponse(request, response, exp, 400, 400, msg);
        }
        else if (exp instanceof AccessDeniedException) {
            String msg = is2MessageSource.getMessage(exp.getMessage(), request);
            msg = getSanitizedMessage(exp, msg);
            // As in the HTML handler, AccessDeniedException is logged without its stack trace; the
            // log line here has no "Access denied: " prefix.
            String code = logUserErrorWithCode(msg, null, request);
            msg = msg + " (code " + code + ")";
            sendJSONResponse(request, response, exp, 599, 599, msg);
        }
        else if (exp instanceof AccessException) {
            String msg = is2MessageSource.getMessage(exp.getMessage(), request);
            msg = getSanitizedMessage(exp, msg);
            String code = logUserErrorWithCode(msg, exp, request);
            msg = msg + " (code " + code + ")";
            sendJSONResponse(request, response, exp, 599, 599, msg);
        }
        else if (exp instanceof PersistenceException) {
            String msg;
            if ((exp.getCause() != null) && (exp.getCause() instanceof GenericJDBCException)) {
                GenericJDBCException jdbcEx = (GenericJDBCException) exp.getCause();
                msg = "Database error: " +
                       (jdbcEx.getCause() != null ? jdbcEx.getCause().getLocalizedMessage() : jdbcEx.getLocalizedMessage());
            }
            else {
                msg = is2MessageSource.getMessage(exp.getMessage(), request);
                msg = getSanitizedMessage(exp, msg);
            }
            String code = logUserErrorWithCode(msg, exp, request);
            msg = msg + " (code " + code + ")";
            sendJSONResponse(request, response, exp, 500, 500, msg);
        }
        else {
            String msg;
            // Unlike the HTML handler, which shows the raw message, unclassified messages are
            // treated as message keys here; a null message becomes the literal text Null.
            if (exp.getMessage() != null) {
                msg = is2MessageSource.getMessage(exp.getMessage(), request);
                msg = getSanitizedMessage(exp, msg);
            }
            else {
                msg = "Null";
            }
            String code = logUserErrorWithCode(msg, exp, request);
            msg = msg + " (code " + code + ")";
            sendJSONResponse(request, response, exp, 500, 500, msg);
        }
    }

    /**
     * Returns msg unchanged unless it is null or empty. Otherwise the first non-blank of localized
     * message and plain message is used, with toString() as the last resort, so the result is
     * never null for a non-null exception.
     */
    protected String getSanitizedMessage(Exception exp, String msg) {
        if (msg == null || msg.equalsIgnoreCase("")) {
            if(StringUtils.isNotBlank(exp.getLocalizedMessage())){
                msg = exp.getLocalizedMessage();
            }
            else if(StringUtils.isNotBlank(exp.getMessage())){
                msg = exp.getMessage();
            }
            else{
                msg = exp.toString();
            }
        }   
        return msg;
    }

    /**
     * Sends a JSONResponse.
     */    
    public void sendJSONResponse(HttpServletRequest request, HttpServletResponse response, Exception exp, int httpStatus, int jsonStatus, String message) throws IOException, JsonGenerationException, JsonMappingException {
    	// Writes a JSONExceptionResult body and records the message in the HTTP session. Status
    	// and content type are set before getWriter is called so that they apply to the written
    	// body.
    	response.setStatus(httpStatus);
    	response.setContentType("application/json");
        JSONExceptionResult value = new JSONExceptionResult();
    	value.setError(jsonStatus);
    	// When no message is given, the exception's localized message is used; if that is blank
    	// too, getSanitizedMessage falls back to the plain message or toString().
    	String msgnohtml = (message != null ? message : getSanitizedMessage(exp, exp.getLocalizedMessage()));
    	// Markup is turned into plain text in this order: <p> and any <br...> become ". ",
    	// remaining tags are dropped, and newlines become ". ". For example, Error<p>Retry<br/>now
    	// followed by a newline gives "Error. Retry. now. ". The first two replacements must run
    	// before the general tag pattern, which would otherwise delete those tags without a
    	// separator.
    	msgnohtml = msgnohtml.replaceAll("<p>", ". ");
    	msgnohtml = msgnohtml.replaceAll("<br.*?>", ". ");
    	msgnohtml = msgnohtml.replaceAll("\\<.*?\\>", "");
    	msgnohtml = msgnohtml.replaceAll("\n", ". ");
    	value.setMessage(msgnohtml);
    	// trace always carries the exception's localized message, which may be null, regardless of
    	// the message argument.
    	value.setTrace(exp.getLocalizedMessage());
        ObjectMapper mapper = new ObjectMapper();
        mapper.writeValue(response.getWriter(), value);

        // The session keeps the unstripped message argument, which is null when one of the
        // overloads without a message was used. The title is set to the same fixed text for every
        // status.
        request.getSession().setAttribute("lastErrormessage", message);
        request.getSession().setAttribute("lastErrortitle", "Sitzung abgelaufen");

    }

    public void sendJSONResponse(HttpServletRequest request, HttpServletResponse response, Exception exp, int httpStatus, int jsonStatus) throws IOException, JsonGenerationException, JsonMappingException {
        // A null message makes the visible text come from the exception through
        // getSanitizedMessage.
        sendJSONResponse(request, response, exp, httpStatus, jsonStatus, null);
    }

    public void sendJSONResponse(HttpServletRequest request, HttpServletResponse response, Exception exp, int status) throws IOException, JsonGenerationException, JsonMappingException {
        // Uses one status for both the HTTP response and the JSON error field.
        sendJSONResponse(request, response, exp, status, status);
    }    
    /**
     * Handles exceptions during request processing in controllers
     * @param exp Exception Information.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        // Callers that isAjax recognizes get a JSON body; all others get an HTTP error via
        // sendError.
        if (isAjax(request)) {
            handleExceptionsAsJSON(request, response, exp);
        } else {
            handleExceptionsAsHTML(request, response, exp);
        }
    }

    /**
     * True for the header X-Requested-With: XMLHttpRequest or an Accept header that starts with
     * application/json. Only the prefix is checked, so an Accept value of text/html,
     * application/json does not match.
     */
    protected boolean isAjax(HttpServletRequest request) {
       return "XMLHttpRequest".equals(request.getHeader("X-Requested-With")) || 
           (request.getHeader("accept") != null && request.getHeader("accept").startsWith("application/json"));
    }    
    


    /**
     * Alphabet of 24 letters from which error codes are drawn; its length is the modulus used in
     * createErrorMessageCode.
     */
    public static final String errorcodecharset = "abcdefghjkmnopqrstuvwxyz";
    /**
     * Creates an error code
     * @return The error code as a string. 
     */
    public String createErrorMessageCode() {
        // Draws five random bytes and maps each to one letter by absolute value modulo 24, giving
        // 24^5 = 7,962,624 possible codes. The byte is widened to int before Math.abs, so -128
        // becomes 128 and maps to index 8 (j) instead of a negative index; a byte of -7 maps to
        // index 7 (h).
        byte[] buf = new byte[5];
        try {
            secureRandomFactoryBean.getObject().nextBytes(buf);
            StringBuffer out = new StringBuffer();
            for (byte element : buf) {
                out.append(errorcodecharset.charAt(Math.abs(element) % errorcodecharset.length()));
            }
            return out.toString();
        } catch (Exception e) {
            Log.jlog.error(e);
            throw new RuntimeException("unable to create error code.", e);
        }
    }

    /**
     * This creates an error code which can be displayed to the user and writes
     * the error message along with the error code to the log.
     * @param message The error message.
     * @param cause Exception cause
     * @return The error code.
     */
    public String logUserErrorWithCode(String message, Throwable cause, HttpServletRequest request) {

        // The code is generated first so that the same value appears in the log line and in the
        // returned string, which callers append to the user-visible message. The request summary
        // is built only for a non-null request, and a non-null cause adds its stack trace to the
        // log.
        String code = createErrorMessageCode();
        String requestStr = "";
        if (request != null) {
            requestStr = requestToString(request);
        }
        if (cause != null) {
            Log.jlog.error(message + "(code " + code + ") for request " + requestStr, cause);
        }
        else {
            Log.jlog.error(message + "(code " + code + ") for request " + requestStr);
        }
        return code;
    }

    /**
     * Builds a one-line request summary of the form
     * uri=...?query;client=...;session=...;headers=...;payload=..., skipping absent parts.
     * getSession(false) is used so that logging never creates an HTTP session.
     */
    protected String requestToString(HttpServletRequest request) {

    	if (request == null) {
    		return "";
    	}
        StringBuilder msg = new StringBuilder();
        msg.append("uri=").append(request.getRequestURI());
        String queryString = request.getQueryString();
        if (queryString != null) {
            msg.append('?').append(queryString);
        }
        String client = request.getRemoteAddr();
        if (StringUtils.isNotBlank(client)) {
            msg.append(";client=").append(client);
        }
        HttpSession session = request.getSession(false);
        if (session != null) {
            msg.append(";session=").append(session.getId());
        } 
        // credentials and cookies are kept out of the log
        HttpHeaders headers = new HttpHeaders();
        // Headers are copied into a separate HttpHeaders before Authorization and Cookie are
        // removed, so the request itself is left unchanged.
        headers.putAll(new ServletServerHttpRequest(request).getHeaders());
        headers.remove(HttpHeaders.AUTHORIZATION);
        headers.remove(HttpHeaders.COOKIE);
        msg.append(";headers=").append(headers);
        // The body can be logged only when a ContentCachingRequestWrapper sits in the wrapper
        // chain, and then only the bytes the application has already read are available.
        ContentCachingRequestWrapper wrapper = WebUtils.getNativeRequest(request, ContentCachingRequestWrapper.class);
        if (wrapper != null) {
        	byte[] buf = wrapper.getContentAsByteArray();
        	if (buf.length > 0) {
        		// At most the first 200000 bytes are decoded, using the request's character
        		// encoding or, when none is set, the servlet default ISO-8859-1. Multipart bodies
        		// are replaced by a marker, and an unknown charset name yields [unknown].
        		int length = Math.min(buf.length, 200000);
        		String payload;
        		try {
        			if (!wrapper.getContentType().contains("multipart")) {
        			payload = new String(buf, 0, length, wrapper.getCharacterEncoding() != null ? wrapper.getCharacterEncoding() : WebUtils.DEFAULT_CHARACTER_ENCODING);
        			}
        			else {
        				payload = "[multipart - not logged]";
        			}
        		}
        		catch (UnsupportedEncodingException ex) {
        			payload = "[unknown]";
        		}
        		msg.append(";payload=").append(payload);
        	}
        }
        return msg.toString();
    }
    
    /**
     * Check for Extern User with MTAN enabled
     * @param session {@link Session}
     * @return Boolean
     */
    public boolean getMtanforExtern(Session session) {
    	// Returns true only when an extern user is authenticated and some extern user of the
    	// session with the same user id has single sign-on enabled and a non-blank SMS recipient.
    	// With no authenticated extern user, or no such match, the result is false.
    	if(securityInfo.getExternUSER()!=null){    		
    		AutenticatedExternUser externUSER = securityInfo.getExternUSER();
    		Set<ExternUser> externUserList = session.getExternUserList();
    		for (ExternUser user : externUserList) {
    			if(user.getUserid().equals(externUSER.getExternTokenData().getUserid())){
    				
    				if(user.getSingleSignOnEnabled() && StringUtils.isNotBlank(user.getRecipientsms())){
    					return true;
    				}
    				
    			}
    		}
    	}    	 	
    	return false;    	    	
    }
    
    /**
     * @param session {@link Session}
     * @return {@link ExternUser}
     */
    public ExternUser getExternuser(Session session){
    	// Looks up the session's extern user by the user id from the current extern token; returns
    	// null when no extern user is authenticated.
    	AutenticatedExternUser externUSER = securityInfo.getExternUSER();
    	if(externUSER!=null){
    		String idExternUser = externUSER.getExternTokenData().getUserid();
    		return session.findExternUser(idExternUser);
    	}
    	return null;
	}


	/**
	 * Returns the server side callback URL. If an extern user is given,
	 * its token will be added as a query parameter to the result.
	 * @param session Session data.
	 * @param externUser External user data
	 * @return Server side callback URL.
	 */
	public String getServerSideCallbackUrl(Session session, ExternUser externUser) {

		// Takes the token from the given extern user, whereas the request-based overload reads it
		// from the HTTP session.
		String serverSideCallBackURL = session.getSessionConfigMutable().getServerSideCallBackURL();
		if (externUser == null) {
	        return serverSideCallBackURL;
		}
		else {
			return addExternTokenAsQueryParameter(serverSideCallBackURL, externUser.getToken());
		}
	}

    /**
     * Returns a callback URL for the client side. If an extern token is set,
     * the token will be added as a query parameter to the result.
     * @param session Session data.
     * @return Client side callback URL.
     */
    public String getClientCallbackUrl(Session session, HttpServletRequest request) {
        // The token comes from the HTTP session attribute token; without one the stored URL is
        // returned as is.
        String clientCallBackUrl = session.getCallbackURL();
        return tryAddingExternTokenAsQueryParameter(clientCallBackUrl, request);
    }
    /**
     * Returns the server side callback URL. If an extern token is set,
     * the token will be added as a query parameter to the result.
     * @param session Session data.
     * @return Server side callback URL.
     */
    public String getServerSideCallbackUrl(Session session, HttpServletRequest request) {

        // Same token handling as getClientCallbackUrl, applied to the configured server-side
        // callback URL.
        String serverSideCallBackURL = session.getSessionConfigMutable().getServerSideCallBackURL();
        return tryAddingExternTokenAsQueryParameter(serverSideCallBackURL, request);
    }        
    
	
	 /**
     * Get localized messages in JSONSpringMessages
     */
    public JSONSpringMessages messages(HttpServletRequest httpRequest) {		
       JSONSpringMessages ret = new JSONSpringMessages();
       ret.setMessages(messageSource.getAllMessages(httpRequest));
	   return ret;
    }
    
    /**
     * Puts the same value under both language and locale: the explicit lang if it is non-blank,
     * else the language part of the client locale from the message source.
     */
    public void addModelLanguage(String lang,ModelMap model, HttpServletRequest httpRequest){
    	if (StringUtils.isBlank(lang)) {
	        model.addAttribute("language", messageSource.getClientLocale(httpRequest).getLanguage());
	        model.addAttribute("locale", messageSource.getClientLocale(httpRequest).getLanguage());
    	} else {
    		model.addAttribute("locale", lang);
    		model.addAttribute("language", lang);
    	}
	    String languageDefault = sessionConfigImmutable.getLanguageDefault();
		model.addAttribute("languageDefault", languageDefault);
    
	    // languageAvailable is the comma-joined list of available language keys with all spaces
	    // removed. For example, keys de and en give de,en in map iteration order, and deleteCharAt
	    // drops the trailing comma.
	    StringBuilder sb = new StringBuilder();
		Map<String,Locale> availableLanguages = messageSource.getAvailableLanguages();
		for(String language: availableLanguages.keySet()){
	    	sb.append(language);
	    	sb.append(",");
	    }
		sb.deleteCharAt(sb.length()-1);
		
		model.addAttribute("languageAvailable", sb.toString().replaceAll(" ", ""));    	
    }
    
	/**
	 * Retrieves the list of GUI properties (both hardcoded and customized one). 
	 * 
	 * @param session current session
	 * @return a map of gui properties
	 * @throws IOException general exception
	 */
	public Map<String, String> getFullListGuiProperties(Session session) throws IOException {
    	// Builds a map from camel-cased property names to values. It first adds every
    	// User-Interface configuration element with its value from the property resolver, then the
    	// session's GUI properties JSON, whose entries replace defaults of the same name. A key
    	// such as gui.show.logo becomes guiShowLogo: capitalizing after each dot gives
    	// Gui.Show.Logo, removing the dots gives GuiShowLogo, and the first letter is lowered.
    	HashMap<String, String> fullpropertieList = new HashMap<String, String>();
 		
    	for (ConfigurationElement elem : appConfiguration.getConfigurationElement()) {
			if (elem.getTag().equals("User-Interface")) {
				String capitalize = WordUtils.capitalize(elem.getKey(), '.').replaceAll("\\.","");
				String capitalizeforJS = Character.toLowerCase(capitalize.charAt(0)) + capitalize.substring(1);
				// The value is null when the key is not set in the environment, and that null is
				// stored as is.
				String value = propertyResolver.getProperty(elem.getKey());
				fullpropertieList.put(capitalizeforJS, value);
			}
		}
    	if(Log.jlog.isDebugEnabled()){

    	}
		
    	if (session.getSessionConfigMutable() != null) {		
			if (session.getSessionConfigMutable().getGuiProperties() != null) {
				// The session's GUI properties are a JSON object parsed into a Map; parse failures
				// reach the caller as IOException.
				Map<String, Object> sessionProps = new ObjectMapper().readValue(session.getSessionConfigMutable().getGuiProperties(), Map.class);
				if(sessionProps!=null){
					for (Map.Entry<String, Object> entry : sessionProps.entrySet()) {
						// Entries with an empty-string value are skipped and keep the configured
						// default, while a JSON null overrides it with null. Other values are
						// stored via toString, so numbers and booleans become text.
						if (!"".equals(entry.getValue())) {
							String capitalize = WordUtils.capitalize(entry.getKey(), '.').replaceAll("\\.","");
							String capitalizeforJS = Character.toLowerCase(capitalize.charAt(0)) + capitalize.substring(1);

							fullpropertieList.remove(capitalizeforJS);
							fullpropertieList.put(capitalizeforJS, entry.getValue() != null ? entry.getValue().toString() : null);
						}
					}
				}
			}
		}
    	if(Log.jlog.isDebugEnabled()){

    	}
		return fullpropertieList;
	}    
	    
	/**
	 * When the current HTTP session holds extern token data bound to a different session id, that
	 * id replaces the requested one. Otherwise the argument is returned unchanged, including when
	 * no token data is present.
	 */
	public String getSessionidFromExternToken(String sessionid){
		
		ExternTokenData tokendata = (ExternTokenData) requestService.getSessionfromCurrentRequest().getAttribute("externtokendata");
		if(tokendata!=null && !tokendata.getSessionid().equals(sessionid)){
			return tokendata.getSessionid();
		}
			
		return sessionid;
	}	
	
	public Session getSession(String sessionid){		
		return sessionAccessor.getSession(sessionid);
	}	
	
    private String tryAddingExternTokenAsQueryParameter(String url, HttpServletRequest request) {
    	// The URL is returned unchanged when no token is found.
    	Object externToken = tryFindingExternToken(request);
    	if (externToken == null) {
    		return url;
    	}
    	return addExternTokenAsQueryParameter(url, externToken);
    }
    
    private Object tryFindingExternToken(HttpServletRequest request) {
    	if (request == null) {
    		return null;
    	}
    	// request.getSession() creates an HTTP session if none exists, so even a lookup that finds
    	// no token may create one.
    	return request.getSession().getAttribute("token");
    }
    
    private String addExternTokenAsQueryParameter(String url, Object externToken) {
    	UriComponentsBuilder baseUriComponents;
    	// A URL that UriComponentsBuilder cannot parse is returned unchanged and without the
    	// token.
    	try {
    		baseUriComponents = UriComponentsBuilder.fromUriString(url);
    	}
    	catch (IllegalArgumentException e) {
    		return url;
    	}
    	String nameQueryParam_externToken = "externToken";
		// externToken is appended after any existing parameters and the result is encoded. For
		// example, a URL ending in /cb?a=1 with token t ends in /cb?a=1&externToken=t.
		baseUriComponents.queryParam(nameQueryParam_externToken, externToken);
    	return baseUriComponents.build().encode().toUriString();
    }    
    
    public Object getSemaphore(String sessionID){
    	// Delegates to the shared SessionSemaphore for the lock object that belongs to the session
    	// id.
    	return sema.get(sessionID) ;
    }
    
    /**
     * Compares all MD5 Ids from Documents with all ids immitted with the call
     * @param keys List of Strings
     * @param session Corresponding Session
     */
    public void bundelDoc(ArrayList<String> keys, Session session){
        // Marks each document of the session as shown in the bundle when keys contain either its
        // id or its 8-character MD5 hash, and as hidden otherwise. Every document's flag is set on
        // each call, so earlier settings are overwritten.
        @SuppressWarnings("unchecked")
        Set<Document> documentList = session.getDocumentList();
        for (Document doc : documentList) {
            String id = doc.getId();
            String create8CharMD5Hash = Md5Creator.create8CharMD5Hash(id);
            if(!keys.contains(id)){
            	if(!keys.contains(create8CharMD5Hash)){
            		doc.setShowBundelDoc(false);
            		continue;
            	}
            }
            doc.setShowBundelDoc(true);
        }
    }
    
    public JSONBasicResult terminateWifidirect(){
    	// The hotspot service is optional: without a bean definition of that name, null is
    	// returned. Otherwise the method is looked up on the bean's target class, which AopUtils
    	// resolves behind any proxy, and invoked on the bean itself. getDeclaredMethod finds only
    	// methods declared directly on that class, not inherited ones. Reflection failures,
    	// including exceptions thrown by the invoked method, are logged and turn into null.
    	try {
    		Log.jlog.debug("Terminate Wifi-Direct");
    		if(!applicationContext.containsBeanDefinition("inSignHotspotService")){
    			return null;
    		}
    		Object bean = applicationContext.getBean("inSignHotspotService");
    		Class<?> classObject = AopUtils.getTargetClass(bean); 
			Method method = classObject.getDeclaredMethod("terminateWifi");
			return (JSONBasicResult) method.invoke(bean);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			Log.jlog.error(e);
		}
    	return null;
    }
    

    public JSONBasicResult activateWifidirect(boolean activate){
    	// Same reflective pattern as terminateWifidirect; the flag is matched against a parameter
    	// of primitive type boolean.
    	try {
    		Log.jlog.debug("Setting Wifi-Direct active: "+activate);
    		if(!applicationContext.containsBeanDefinition("inSignHotspotService")){
    			return null;
    		}
    		Object bean = applicationContext.getBean("inSignHotspotService");
    		Class<?> classObject = AopUtils.getTargetClass(bean); 
			Method method = classObject.getDeclaredMethod("setWifidirectActive",boolean.class);
			return (JSONBasicResult) method.invoke(bean,activate);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			Log.jlog.error(e);
		}
    	return null;
    }
        
    
    public WifiDirectInfo getWifiDirectInfo(){
    	// Unlike the other hotspot calls, a missing bean or a reflective failure yields a
    	// WifiDirectInfo with error 1 instead of null.
    	try {
    		if(applicationContext.containsBeanDefinition("inSignHotspotService")){
	    		Object bean = applicationContext.getBean("inSignHotspotService");
	    		Class<?> classObject = AopUtils.getTargetClass(bean); 
				Method method = classObject.getDeclaredMethod("getWifiDirectInfo");
				return (WifiDirectInfo) method.invoke(bean);
    		}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			Log.jlog.error(e);
		}
    	WifiDirectInfo ret = new WifiDirectInfo();
    	ret.setError(1);
		return ret;
    }
    
    
    public JSONBasicResult setupWifidirect(String id, String name){
    	// Same reflective pattern, looking up a method with two String parameters; a missing bean
    	// or a failure gives null.
    	try {
    		Log.jlog.debug("Setting up Wifi-Direct ID: "+id+" Name: "+name);
    		if(!applicationContext.containsBeanDefinition("inSignHotspotService")){
    			return null;
    		}
    		Object bean = applicationContext.getBean("inSignHotspotService");
    		Class<?> classObject = AopUtils.getTargetClass(bean); 
			Method method = classObject.getDeclaredMethod("setupWifidirect",String.class, String.class);
			return (JSONBasicResult) method.invoke(bean,id,name);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			Log.jlog.error(e);
		}
    	return null;
    }    
    
    public String getInstallerVersion(){
    	// Returns an empty string when the hotspot bean is missing or the call fails; a null
    	// returned by the target method is passed through.
    	String ret="";
    	try {
    		if(applicationContext.containsBeanDefinition("inSignHotspotService")){
    			Object bean = applicationContext.getBean("inSignHotspotService");
    			Class<?> classObject = AopUtils.getTargetClass(bean); 
    			Method method = classObject.getDeclaredMethod("getInstallerVersion");
    			ret = (String) method.invoke(bean);
    		}
    	} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
    			| InvocationTargetException e) {
    		Log.jlog.error("Failed to get Installer Version",e);
    	}
    	return ret;
    }

    /**
     * Appends to the caller's list without clearing it: only documents flagged must-be-read when
     * sendMustberead is true, otherwise every session document.
     */
    public void filterDocuments(boolean sendMustberead, Session session, List<Document> filteredDocs) {
        if(sendMustberead){
        	for (Document doc : session.getDocumentList()) {
        		if(doc.isMustberead()){
        			filteredDocs.add(doc);
        		}
        	}
        }
        else{
        	filteredDocs.addAll(session.getDocumentList());
        }
    }

	public de.is2.sign.converter.InSignExternalPropertiesParser.CSSConfig getCustomerStyles(Session session) {
		return inSignExternalPropertiesParser.getCustomerStyles(session);
	}    


	public void setDozerBeanMapper(DozerBeanMapper dozerBeanMapper) {
		this.dozerBeanMapper = dozerBeanMapper;
	}
	public DozerBeanMapper getDozerBeanMapper() {
		return dozerBeanMapper;
	}
	public void setValidator(Validator validator) {
		this.validator = validator;
	}
	public Validator getValidator() {
		return validator;
	}
	public void setSecurityInfo(SecurityInfo securityInfo) {
		this.securityInfo = securityInfo;
	}
	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}
	public void setAccountingAdapter(InSignCentralAccountingAdapter accountingAdapter) {
		this.accountingAdapter = accountingAdapter;
	}
	public InSignCentralAccountingAdapter getAccountingAdapter() {
		return accountingAdapter;
	}
	public IS2MessageSource getMessageSource() {
		return messageSource;
	}
	public void setMessageSource(IS2MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	public PropertyResolver getPropertyResolver() {
		return propertyResolver;
	}
	public void setPropertyResolver(PropertyResolver propertyResolver) {
		this.propertyResolver = propertyResolver;
	}
	public void setSema(SessionSemaphore sema) {
		this.sema = sema;
	}
	public SessionSemaphore getSema() {
		return sema;
	}
	public void setSessionAccessor(SessionAccessor sessionAccessor) {
		this.sessionAccessor = sessionAccessor;
	}
	public SessionAccessor getSessionAccessor() {
		return sessionAccessor;
	}
	public IS2MessageSource getIs2MessageSource() {
		return is2MessageSource;
	}
	public void setIs2MessageSource(IS2MessageSource is2MessageSource) {
		this.is2MessageSource = is2MessageSource;
	}
	/**
	 * Returns the cached value, which stays null until trySettingBaseUrl has seen a request with
	 * non-blank URL and URI.
	 */
	public String getBaseURL() {
		return baseURL;
	}
	public RequestService getRequestService() {
		return requestService;
	}
	public ISessionConfigImmutable getSessionConfigImmutable() {
		return sessionConfigImmutable;
	}
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	public InSignExternalPropertiesParser getInSignExternalPropertiesParser() {
		return inSignExternalPropertiesParser;
	}
}
