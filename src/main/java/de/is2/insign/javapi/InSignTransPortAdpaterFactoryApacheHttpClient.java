package de.is2.insign.javapi;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Use this class to create a transport adapter for a certain InSign web service
 * server. for local use you may use http://localhost:8080/ws/jsonws your
 * controller name like controller.[ID] and your password like pw1234
 */
public class InSignTransPortAdpaterFactoryApacheHttpClient implements IInSignTransportAdapterFactory<InSignTransportAdapterApacheHttpClient> {
	private final URI url;
	private final URI urlextern;
	private final String controllerName;
	private final String controllerPassword;
	private InSignAdapterProxySettings proxySettings;

	/**
	 * Proxy settings stay null on this path, so created adapters connect directly.
	 */
	public InSignTransPortAdpaterFactoryApacheHttpClient(String url, String controller, String password) throws URISyntaxException {
		this(url, null, controller, password);
	}

	/**
	 * The external URI falls back to the internal one when urlextern is null, so create() always
	 * gets a non-null external URI. Either string that is not a valid URI throws
	 * URISyntaxException here.
	 */
	public InSignTransPortAdpaterFactoryApacheHttpClient(String url, String urlextern, String controller, String password) throws URISyntaxException {
		this.url = new URI(url);

		this.urlextern = urlextern != null ? new URI(urlextern) : this.url;

		this.controllerName = controller;
		this.controllerPassword = password;
	}

	public InSignTransPortAdpaterFactoryApacheHttpClient(String url, String controller, String password, InSignAdapterProxySettings proxySettings) throws URISyntaxException {
		// Passes url twice, so the external URI equals the internal one.
		this(url, url, controller, password, proxySettings);
	}

	public InSignTransPortAdpaterFactoryApacheHttpClient(String url, String urlextern, String controller, String password, InSignAdapterProxySettings proxySettings)
	        throws URISyntaxException {
		this.url = new URI(url);
		this.urlextern = urlextern != null ? new URI(urlextern) : this.url;
		this.controllerName = controller;
		this.controllerPassword = password;
		this.proxySettings = proxySettings;
	}

	/**
	 * creates a new transport adapter
	 * 
	 * @return a new transport adapter
	 */
	@Override
	public InSignTransportAdapterApacheHttpClient create() {
		// Each call builds a fresh adapter with its own lazily created HTTP client and cookie
		// store; blank controller name or password fail there, not here.
		return new InSignTransportAdapterApacheHttpClient(this.url, this.urlextern, this.controllerName, this.controllerPassword, this.proxySettings);
	}

}
