/*
 * Spring configuration that builds the dedicated RestTemplate for SMS gateway calls and publishes
 * the injected SmsOverHttpGateway as the ISMSSender bean named smsSender. The template uses a
 * plain request factory for direct connections, or an Apache HttpClient routed through the
 * configured proxy. On a property reload the same template is reconfigured in place, so components
 * holding it switch between direct and proxy mode without being rebuilt.
 */
package de.is2.sign.sms;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.Log;

import java.net.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SmsConfiguration implements PropertyReloadingWatcher {

	/**
	 * Proxy settings read from sms.proxy.* properties; proxyPass is passed through
	 * SimpleCrypt.decrypt before use.
	 */
	@Value("${sms.proxy.host}")
	private String proxyHost;
    @Value("${sms.proxy.port}")
    private int proxyPort;
	@Value("${sms.proxy.type}")
    private Proxy.Type proxyType;
	@Value("${sms.proxy.user}")
	private String proxyUser;
	@Value("${sms.proxy.password}")
	private String proxyPass;

	@Autowired
    private SmsOverHttpGateway smsSenderRest;

	@Bean (name="smsSender")
    public ISMSSender smsSender () {
        // Returns the autowired instance, so smsSender and the SmsOverHttpGateway bean are the
        // same object.
        return getSmsSenderRest();
    }

	/**
     * dedicated rest-template for the sms-bean, so we can manipulate it, if we need to switch to proxy.
     */
    @Bean (name="smsRestTemplate")
    public RestTemplate smsRestTemplate () {
        RestTemplate rt = new RestTemplate();
		// The request factory is applied here and swapped again on reload.
		configureTemplate(rt);
        return rt;
    }

	private void configureTemplate(RestTemplate rt) {
		if (useProxyRestTemplate()) {
			proxyRestTemplate(rt);
		} else {
			normalRestTemplate(rt);
		}
	}

	protected boolean useProxyRestTemplate () {
        // Any type other than DIRECT, including a null value, selects the proxy path.
        return getProxyType() != Proxy.Type.DIRECT;
    }

    protected void normalRestTemplate(RestTemplate rt) {
        rt.setRequestFactory(new SimpleClientHttpRequestFactory());
    }

    protected void proxyRestTemplate(RestTemplate rt) {
        try {
	        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
	        HttpHost myProxy = new HttpHost(proxyHost, proxyPort);
	        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
	        clientBuilder = clientBuilder.setProxy(myProxy);
	        // Credentials are attached only when a user is configured, scoped by AuthScope to the
	        // proxy host and port.
	        if (StringUtils.isNotBlank(proxyUser)) {
		        CredentialsProvider credsProvider = new BasicCredentialsProvider();
		        credsProvider.setCredentials(
			        new AuthScope(proxyHost, proxyPort),
			        new UsernamePasswordCredentials(proxyUser, SimpleCrypt.decrypt(proxyPass)));
		        clientBuilder = clientBuilder.setDefaultCredentialsProvider(credsProvider).disableCookieManagement();
	        }
	        HttpClient httpClient = clientBuilder.build();
	        requestFactory.setHttpClient(httpClient);
	        rt.setRequestFactory(requestFactory);
        } catch (Exception e) {
            // Any failure while building the client falls back to a direct request factory, so the
            // template still works without the proxy.
            Log.jlog.error("Error setting up proxy for accounting data transmission. turning of proxy support.", e);
            rt.setRequestFactory(new SimpleClientHttpRequestFactory());
        }
    }

	@Override
	public void propertiesRealoded () {
		// reconfigure the rest-template, switching to / from proxy according to the changed values
		configureTemplate(smsRestTemplate());
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public Proxy.Type getProxyType() {
		return proxyType;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPass() {
		return proxyPass;
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}

	public SmsOverHttpGateway getSmsSenderRest() {
		return smsSenderRest;
	}
}
