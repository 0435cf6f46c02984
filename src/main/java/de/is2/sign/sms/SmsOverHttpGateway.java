/*
 * Sends SMS text through a configurable HTTP gateway. sendSMS validates and converts the recipient
 * number, builds a Message and a Gateway description from injected properties, hands both to
 * HttpGatewayConnector, and then runs the injected response validator over the reply. Any failure,
 * whether from sending or from validation, surfaces as SmsSendingException after an optional
 * metrics failure event; success records a positive event instead. Gateway settings are rebuilt on
 * every call, so header parsing and password decryption happen once per message. checkConnect
 * probes either the gateway itself or, when a proxy type other than DIRECT is configured, only the
 * proxy socket.
 */
package de.is2.sign.sms;

import de.is2.sign.metrcis.IMetrics;
import de.is2.sign.metrcis.MetricsEvent;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.Log;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.client.RestClientException;

@Component
public class SmsOverHttpGateway implements ISMSSender
{

	/**
	 * Separator tokens between key and value, and between header pairs, in the
	 * sms.gateway.requestheader property; in createRequestHeaders both only flip the key/value
	 * state and are never stored.
	 */
	private static final String SEPARATOR_KV = ":";

	private static final String SEPARATOR_PAIR = ",";

	@Autowired
	private HttpGatewayConnector smsEngine;

	@Autowired
	@Qualifier("httpGatewayResponseValidator")
	private Validator responseValidator;

	@Autowired
	private MessageSource messageSource;

	@Value("${sms.gateway.urltemplate}")
	private String gatewayUrlTemplate;

	@Value("${sms.gateway.paramtemplate}")
	private String gatewayParameterTemplate;

	@Value("${sms.gateway.httpmethod}")
	private HttpMethod gatewayHttpMethod;

	@Value("${sms.gateway.contenttype}")
	private MediaType gatewayContentType;

	@Value("${sms.gateway.requestheader}")
	private String requestHeader;

	@Value("${sms.message.sender}")
	private String sender;

	@Value("${sms.gateway.account.id}")
	private String accountId;

	@Value("${sms.gateway.account.pw}")
	private String accountPw;

	@Value("${sms.gateway.encoding}")
	private String gatewayEncoding;

	@Value("${sms.gateway.post.encode}")
	private Boolean gatewayPostEncode;

	@Value("${sms.proxy.host}")
	private String proxyHost;
	@Value("${sms.proxy.port}")
	private int proxyPort;
	@Value("${sms.proxy.type}")
	private Proxy.Type proxyType;

	/**
	 * Optional: when no IMetrics bean exists this stays null, and sendSMS then skips all metric
	 * events.
	 */
	@Autowired(required=false)
	private IMetrics metrics;
	
	@Autowired
	private PhoneNumberParser phoneNumberParser;


    @Override
	public void sendSMS(String body, String recipient) throws SmsSendingException
	{
        if (!phoneNumberParser.isValid(recipient)) {
            // Uses the localized sms.list.error.msg text with the raw number as its argument;
            // without a MessageSource the bare key becomes the exception message.
            String errorMessage = messageSource != null ? messageSource.getMessage("sms.list.error.msg", new Object[]{
                                                        recipient}, LocaleContextHolder.getLocale()) : "sms.list.error.msg";
            throw new SmsSendingException(errorMessage);
        }

		// The number is converted only after it passed validation, and the message carries the
		// converted form rather than the caller's input.
		Message msg = createSmsMessage(body, phoneNumberParser.convert(recipient));
		Gateway gateway = createGateway();

        Log.jlog.debug("sending sms message " + msg);

		try {
            ResponseEntity<String> response;

    		try {
	            response = send(gateway, msg);
            } catch (Exception e) {
                Log.jlog.error("ERROR sending sms message " + msg, e);
                throw new SmsSendingException(msg, e);
            }

	        // A reply that did arrive is still checked, because the validator may report gateway
	        // errors inside it.
	        checkResponse(response, msg);

        } catch (Exception exp) {
        	// Both wrapped send errors and response-validation errors pass through here, so
        	// exactly one failure event with the body length is recorded before the exception is
        	// rethrown.
        	if (metrics != null) metrics.eventFailure(MetricsEvent.SMS, body.length(), exp);
        	throw exp;
        }
        // Reached only when sending and response validation both succeeded.
        if (metrics != null) metrics.eventPositive(MetricsEvent.SMS, body.length());
	}

    /**
     * Being protected, this can be overridden to replace the transport without touching the
     * validation and metrics flow in sendSMS.
     */
    protected ResponseEntity<String> send(Gateway gateway, Message msg) throws UnsupportedEncodingException, RestClientException
    {
    	ResponseEntity<String> response = getSmsEngine().send(gateway, msg);
    	return response;
    }

