package de.is2.sign.sms;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * sends SMS messages via a configured HTTP gateway. The request URI and POST body are built from templates defined in the
 * gateway, with the parameter values encoded in the gateway's configured encoding.
 */
@Component
public class HttpGatewayConnector {

	// CHECKSTYLE:OFF
	public final static String DELIM_LEFT = "{";
	public final static String DELIM_RIGHT = "}";
	public final static String PARAM_NAME_ACCOUNT_ID = "id";
	public final static String PARAM_NAME_ACCOUNT_PW = "pw";
	public final static String PARAM_NAME_MESSAGE_RECIPIENT = "dest";
	public final static String PARAM_NAME_MESSAGE_SENDER = "sender";
	public final static String PARAM_NAME_MESSAGE_BODY = "body";
	// CHECKSTYLE:ON

	@Autowired
	@Qualifier("smsRestTemplate")
	private RestTemplate restTemplate;

	/**
	 * send the given SMS, using the given gateway. The final URL is generated from the URL template defined in the Gateway and the properties from the SMS.
	 *
	 * @param gateway    gateway configured to actually send the sms message
	 * @param smsMessage SMS message to send.
	 * @return the response returned by the gateway.
	 */
	public ResponseEntity<String> send(Gateway gateway, Message smsMessage) throws RestClientException, UnsupportedEncodingException {
		// The URI is always built, so even a POST gateway needs a URL template, and its
		// placeholders are expanded too.
		URI expandedUri = buildUri(gateway, smsMessage);

		HttpMethod httpMethod = gateway.getHttpMethod();
		// Throws a NullPointerException when the gateway has no HTTP method set.
		if (httpMethod.equals(HttpMethod.GET)) {
			return doGet(expandedUri, gateway);
		} else if (httpMethod.equals(HttpMethod.POST)) {
			HttpEntity<String> body = buildPostBody(gateway, smsMessage);
			return doPost(expandedUri, body, gateway);
		} else {
			throw new UnsupportedOperationException("HTTP Method for sending SMS message via gateway not supported: " + httpMethod);
		}
	}

	protected ResponseEntity<String> doGet(URI expandedUri, Gateway gateway) {
		return getRestTemplate().exchange(expandedUri, HttpMethod.GET, null, String.class);
	}

	protected ResponseEntity<String> doPost(URI expandedUri, Object requestBody, Gateway gateway) {
		// The shared template's converter list is changed in place, and the new converter is put
		// first so that it wins over the default String converter; the check avoids adding one
		// more on every send.
		if (!hasEncodingConverter(gateway.getEncoding())) {
			getRestTemplate().getMessageConverters().add(0, new StringHttpMessageConverter(
				Charset.forName(gateway.getEncoding())));
		}
		return getRestTemplate().postForEntity(expandedUri, requestBody, String.class);
	}

