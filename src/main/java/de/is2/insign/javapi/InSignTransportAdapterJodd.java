/*
 * Sends POST requests to the InSign web service through a Jodd HttpRequest and turns the replies
 * into typed results. doJSONRequest and doBinaryRequest fix the content type and delegate to
 * doRequest. doRequest points the single HttpRequest from createClient at the resolved service
 * URI, attaches form entries as query parameters along with the body, and sends it. Cookies are
 * kept in a map on the adapter: setCookies writes them into the request before each send and
 * storeCookies records Set-Cookie headers afterwards, including across the 302 and 307 redirects
 * followed in a loop. Every failure reaches the caller as an InSignTransportException.
 */
package de.is2.insign.javapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.is2.sign.service.rest.json.JSONResult;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.http.Cookie;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;
import jodd.http.ProxyInfo;
import jodd.http.net.SocketHttpConnectionProvider;
import jodd.io.StreamUtil;
import jodd.util.ArraysUtil;
import jodd.util.StringUtil;

public class InSignTransportAdapterJodd implements IInSignTransportAdapter<HttpRequest> {
	private static final long serialVersionUID = 1L;
	final static Logger logger = Logger.getLogger(InSignTransportAdapterJodd.class.getSimpleName());
	/**
	 * Writes each Date as a JSON number of epoch milliseconds, so new Date(1500) becomes 1500;
	 * null stays null.
	 */
	JsonSerializer<Date> serializer = new JsonSerializer<Date>() {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {

			return src == null ? null : new JsonPrimitive(src.getTime());
		}
	};
	/**
	 * Reads the JSON number back as milliseconds, so 1500 becomes new Date(1500).
	 */
	JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

