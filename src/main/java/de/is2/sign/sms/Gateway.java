/*
 * Holds the settings for one HTTP SMS gateway as a mutable bean, with value equality over all nine
 * fields. HttpGatewayConnector reads it on each send. The HTTP method picks GET or POST. The URL
 * and parameter templates are filled with the account fields and the message's sender, recipient
 * and body. The encoding drives escaping, and the content type and extra headers are applied to
 * POST requests. No field is validated here, and setters store values as given.
 */
package de.is2.sign.sms;

import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * configuration object for a sms gateway to communicate with.
 */
public class Gateway {
	/**
	 * HttpGatewayConnector.send dispatches only GET and POST; any other method makes it throw
	 * UnsupportedOperationException.
	 */
	private HttpMethod httpMethod;
	/**
	 * Set as the Content-Type header of the POST entity; GET requests ignore it.
	 */
	private MediaType contentType;
	/**
	 * Template with placeholders {id}, {pw}, {sender}, {dest} and {body}, expanded and
	 * percent-encoded into the request URI; checkConnect also parses it as a URL to find host and
	 * port, and skips the check when it is blank.
	 */
	private String urlTemplate;
	/**
	 * POST body template using the same placeholders, filled by plain text replacement rather than
	 * URI expansion.
	 */
	private String parameterTemplate;
	/**
	 * Value substituted for the {id} placeholder.
	 */
	private String accountId;
	/**
	 * Value substituted for the {pw} placeholder.
	 */
	private String accountPassword;
	/**
	 * Charset name used for URI encoding, for URLEncoder on body values and for the
	 * StringHttpMessageConverter added before a POST, so it must be a name Charset.forName
	 * accepts.
	 */
	private String encoding;
	/**
	 * When true, each body value is URL-encoded before substitution, e.g. "a b&c" becomes
	 * "a+b%26c"; when false, values are inserted verbatim.
	 */
	private Boolean postEncode;
	/**
	 * Extra headers added to POST requests only, one value per header name.
	 */
	private Map<String, String> requestHeader;

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public MediaType getContentType() {
		return contentType;
	}

	public String getUrlTemplate() {
		return urlTemplate;
	}