    protected void checkResponse( ResponseEntity<String> response, Message msg ) throws SmsSendingException
    {
        // BindException serves as the Errors collector, bound to the response under the object
        // name sms.gateway.response; the validator adds its findings to it.
        Errors errors = new BindException(response, "sms.gateway.response");
        getResponseValidator().validate(response, errors);

        if (errors.hasErrors()) {

            // All collected errors are joined with commas for the log only; the thrown exception
            // carries just the message.
            String errorMessages = StringUtils.join(errors.getAllErrors(), ",");
            Log.jlog.error("ERROR sending sms message " + msg + ", received response "
              + response + ". Errors: " + errorMessages);
            throw new SmsSendingException(msg);
        }

        Log.jlog.debug("SUCCESS sending sms message " + msg + ", received response " + response);
    }

    protected Message createSmsMessage( String body, String recipient )
	{
		Message message = new Message();
		message.setSender(getSender());
		message.setBody(body);
		message.setRecipient(recipient);
		return message;
	}

	protected Gateway createGateway()
	{
		Gateway gateway = new Gateway();
		gateway.setUrlTemplate(getGatewayUrlTemplate());
		gateway.setParameterTemplate(getGatewayParameterTemplate());
		gateway.setHttpMethod(getGatewayHttpMethod());
		gateway.setContentType(getGatewayContentType());
		gateway.setRequestHeader(createRequestHeaders(getRequestHeader()));
		gateway.setAccountId(getAccountId());
		// The property value is decrypted with SimpleCrypt on every gateway build, so only the
		// decrypted form reaches the connector.
		gateway.setAccountPassword(SimpleCrypt.decrypt(getAccountPw()));
		gateway.setEncoding(getGatewayEncoding());
		gateway.setPostEncode(getGatewayPostEncode());

		return gateway;
	}

	/**
	 * Create the Request Header String from Property String to Map
	 * 
	 * @param requestHeaderString
	 * @return
	 */
	protected Map<String, String> createRequestHeaders( String requestHeaderString )
	{
		// A null or empty property yields null rather than an empty map.
		if (StringUtils.isEmpty(requestHeaderString))
			return null;

		Map<String, String> headerMap = new HashMap<String, String>();

		/*
		 * Split the String from Property (replace Key and Value)
		 */
		StringTokenizer tokenizer = new StringTokenizer(requestHeaderString, "\"");
		// Splitting on double quotes leaves names, values and the bare separators as tokens, and
		// each separator flips isKey. Example: "Auth":"abc","X":"y" gives Auth, :, abc, ,, X, :,
		// y, which ends as {Auth=abc, X=y}.
		boolean isKey = true;
		String key = "";
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (token.trim().equals(SEPARATOR_PAIR) || token.trim().equals(SEPARATOR_KV))
			{
				isKey = !isKey;
				continue;
			}

			// A value token is stored under the last key seen, and a later duplicate key replaces
			// the earlier value.
			if (isKey || token.trim().isEmpty())
			{
				key = token;
				continue;
			}
			// Put Key and Value
			headerMap.put(key, token);
		}

		return headerMap;
	}

	@Override
	public void checkConnect()
			throws Exception
	{
		if (proxyType == Proxy.Type.DIRECT) {
			getSmsEngine().checkConnect(createGateway());
			
		// with a proxy only the proxy connection is checked
		} else {
			// The socket connects on construction, so an unreachable proxy throws here and the
			// exception reaches the caller; the gateway behind the proxy is not contacted.
			Socket socket = new Socket(proxyHost, proxyPort);
			socket.getInputStream().close();
			socket.close(); 
		}
	}

	public HttpGatewayConnector getSmsEngine()
	{
		return smsEngine;
	}

	public Validator getResponseValidator()
	{
		return responseValidator;
	}

	public String getGatewayUrlTemplate()
	{
		return gatewayUrlTemplate;
	}

	public String getGatewayParameterTemplate()
	{
		return gatewayParameterTemplate;
	}

	public HttpMethod getGatewayHttpMethod()
	{
		return gatewayHttpMethod;
	}

	public MediaType getGatewayContentType()
	{
		return gatewayContentType;
	}

	public String getRequestHeader()
	{
		return requestHeader;
	}

	public String getSender()
	{
		return sender;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public String getAccountPw()
	{
		return accountPw;
	}

	public String getGatewayEncoding()
	{
		return gatewayEncoding;
	}

	public Boolean getGatewayPostEncode()
	{
		return gatewayPostEncode;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	public Proxy.Type getProxyType()
	{
		return proxyType;
	}
}