			return json == null ? null : new Date(json.getAsLong());
		}
	};
	final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, serializer).registerTypeAdapter(Date.class, deser).create();
	private final URI inSignServerURI;
	private final String controllerName;
	private final String controllerPassword;
	/**
	 * Holds one HttpRequest that every doRequest call re-targets and refills rather than creating
	 * a new request.
	 */
	private final IInSignTransportClient<HttpRequest> transportClient;

	/**
	 * @return the url of the InSign web service server
	 */
	public URI getInSignServerURI() {
		return this.inSignServerURI;
	}

	/**
	 * Keyed by cookie name, so a later Set-Cookie with the same name replaces the earlier value;
	 * entries live as long as the adapter.
	 */
	private Map<String, Cookie> myCookies = new HashMap<String, Cookie>();
	private final InSignAdapterProxySettings proxySettings;
	/**
	 * May be null; getExternalServerURL then falls back to the internal URI.
	 */
	private URI inSignServerURIExternal;

	public InSignTransportAdapterJodd(URI inSignServerURI, String controllerName, String controllerPassword, InSignAdapterProxySettings proxySettings) {
		this(inSignServerURI, inSignServerURI, controllerName, controllerPassword, proxySettings);
	}

	/**
	 * @param inSignServerURI
	 * @param controllerName
	 * @param controllerPassword
	 */
	public InSignTransportAdapterJodd(URI inSignServerURI, String controllerName, String controllerPassword) {
		this(inSignServerURI, inSignServerURI, controllerName, controllerPassword, null);
	}

	/**
	 * @param inSignServerURI
	 * @param controllerName
	 * @param controllerPassword
	 */
	public InSignTransportAdapterJodd(URI inSignServerURI, URI inSignServerURIExternal, String controllerName, String controllerPassword, InSignAdapterProxySettings proxySettings) {
		if (inSignServerURI == null) {
			throw new IllegalArgumentException("inSignServerURI must not be null.");
		}
		// isBlank rejects null, empty and whitespace-only values.
		if (StringUtil.isBlank(controllerName)) {
			throw new IllegalArgumentException("controllerName must not be null.");
		}
		if (StringUtil.isBlank(controllerPassword)) {
			throw new IllegalArgumentException("controllerPassword must not be null.");
		}
		this.inSignServerURI = inSignServerURI;
		this.inSignServerURIExternal = inSignServerURIExternal;
		this.controllerName = controllerName;
		this.controllerPassword = controllerPassword;
		this.proxySettings = proxySettings;
		this.transportClient = createClient();
	}

	@Override
	public <T> IInSignTransportResponse<T, HttpRequest> doJSONRequest(Object input, InSignTransportFormData form, String msg, String functionpath, Class<T> responseType)
	        throws InSignTransportException {

		return this.doRequest(input, form, "application/json", msg, functionpath, responseType);
	}

	@Override
	public <T> IInSignTransportResponse<T, HttpRequest> doBinaryRequest(Object input, InSignTransportFormData form, String msg, String functionpath, Class<T> responseType)
	        throws InSignTransportException {

		return this.doRequest(input, form, "application/octet-stream", msg, functionpath, responseType);
	}

	public <T> IInSignTransportResponse<T, HttpRequest> doRequest(Object input, InSignTransportFormData form, String contentType, String msg, String functionpath, Class<T> responseType)
	        throws InSignTransportException {
		URI serviceURI = InSignAdapter.resolveURI(this.inSignServerURI, functionpath);
		String message = msg + " (" + serviceURI + ")";
		try {
			HttpRequest request = this.transportClient.getClient();
			// Re-targets the shared request at this call's URI; only scheme, host, port and path
			// are taken from serviceURI.
			request.protocol(serviceURI.getScheme()).host(serviceURI.getHost()).port(serviceURI.getPort()).path(serviceURI.getPath()).method("POST");

			if (contentType != null) {
				request.contentType(contentType);
			}

			logger.info(message);
			if (form != null) {
				// Form entries are added to the request as query parameters.
				request.query(form);
			}
			if (input != null) {
				if (input instanceof InputStream) {
					InputStream inputstream = (InputStream) input;
					// The stream is read fully into a byte array and sent with the given content
					// type.
					request.body(StreamUtil.readBytes(inputstream), contentType);
				} else {
					// Any other input is sent as its gson JSON text in UTF-8.
					request.bodyText(gson.toJson(input), contentType, "UTF-8");
				}
			} else {
				// Because the request object is reused, an empty body here replaces any body left
				// from an earlier call.
				request.body("");
			}
			// Cookies go in right before each send and are stored right after, so the next
			// request, or the redirect below, carries whatever the server just set.
			this.setCookies(request);
			HttpResponse response = this.send(request);
			this.storeCookies(response);
			// The loop ends only by returning on 200 or by throwing; each 302 or 307 resends the
			// request and the new status is checked again.
			while (true) {
				switch (response.statusCode()) {

				case 200:
					logger.info(message + " returned OK HTTP 200");

					// The text is decoded as UTF-8, because send sets that charset on every
					// response.
					String strEntity = response.bodyText();
					Object parsedResponse = null;
					// byte[] gets the raw bytes, JSONResult subtypes are parsed from the JSON
					// text, and anything else, including a null type, gets the text itself.
					if (responseType != null && byte[].class.isAssignableFrom(responseType)) {
						parsedResponse = response.bodyBytes();
					} else if (responseType != null && JSONResult.class.isAssignableFrom(responseType)) {
						parsedResponse = gson.fromJson(strEntity, responseType);
						// A 200 reply with a nonzero error field still fails; the catch below
						// wraps this exception.
						if (((JSONResult) parsedResponse).getError() != 0) {
							throw new InSignAdapterException(message + " failed with error code " + ((JSONResult) parsedResponse).getError() + ". Message : "
							        + ((JSONResult) parsedResponse).getMessage());
						}
					} else {
						parsedResponse = strEntity;
					}

					final Object finalPresponse = parsedResponse;
					// getResponse performs an unchecked cast, so T must match the shape chosen
					// above.
					return new IInSignTransportResponse<T, HttpRequest>() {
						private static final long serialVersionUID = 1L;

						@Override
						public IInSignTransportClient<HttpRequest> getClient() {
							return InSignTransportAdapterJodd.this.transportClient;
						}

						@Override
						@SuppressWarnings("unchecked")
						public T getResponse() {
							return (T) finalPresponse;
						}
					};

				case 302:
				case 307:
					// on redirect, send the request again
					String location = response.header("Location");
					// With a blank or missing Location header, the same request is sent again
					// unchanged.
					if (StringUtil.isNotBlank(location)) {
						request.set(location);
					}

					this.setCookies(request);
					response = this.send(request);
					this.storeCookies(response);
					break;
				default:
					// Any other status fails with its code and the body text in the message.
					InSignAdapterException exp = new InSignAdapterException(message + " failed with HTTP " + response.statusCode() + " - " + response.bodyText());
					logger.log(Level.SEVERE, exp.getMessage(), exp);
					throw exp;

				}

			}
		} catch (Exception e) {
			// Wraps every exception from the try block, including InSignAdapterException, so
			// callers only ever see InSignTransportException with the cause attached.
			InSignTransportException exp = new InSignTransportException(message + " failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);

			throw exp;
		}

	}

	/**
	 * Rebuilds the Cookie header from scratch each time: the old header is removed, then
	 * name=value pairs are joined with "; ", so cookies a=1 and b=2 give "a=1; b=2" in HashMap
	 * order; with no stored cookies, no header is added.
	 */
	private void setCookies(HttpRequest request) {
		request.removeHeader("cookie");
		List<String> cstr = new ArrayList<String>();
		for (Map.Entry<String, Cookie> elem : this.myCookies.entrySet()) {
			cstr.add(elem.getValue().getName() + "=" + elem.getValue().getValue());
		}
		if (cstr.size() > 0) {
			StringBuilder joined = new StringBuilder();
			for (String c : cstr) {
				if (joined.length() > 0) {
					joined.append("; ");
				}
				joined.append(c);
			}
			request.header("cookie", joined.toString());
		}
	}

	/**
	 * Each Set-Cookie header is parsed into a Cookie and stored under its name; a null header list
	 * leaves the map unchanged.
	 */
	private void storeCookies(HttpResponse response) {
		List<String> newCookies = response.headers("set-cookie");
		if (newCookies != null) {
			for (String cstr : newCookies) {
				Cookie cookie = new Cookie(cstr);
				this.myCookies.put(cookie.getName(), cookie);
			}

		}
	}

	protected HttpResponse send(HttpRequest httpclient) {
		logger.info("Request Cookies: " + httpclient.headers("cookie"));
		HttpResponse response = httpclient.send();
		// Forces UTF-8 so that bodyText decodes the reply as UTF-8, whatever charset the response
		// declares.
		response.charset("UTF-8");
		logger.info("Status: " + response.statusCode());
		logger.info("Response Cookies: " + response.headers("set-cookie"));
		return response;
	}

	protected IInSignTransportClient<HttpRequest> createClient() {
		return new IInSignTransportClient<HttpRequest>() {
			private static final long serialVersionUID = 1L;
			private HttpRequest m_oBrowser;

			@Override
			public HttpRequest getClient() {
				// Built once with Basic authentication; open is overridden so that when
				// proxySettings exist, each connection goes through a SOCKS5 proxy using the proxy
				// user and password, and otherwise opens normally.
				if (this.m_oBrowser == null) {

					this.m_oBrowser = new HttpRequest() {

						@Override
						public HttpRequest open() {
							if (null != InSignTransportAdapterJodd.this.proxySettings) {
								ProxyInfo proxyInfo = ProxyInfo.socks5Proxy(InSignTransportAdapterJodd.this.proxySettings.getProxyhost(),
								        InSignTransportAdapterJodd.this.proxySettings.getPort(), InSignTransportAdapterJodd.this.proxySettings.getProxyuser(),
								        InSignTransportAdapterJodd.this.proxySettings.getProxypassword());
								SocketHttpConnectionProvider socketProvider = new SocketHttpConnectionProvider();
								socketProvider.useProxy(proxyInfo);
								return super.open(socketProvider);
							}
							return super.open();
						}

					}.basicAuthentication(InSignTransportAdapterJodd.this.controllerName, InSignTransportAdapterJodd.this.controllerPassword);

				}
				return this.m_oBrowser;
			}
		};
	}

	@Override
	public URI getServerURL() {
		return this.inSignServerURI;
	}

	@Override
	public URI getExternalServerURL() {
		// Falls back to the internal URI when no external one was given.
		return this.inSignServerURIExternal != null ? this.inSignServerURIExternal : this.inSignServerURI;
	}

}