	public String getParameterTemplate() {
		return parameterTemplate;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountPassword() {
		return accountPassword;
	}

	public String getEncoding() {
		return encoding;
	}

	public Boolean getPostEncode() {
		return postEncode;
	}

	public Map<String, String> getRequestHeader() {
		return requestHeader;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setContentType(MediaType contentType) {
		this.contentType = contentType;
	}

	public void setUrlTemplate(String urlTemplate) {
		this.urlTemplate = urlTemplate;
	}

	public void setParameterTemplate(String parameterTemplate) {
		this.parameterTemplate = parameterTemplate;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setAccountPassword(String accountPassword) {
		this.accountPassword = accountPassword;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setPostEncode(Boolean postEncode) {
		this.postEncode = postEncode;
	}

	/**
	 * The map is stored by reference, so later changes to the caller's map show through here and
	 * also change equals and hashCode.
	 */
	public void setRequestHeader(Map<String, String> requestHeader) {
		this.requestHeader = requestHeader;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Gateway)) {
			return false;
		}
		final Gateway other = (Gateway) o;
		// Lets a subclass that overrides canEqual refuse equality with a plain Gateway, keeping
		// equals symmetric in both directions.
		if (!other.canEqual((Object) this)) {
			return false;
		}
		Object thisHttpMethod = getHttpMethod();
		Object otherHttpMethod = other.getHttpMethod();
		// Each field check treats two nulls as equal and null versus non-null as different; the
		// first differing field ends the comparison with false.
		if (thisHttpMethod == null ? otherHttpMethod != null : !thisHttpMethod.equals(otherHttpMethod)) {
			return false;
		}
		Object thisContentType = getContentType();
		Object otherContentType = other.getContentType();
		if (thisContentType == null ? otherContentType != null : !thisContentType.equals(otherContentType)) {
			return false;
		}
		Object thisUrlTemplate = getUrlTemplate();
		Object otherUrlTemplate = other.getUrlTemplate();
		if (thisUrlTemplate == null ? otherUrlTemplate != null : !thisUrlTemplate.equals(otherUrlTemplate)) {
			return false;
		}
		Object thisParameterTemplate = getParameterTemplate();
		Object otherParameterTemplate = other.getParameterTemplate();
		if (thisParameterTemplate == null ? otherParameterTemplate != null : !thisParameterTemplate.equals(otherParameterTemplate)) {
			return false;
		}
		Object thisAccountId = getAccountId();
		Object otherAccountId = other.getAccountId();
		if (thisAccountId == null ? otherAccountId != null : !thisAccountId.equals(otherAccountId)) {
			return false;
		}
		Object thisAccountPassword = getAccountPassword();
		Object otherAccountPassword = other.getAccountPassword();
		if (thisAccountPassword == null ? otherAccountPassword != null : !thisAccountPassword.equals(otherAccountPassword)) {
			return false;
		}
		Object thisEncoding = getEncoding();
		Object otherEncoding = other.getEncoding();
		if (thisEncoding == null ? otherEncoding != null : !thisEncoding.equals(otherEncoding)) {
			return false;
		}
		Object thisPostEncode = getPostEncode();
		Object otherPostEncode = other.getPostEncode();
		if (thisPostEncode == null ? otherPostEncode != null : !thisPostEncode.equals(otherPostEncode)) {
			return false;
		}
		Object thisRequestHeader = getRequestHeader();
		Object otherRequestHeader = other.getRequestHeader();
		if (thisRequestHeader == null ? otherRequestHeader != null : !thisRequestHeader.equals(otherRequestHeader)) {
			return false;
		}
		return true;
	}

	/**
	 * A subclass adding fields should override this together with equals and hashCode so it only
	 * matches its own type.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof Gateway;
	}

	@Override
	public int hashCode() {
		// Each field folds in as result*59 plus its hash, with 43 for null; with all fields null
		// the result runs 1, 102 (1*59+43), 6061 (102*59+43) and so on for nine fields, wrapping
		// on int overflow. Because the same fields feed equals, equal gateways always hash alike.
		final int PRIME = 59;
		int result = 1;
		Object httpMethodValue = getHttpMethod();
		result = result * PRIME + (httpMethodValue == null ? 43 : httpMethodValue.hashCode());
		Object contentTypeValue = getContentType();
		result = result * PRIME + (contentTypeValue == null ? 43 : contentTypeValue.hashCode());
		Object urlTemplateValue = getUrlTemplate();
		result = result * PRIME + (urlTemplateValue == null ? 43 : urlTemplateValue.hashCode());
		Object parameterTemplateValue = getParameterTemplate();
		result = result * PRIME + (parameterTemplateValue == null ? 43 : parameterTemplateValue.hashCode());
		Object accountIdValue = getAccountId();
		result = result * PRIME + (accountIdValue == null ? 43 : accountIdValue.hashCode());
		Object accountPasswordValue = getAccountPassword();
		result = result * PRIME + (accountPasswordValue == null ? 43 : accountPasswordValue.hashCode());
		Object encodingValue = getEncoding();
		result = result * PRIME + (encodingValue == null ? 43 : encodingValue.hashCode());
		Object postEncodeValue = getPostEncode();
		result = result * PRIME + (postEncodeValue == null ? 43 : postEncodeValue.hashCode());
		Object requestHeaderValue = getRequestHeader();
		result = result * PRIME + (requestHeaderValue == null ? 43 : requestHeaderValue.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Gateway(httpMethod=" + getHttpMethod() + ", contentType=" + getContentType() + ", urlTemplate=" + getUrlTemplate() + ", parameterTemplate=" + getParameterTemplate() + ", accountId=" + getAccountId() + ", accountPassword=" + getAccountPassword() + ", encoding=" + getEncoding() + ", postEncode=" + getPostEncode() + ", requestHeader=" + getRequestHeader() + ")";
	}
}
