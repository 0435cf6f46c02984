/*
 * Sends POST requests to the InSign web service through Apache HttpClient and turns the replies
 * into typed results. doJSONRequest and doBinaryRequest only fix the content type and hand off to
 * doRequest. doRequest resolves the function path against the server URI, appends form entries as
 * query parameters, adds a Basic authorization header and posts the body. The HttpClient is built
 * lazily by the client object from createClient and then reused, so its cookie store carries over
 * between calls. Every failure, including non-200 statuses and JSON error codes, reaches the
 * caller as an InSignTransportException.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class InSignTransportAdapterApacheHttpClient implements IInSignTransportAdapter<CloseableHttpClient> {
	private static final long serialVersionUID = 1L;
	final static Logger logger = Logger.getLogger(InSignTransportAdapterApacheHttpClient.class.getSimpleName());
	/**
	 * Writes each Date as a JSON number of epoch milliseconds, so new Date(1500) becomes 1500; a
	 * null Date stays null.
	 */
	JsonSerializer<Date> serializer = new JsonSerializer<Date>() {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {

			return src == null ? null : new JsonPrimitive(src.getTime());
		}
	};
	/**
	 * Mirror of the serializer: the JSON number is read as milliseconds, so 1500 becomes new
	 * Date(1500).
	 */
	JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

			return json == null ? null : new Date(json.getAsLong());
		}
	};
	/**
	 * The same instance serializes request bodies and parses responses, so Dates travel as
	 * millisecond numbers in both directions.
	 */
	final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, serializer).registerTypeAdapter(Date.class, deser).create();
	private final URI inSignServerURI;
	private final String controllerName;
	private final String controllerPassword;
	private final IInSignTransportClient<CloseableHttpClient> transportClient;
	private final InSignAdapterProxySettings proxySettings;
	/**
	 * May be null; getExternalServerURL then falls back to the internal URI.
	 */
	private URI inSignServerURIExternal;

	/**
	 * @return the url of the InSign web service server
	 */
	public URI getInSignServerURI() {
		return this.inSignServerURI;
	}

	public InSignTransportAdapterApacheHttpClient(URI inSignServerURI, String controllerName, String controllerPassword, InSignAdapterProxySettings proxySettings) {
		this(inSignServerURI, inSignServerURI, controllerName, controllerPassword, proxySettings);
	}

	/**
	 * @param inSignServerURI
	 * @param controllerName
	 * @param controllerPassword
	 */
	public InSignTransportAdapterApacheHttpClient(URI inSignServerURI, String controllerName, String controllerPassword) {
		this(inSignServerURI, inSignServerURI, controllerName, controllerPassword, null);
	}

	/**
	 * @param inSignServerURI
	 * @param controllerName
	 * @param controllerPassword
	 */
	public InSignTransportAdapterApacheHttpClient(URI inSignServerURI, URI inSignServerURIExternal, String controllerName, String controllerPassword, InSignAdapterProxySettings proxySettings) {
		// Arguments are checked before any field is set; a name or password made only of
		// whitespace is rejected as well, even though the message says null.
		if (inSignServerURI == null) {
			throw new IllegalArgumentException("inSignServerURI must not be null.");
		}
		if (controllerName == null || controllerName.trim().isEmpty()) {
			throw new IllegalArgumentException("controllerName must not be null.");
		}
		if (controllerPassword == null || controllerPassword.trim().isEmpty()) {
			throw new IllegalArgumentException("controllerPassword must not be null.");
		}
		this.inSignServerURI = inSignServerURI;
		this.inSignServerURIExternal = inSignServerURIExternal;
		this.controllerName = controllerName;
		this.controllerPassword = controllerPassword;
		this.proxySettings = proxySettings;
		// Only creates the holder; the HttpClient itself is built on the first getClient call,
		// reading the fields assigned above.
		this.transportClient = createClient();
	}

	@Override
	public <T> IInSignTransportResponse<T, CloseableHttpClient> doJSONRequest(Object input, InSignTransportFormData form, String msg, String functionpath, Class<T> responseType)
	        throws InSignTransportException {

		return this.doRequest(input, form, "application/json", msg, functionpath, responseType);
	}

	@Override
	public <T> IInSignTransportResponse<T, CloseableHttpClient> doBinaryRequest(Object input, InSignTransportFormData form, String msg, String functionpath, Class<T> responseType)
	        throws InSignTransportException {

		return this.doRequest(input, form, "application/octet-stream", msg, functionpath, responseType);
	}

	public <T> IInSignTransportResponse<T, CloseableHttpClient> doRequest(Object input, InSignTransportFormData form, String contentType, String msg, String functionpath,
	        Class<T> responseType) throws InSignTransportException {
		// The URI is resolved from the fixed server URI on every call, and message is built before
		// the try so the catch block can report it.
		URI serviceURI = InSignAdapter.resolveURI(this.inSignServerURI, functionpath);
		String message = msg + " (" + serviceURI + ")";
		try {
			// The first call builds the client; later calls reuse it together with its cookie
			// store.
			CloseableHttpClient request = this.transportClient.getClient();
			if (form != null) {
				new ArrayList<>();
				for (String key : form.keySet()) {
					// Each pass rebuilds the URI with one more query parameter, so form {id=7}
					// turns a service URI ending in /x into one ending in /x?id=7; several keys
					// follow HashMap key order.
					serviceURI = new URIBuilder(serviceURI).addParameter(key, form.get(key)).build();
				}
			}

			HttpPost post = new HttpPost(serviceURI);

			UsernamePasswordCredentials c = new UsernamePasswordCredentials(this.controllerName, this.controllerPassword);
			// Puts the credentials on every request as a preemptive Basic Authorization header
			// instead of waiting for a 401 challenge.
			post.addHeader(new BasicScheme().authenticate(c, post, null));
			if (contentType != null) {
				post.setHeader("Content-Type", contentType);
			}

			logger.info(message);
			if (input != null) {
				if (input instanceof InputStream) {
					InputStream inputstream = (InputStream) input;

					// The stream is handed over unread and is consumed when the request is
					// executed.
					post.setEntity(new InputStreamEntity(inputstream));
				} else {
					// Any other input is sent as its gson JSON text, encoded as UTF-8.
					post.setEntity(new StringEntity(gson.toJson(input), "UTF-8"));
				}
			}

			CloseableHttpResponse response = request.execute(post);

			// The whole body is read into memory before the status is checked, so the error branch
			// can include the server's text.
			final byte[] cdata = IOUtils.toByteArray(response.getEntity().getContent());
			if (response.getStatusLine().getStatusCode() == 200) {
				logger.info(message + " returned OK HTTP 200");

				Object parsedResponse = null;
				// The result depends on responseType: byte[] gets the raw bytes, JSONResult
				// subtypes are parsed from UTF-8 JSON, and anything else, including a null type,
				// gets the body as a String.
				if (responseType != null && byte[].class.isAssignableFrom(responseType)) {
					parsedResponse = cdata;
				} else if (responseType != null && JSONResult.class.isAssignableFrom(responseType)) {
					parsedResponse = gson.fromJson(new String(cdata, "UTF-8"), responseType);
					// An HTTP 200 reply with a nonzero error field still counts as failure; the
					// exception thrown here is wrapped by the catch below.
					if (((JSONResult) parsedResponse).getError() != 0) {
						throw new InSignAdapterException(message + " failed with error code " + ((JSONResult) parsedResponse).getError() + ". Message : "
						        + ((JSONResult) parsedResponse).getMessage());
					}
				} else {
					parsedResponse = new String(cdata, "UTF-8");
				}

				response.close();

				final Object finalPresponse = parsedResponse;
				// getResponse performs an unchecked cast, so T must match the shape chosen above,
				// for example byte[] or String.
				return new IInSignTransportResponse<T, CloseableHttpClient>() {
					private static final long serialVersionUID = 1L;

					@Override
					public IInSignTransportClient<CloseableHttpClient> getClient() {
						return InSignTransportAdapterApacheHttpClient.this.transportClient;
					}

					@SuppressWarnings("unchecked")
					@Override
					public T getResponse() {
						return (T) finalPresponse;
					}
				};

			} else {
				// Non-200 statuses carry the status code and the decoded body in the message.
				InSignAdapterException exp = new InSignAdapterException(message + " failed with HTTP " + response.getStatusLine().getStatusCode() + " - "
				        + new String(cdata, "UTF-8"));
				logger.log(Level.SEVERE, exp.getMessage(), exp);

				throw exp;
			}

		} catch (Exception e) {
			// Catches everything from the try block, including the InSignAdapterException thrown
			// above, so callers only ever see InSignTransportException with the original error as
			// its cause.
			InSignTransportException exp = new InSignTransportException(message + " failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);

			throw exp;
		}

	}

	protected IInSignTransportClient<CloseableHttpClient> createClient() {
		return new IInSignTransportClient<CloseableHttpClient>() {
			private static final long serialVersionUID = 1L;
			private CloseableHttpClient m_oBrowser;

			@Override
			public CloseableHttpClient getClient() {
				// Built once with the controller credentials for any scope, a fresh cookie store
				// and automatic retries turned off, so a failed POST is not resent.
				if (this.m_oBrowser == null) {
					BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
					credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(InSignTransportAdapterApacheHttpClient.this.controllerName,
					        InSignTransportAdapterApacheHttpClient.this.controllerPassword));

					HttpClientBuilder builder = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore()).setDefaultCredentialsProvider(credentialsProvider)
					        .disableAutomaticRetries();

					if (null != InSignTransportAdapterApacheHttpClient.this.proxySettings) {
						// Only the proxy host and port are passed to the builder.
						builder.setProxy(new HttpHost(InSignTransportAdapterApacheHttpClient.this.proxySettings.getProxyhost(), InSignTransportAdapterApacheHttpClient.this.proxySettings
						        .getPort()));

						if (StringUtil.isNotEmpty(InSignTransportAdapterApacheHttpClient.this.proxySettings.getProxyuser())) {

							logger.warning("no username and password for proxy settings implemented yet.");
						}

					}

					this.m_oBrowser = builder.build();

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
