package de.is2.sign.sms;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * check if the response given back by the gateway can be considered as success.
 *
 * For this the response code and the response body are checked against a list of known/configured good values.
 *
 */
@Component
public class HttpGatewayResponseValidator implements Validator, PropertyReloadingWatcher {

	/**
	 * An empty pattern matches only an empty body, because matches() needs the whole body to
	 * match.
	 */
	public static final String DEFAULT_PATTERN = "";

	/**
	 * regexp for matching successful sms submitting - depends on the adapter we use.
	 */
	@Value("${sms.gateway.response.ok.regex}")
	private String regexGoodResponseBody;

	/**
	 * List of HTTP status codes representing the successful submission of the SMS message.
	 */
	@Value("${sms.gateway.response.ok.httpstatus}")
	private String[] httpStatusesGoodResponse;

	private Pattern patternGoodResponseBody;

	@Override
	public boolean supports (Class<?> clazz) {
		return ResponseEntity.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate (Object target, Errors errors) {
		@SuppressWarnings ("unchecked")
		ResponseEntity<String> response = (ResponseEntity<String>) target;
		Log.jlog.debug("checking response from SMS-gateway: " + response);
		// Both checks always run, so one response can record both a status error and a body error.
		validateByResponseStatus(response.getStatusCode(), errors);
		validateByResponseBody(response.getBody(), errors);
	}

	/**
	 * validate that a good body has been returned from the service provider.
	 */
	protected void validateByResponseBody(String responseBody, Errors errors) {
		// A missing body is treated as empty, so it passes only when the pattern accepts the empty
		// string.
		if (responseBody == null) {
			responseBody = "";
		}
		Matcher matcher = getPatternGoodResponseBody().matcher(responseBody);
		Log.jlog.debug("checking response body [" + responseBody + "] with matcher " + matcher);
		// matches() needs the whole body to match; a pattern meant to find a fragment needs
		// leading and trailing ".*".
		boolean responseValid = matcher.matches();
		if (!responseValid) {
			errors.rejectValue("body", "response.unsuccessful.body",
				"response body " + responseBody + " must match " + matcher);
		}
	}

	/**
	 * validate that the status code returned from the performed http request is one of the configured good statuses.
	 */
	protected void validateByResponseStatus(HttpStatus responseStatus, Errors errors) {
		String[] goodStatuses = getHttpStatusesGoodResponse();
		Log.jlog.debug("checking response status : received status " + responseStatus + ", good statuses are " + ArrayUtils.toString(goodStatuses));
		// The status is compared by its toString form, so the configured values must use that same
		// form, not bare numbers, unless they match it.
		boolean statusValid = ArrayUtils.contains(goodStatuses, responseStatus.toString());
		if (!statusValid) {
			errors.rejectValue("statusCode", "response.unsuccessful.status",
				"response status must be one of " + ArrayUtils.toString(goodStatuses));
		}
	}

	/**
	 * the default implementation caches the pattern until the properties are reloaded.
	 */
	protected Pattern getPatternGoodResponseBody () {
		// The cached field is reset by propertiesRealoded without synchronization, so a concurrent
		// call may rebuild the pattern twice, which is harmless.
		if (patternGoodResponseBody == null) {
			patternGoodResponseBody = buildPattern(regexGoodResponseBody);
		}
		return patternGoodResponseBody;
	}

	protected Pattern buildPattern (String regexGoodResponse) {
		Pattern defaultPattern = Pattern.compile(DEFAULT_PATTERN);
		if (StringUtils.isBlank(regexGoodResponse)) {
			return defaultPattern;
		} else {
			try {
				return Pattern.compile(regexGoodResponse);
			} catch (PatternSyntaxException e) {
				Log.jlog.debug("illegal pattern for property sms.gateway.response.ok.regex: "
					+ regexGoodResponse, e);
				return defaultPattern;
			}
		}
	}

	@Override
	public void propertiesRealoded () {
		patternGoodResponseBody = null;
	}

	public String getRegexGoodResponseBody() {
		return regexGoodResponseBody;
	}

	public void setRegexGoodResponseBody(String regexGoodResponseBody) {
		this.regexGoodResponseBody = regexGoodResponseBody;
	}

	public String[] getHttpStatusesGoodResponse() {
		return httpStatusesGoodResponse;
	}

	public void setHttpStatusesGoodResponse(String[] httpStatusesGoodResponse) {
		this.httpStatusesGoodResponse = httpStatusesGoodResponse;
	}

}