	protected boolean hasEncodingConverter(String encoding) {
		List<HttpMessageConverter<?>> messageConverters = getRestTemplate().getMessageConverters();
		for (HttpMessageConverter<?> converter : messageConverters) {
			if (converter instanceof StringHttpMessageConverter) {
				Charset charset = ((StringHttpMessageConverter) converter).getDefaultCharset();
				// Compares charsets rather than names, so an alias such as "utf-8" for "UTF-8"
				// matches the converter added on an earlier send.
				if (charset != null && Charset.isSupported(charset.toString()) && charset.equals(Charset.forName(encoding))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * build the required uri, using the specified encoding for all important parts of the message.
	 */
	protected URI buildUri(Gateway gateway, Message smsMessage) throws UnsupportedEncodingException {
		Map<String, String> requestParams = createRequestParams(gateway, smsMessage);

		return expandUriWithEncoding(gateway.getUrlTemplate(), requestParams, gateway.getEncoding());

	}

	/**
	 * build the POST body for the given gateway and message.
	 */
	protected HttpEntity<String> buildPostBody (Gateway gateway, Message smsMessage) throws UnsupportedEncodingException {
		Map<String, String> requestParams = createRequestParams(gateway, smsMessage);
		String body;
		// When encoding is on, values are form-encoded, for example "a b&c" becomes "a+b%26c";
		// otherwise they are inserted raw, which suits non-form content types.
		if (gateway.getPostEncode()) {
			body = expandBodyWithEncoding(gateway.getParameterTemplate(), requestParams, gateway.getEncoding());
		} else {
			body = expandBodyParameters(gateway.getParameterTemplate(), requestParams);
		}
		return buildHttpEntity(body, gateway, smsMessage);
	}

	/**
	 * create the HttpEntity that represents the POST body
	 * @param body body in text form
	 * @param gateway gateway to be used for sending the sms
	 * @param smsMessage sms to be send
	 * @return http entity that represents the POST body for the given arguments.
	 */
	protected HttpEntity<String> buildHttpEntity(String body, Gateway gateway, Message smsMessage) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(gateway.getContentType());
		Map<String, String> additionalRequestHeaders = gateway.getRequestHeader();
		if (null != additionalRequestHeaders) {
			// Uses add rather than set, so a configured header is appended next to an existing
			// value, such as the Content-Type set above, instead of replacing it.
			Iterator<String> keyIterator = additionalRequestHeaders.keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				headers.add(key, additionalRequestHeaders.get(key));
			}
		}
		HttpEntity<String> requestEntity = new HttpEntity<String>(body, headers);
		return requestEntity;
	}

	/**
	 * build the concrete URI, using the template and parameters defined in the gateway-properties. The expanded URI is encoded
	 * in the specified encoding.
	 *
	 * @param uriTemplate URI template with place-holders like i.e. "{id}" or "{body}".
	 * @param params      parameters which will resolve the place-holders in the URI template
	 * @param encoding    encoding of parameter values, to be replaced in the template.
	 */
	protected URI expandUriWithEncoding(String uriTemplate, Map<String, String> params, String encoding) throws UnsupportedEncodingException {
		// Expanding before encoding lets the values be percent-encoded in the gateway charset, so
		// reserved characters in the message text cannot break the URI structure.
		UriComponents baseUriComponents = UriComponentsBuilder.fromUriString(uriTemplate).build();
		UriComponents expandedUriComponents = baseUriComponents.expand(params);
		UriComponents expandedAndEncodedUriComponents = expandedUriComponents.encode(encoding);

		return expandedAndEncodedUriComponents.toUri();
	}

	/**
	 * build the concrete POST body, using the template and parameters defined in the gateway-config: field placeholders in the template will be
	 * replaces with the parameter value, URL encoded in the specified encoding.
	 *
	 * @param bodyTemplate template for the request body. This is a plain text template, with placeholders for params i.e. "user={id}&text={body}"
	 * @param params   request parameters / form data, to be replaced in the template
	 * @param encoding encoding of parameter values, to be replaced in the template.
	 */
	protected String expandBodyWithEncoding(String bodyTemplate, Map<String, String> params, String encoding) throws UnsupportedEncodingException {
		Map<String, String> encodedParams = encodeBodyParameters(params, encoding);
		return expandBodyParameters(bodyTemplate, encodedParams);
	}

	/**
	 * encode the parameters in the given map for usage within an URI, using the given encoding.
	 * @param params   request parameters / form data, to be replaced in the template
	 * @param encoding encoding of parameter values, to be replaced in the template.
	 */
	protected Map<String, String> encodeBodyParameters(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
		Map<String, String> encodedParams = new HashMap<String, String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// URLEncoder throws a NullPointerException on a null value, so every account and
			// message field must be set when POST encoding is on.
			String encodedValue = URLEncoder.encode(param.getValue(), encoding);
			encodedParams.put(param.getKey(), encodedValue);
		}
		return encodedParams;
	}

	/**
	 * Only the five known names are replaced; any other {name} in the template stays as it is, and
	 * a null value makes String.replace throw.
	 */
	protected String expandBodyParameters(String template, Map<String, String> params) {
		String updatedTemplate = template;

		List<String> templateVariables = getTemplateVariables();
		for (String templateVariable : templateVariables) {
			String valueToSet = params.get(templateVariable);
			String valueToReplace = addVariableDelimiters(templateVariable);
			// Values are substituted in list order, so a value containing a later placeholder such
			// as "{body}" would itself be replaced.
			updatedTemplate = updatedTemplate.replace(valueToReplace, valueToSet);
		}

		return updatedTemplate;
	}

	/**
	 * add the variable delimiters to a template variable name: templateVariable -> {templateVariable} (with DELIM_LEFT and DELIM_RIGHT as defined).
	 */
	protected String addVariableDelimiters(String templateVariable) {
		return DELIM_LEFT + templateVariable + DELIM_RIGHT;
	}

	/**
	 * return the list of variables that can be used in templates to replace them with msg params.
	 */
	protected List<String> getTemplateVariables() {
		List<String> variables = new ArrayList<String>();

		variables.add(PARAM_NAME_ACCOUNT_ID);
		variables.add(PARAM_NAME_ACCOUNT_PW);
		variables.add(PARAM_NAME_MESSAGE_SENDER);
		variables.add(PARAM_NAME_MESSAGE_RECIPIENT);
		variables.add(PARAM_NAME_MESSAGE_BODY);

		return variables;
	}

	/**
	 * create the generic request params that are needed within the gateway uri or body.
	 */
	protected Map<String, String> createRequestParams(Gateway gateway, Message smsMessage) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_NAME_ACCOUNT_ID, gateway.getAccountId());
		params.put(PARAM_NAME_ACCOUNT_PW, gateway.getAccountPassword());
		params.put(PARAM_NAME_MESSAGE_SENDER, smsMessage.getSender());
		params.put(PARAM_NAME_MESSAGE_RECIPIENT, smsMessage.getRecipient());
		params.put(PARAM_NAME_MESSAGE_BODY, smsMessage.getBody());
		return params;
	}

	/**
	 * opens a socket connection to the URL given by the configuration to test if we can send SMS via the gateway.
	 */
	public void checkConnect (Gateway gateway) throws Exception {
		if (StringUtils.isBlank(gateway.getUrlTemplate())) {
			return;
		}
		URL url = new URL(gateway.getUrlTemplate());
		// Only proves a TCP connection can be opened; no HTTP request is sent, and no proxy from
		// SmsConfiguration is used.
		Socket socket = new Socket(url.getHost(), (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
		socket.getInputStream().close();
		socket.close();
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

}
