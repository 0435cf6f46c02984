/*
 * Sends monthly usage figures per mandant to an external accounting server over HTTP and
 * afterwards empties the local accounting table. init builds the RestTemplate, optionally routed
 * through an authenticating proxy, and resolves the endpoint URI; a null URI switches the whole
 * job off. run sends the current and the previous month. Each send first feeds the raw accounting
 * rows through the traversal callback and the InSignCentral adapter, then reads per-mandant
 * figures from AuswertungDAO, turns them into a JSON object and POSTs it with Basic
 * authentication. check makes the same POST with a zero-valued test record to report configuration
 * health, and a properties reload reruns init.
 */
package de.is2.sign.accounting;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.accessor.AccountingDAO;
import de.is2.sign.service.model.accessor.AuswertungDAO;
import de.is2.sign.service.model.auswertung.AuswertungDetails;
import de.is2.sign.service.rest.json.CheckResult;
import de.is2.sign.service.rest.json.CheckStatus;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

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
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Job, der Accounting Daten an ein externes Accounting System übertragen kann.
 * 
 */
@Component
@Scope("singleton")
public class AccountingTransmission implements PropertyReloadingWatcher {
	@Autowired
	private AccountingDAO accountingDAO;
	@Autowired
	private AuswertungDAO auswertungDAO;

	@Autowired
	private InSignCentralAccountingAdapter inSignCentralAccountingAdapter;

	@Value("${accounting.installationid}")
	private String installationID;

	/**
	 * Built by init and replaced on every reload; the POST in send(ObjectNode) goes through it.
	 */
	private RestTemplate restTemplate;

	/**
	 * Null means transmission is off, as isAccountingTransmissionActivated reports.
	 */
	private URI uriAccountingEndpoint = null;

	private String accountingURLPath = "usagereport/receive";

	@Value("${accounting.url}")
	private String accountingBaseURL;

	@Value("${accounting.transmission.proxy.url}")
	private String proxyHost;
	@Value("${accounting.transmission.proxy.user}")
	private String proxyUser;
	@Value("${accounting.transmission.proxy.password}")
	private String proxyPass;
	@Value("${accounting.transmission.limit}")
	private int jpaPageSize;
	@Value("${accounting.transmission.user}")
	private String user;
	@Value("${accounting.transmission.password}")
	private String password;

	@Autowired
	private AccountingTraversalCallBackImpl accountingTraversalCallBackImpl;

	@PostConstruct
	public void init() {
		if (StringUtils.isNotBlank(proxyHost)) {
			try {
				// The proxy value is host or host:port, and a host alone gets port 8080; for
				// example, proxy:3128 yields host proxy and port 3128. A non-numeric port throws,
				// which lands in the catch below and falls back to a client without a proxy.
				String[] split = proxyHost.split(":");
				String proxyhostname = split[0];
				int proxyPort = split.length > 1 ? Integer.valueOf(split[1]) : 8080;

				HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
				HttpHost myProxy = new HttpHost(proxyhostname, proxyPort);
				HttpClientBuilder clientBuilder = HttpClientBuilder.create();
				clientBuilder = clientBuilder.setProxy(myProxy);

				// Proxy-credentials
				if (StringUtils.isNotBlank(proxyUser)) {
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					// The stored proxy password goes through SimpleCrypt.decrypt before use, and
					// the credentials apply only to the proxy's host and port.
					credsProvider.setCredentials(new AuthScope(proxyhostname,proxyPort), new UsernamePasswordCredentials(proxyUser, SimpleCrypt
							.decrypt(proxyPass)));
					clientBuilder = clientBuilder.setDefaultCredentialsProvider(credsProvider).disableCookieManagement();
				}

				HttpClient httpClient = clientBuilder.build();
				requestFactory.setHttpClient(httpClient);
				restTemplate = new RestTemplate(requestFactory);
			} catch (final Exception e) {
				// Any exception during proxy setup leaves a plain RestTemplate, so the endpoint
				// URI is still computed afterwards.
				Log.jlog.error("Error setting up proxy for accounting data transmission. turning of proxy support.", e);
				restTemplate = new RestTemplate();
			}
		} else {
			restTemplate = new RestTemplate();
		}
		// Runs whether or not the proxy setup succeeded, so the endpoint depends only on the base
		// URL.
		uriAccountingEndpoint = createAccountingEndpointURI();
	}

	private URI createAccountingEndpointURI() {
		if (StringUtils.isBlank(accountingBaseURL)) {
			return null;
		}
		// The trimmed value is written back to the field, so later reads, such as the message in
		// check, see it trimmed.
		accountingBaseURL = accountingBaseURL.trim();
		// The trailing slash matters for resolve: a base ending in /api becomes /api/ and resolves
		// to /api/usagereport/receive, whereas without the slash resolve would replace the api
		// segment.
		String actualBaseUrl = accountingBaseURL.endsWith("/") ? accountingBaseURL : accountingBaseURL + "/";
		URI uriAccountingServer = null;
		try {
			uriAccountingServer = new URI(actualBaseUrl);
		} catch (URISyntaxException e) {
			Log.jlog.error("failed to parse accounting base URL or path", e);
			return null;
		}
		return uriAccountingServer.resolve(accountingURLPath);
	}

	@Transactional
	public void run() {
		boolean accountingTransmissionActivated = isAccountingTransmissionActivated();
		// nur durchführen, wenn eine gültige uri als accounting endpoint
		// definiert ist
		if (false == accountingTransmissionActivated) {
			return;
		}
		try {
			// Calendar.MONTH is zero-based, so the months sent run from 0 to 11. In January the
			// first call sends month 0 of the current year, and after add(-1) the second sends
			// month 11 of the previous year.
			Calendar cal = Calendar.getInstance();
			send(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			// Vormonat senden
			cal.add(Calendar.MONTH, -1);
			// Both sends share one try, so an exception in the current month also skips the
			// previous month.
			send(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		} catch (Exception thrown) {
			String message = "Transmitting of accounting data threw an exception: ";
			// Server error responses are logged with their body only, and other exceptions with
			// their stack trace. Nothing is rethrown, so deleteAll runs after any Exception from
			// either send.
			if (thrown instanceof HttpServerErrorException) {
				Log.jlog.warn(message + " " + ((HttpServerErrorException) thrown).getResponseBodyAsString());
			} else {
				Log.jlog.warn(message, thrown);
			}
		}

		// Accounting-Tabelle leeren
		final int deleted = accountingDAO.deleteAll();
		// A message is logged only when rows were removed, so an empty table produces no log line.
		if (deleted > 0) {
			Log.jlog.info("Deleted " + deleted + " old accounting entries");
		}
	}

	/**
	 * Order matters. The traversal fills the shared callback, whose results are read right after
	 * and passed to the adapter's migration step; only then is AuswertungDAO asked which mandant
	 * ids have data for the month. Each mandant gets its own POST: a non-OK status is logged and
	 * the loop continues, but an exception stops the remaining mandants.
	 */
	protected void send(int month, int year) throws Exception {
		accountingDAO.traverseAllAccountingDaten(accountingTraversalCallBackImpl, month, year);
		Map<String, AccountingSummary> summariesByMandantId = accountingTraversalCallBackImpl.getResults();
		getInSignCentralAccountingAdapter().migrateOldAccoutingData(month, year, summariesByMandantId);
		List<String> mandatenIDs = auswertungDAO.getMandantenIDs(month, year);
		for (String entry : mandatenIDs) {
			ObjectNode node = getAuswertungData(month, year, entry);
			if (!send(node)) {
				Log.jlog.warn("Transmitting of accounting data to url '" + uriAccountingEndpoint + "' not possible");
			}
		}
	}

	/**
	 * Only status 200 counts as success, so another 2xx such as 201 returns false. With
	 * RestTemplate's default error handler, 4xx and 5xx answers arrive as exceptions rather than
	 * as false.
	 */
	protected boolean send(ObjectNode data) throws Exception {
		final HttpEntity<String> entity = new HttpEntity<String>(data.toString(), createHeaders());
		ResponseEntity<String> result = restTemplate.postForEntity(uriAccountingEndpoint, entity, String.class);
		if (!result.getStatusCode().equals(HttpStatus.OK)) {
			return false;
		}
		return true;
	}

	/**
	 * Three AuswertungDAO queries, keyed Erstellung, AushaendigenFertig and Abschliessen, fill the
	 * JSON groups Rest, Fertig and Abgeschlossen. Each query contributes four counts, so the
	 * object has 16 fields: installationID, mandantenID, month, year and 12 counters.
	 */
	protected ObjectNode getAuswertungData(int month, int year, String mandantenID) {
		AuswertungDetails auswertungRest = auswertungDAO.getAuswertung("Erstellung", mandantenID, month, year);
		AuswertungDetails auswertungFertig = auswertungDAO.getAuswertung("AushaendigenFertig", mandantenID, month, year);
		AuswertungDetails auswertungAbgeschlossen = auswertungDAO.getAuswertung("Abschliessen", mandantenID, month, year);
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("installationID", installationID);
		node.put("mandantenID", mandantenID);
		node.put("month", month);
		node.put("year", year);
		node.put("vorgaengeFertig", auswertungFertig.getNumVorgaenge());
		node.put("dokumenteFertig", auswertungFertig.getNumDocuments());
		node.put("unterschriftenFertig", auswertungFertig.getNumSignatures());
		node.put("benutzerFertig", auswertungFertig.getNumUsers());
		node.put("vorgaengeAbgeschlossen", auswertungAbgeschlossen.getNumVorgaenge());
		node.put("dokumenteAbgeschlossen", auswertungAbgeschlossen.getNumDocuments());
		node.put("unterschriftenAbgeschlossen", auswertungAbgeschlossen.getNumSignatures());
		node.put("benutzerAbgeschlossen", auswertungAbgeschlossen.getNumUsers());
		node.put("vorgaengeRest", auswertungRest.getNumVorgaenge());
		node.put("dokumenteRest", auswertungRest.getNumDocuments());
		node.put("unterschriftenRest", auswertungRest.getNumSignatures());
		node.put("benutzerRest", auswertungRest.getNumUsers());
		return node;
	}

	/**
	 * The Authorization value is Base64 of user:password taken as UTF-8 bytes, with the configured
	 * password passed through SimpleCrypt.decrypt first.
	 */
	protected MultiValueMap<String, String> createHeaders() throws UnsupportedEncodingException {
		MultiValueMap<String, String> headers = new HttpHeaders();
		headers.add("Content-Type", "application/json");
		String authorization = user + ":" + SimpleCrypt.decrypt(password);
		headers.add("Authorization", "Basic " + new String(Base64.encode(authorization.getBytes("UTF-8"))));
		return headers;
	}

	/**
	 * Depends only on the endpoint URI; a blank installation ID does not switch transmission off,
	 * and check only reports it.
	 */
	public boolean isAccountingTransmissionActivated() {
		return uriAccountingEndpoint != null;
	}

	/**
	 * When active, returns three entries: activation, installation ID and the result of a live
	 * test POST. When inactive, returns a single entry that is still marked as passed.
	 */
	public List<CheckResult> check() {
		ArrayList<CheckResult> ret = new ArrayList<CheckResult>();
		if (isAccountingTransmissionActivated()) {
			ret.add(new CheckResult(true, "Übermittlung von Accounting-Informationen ist aktiviert."));
			if (installationID != null && installationID.trim().length() > 0) {
				ret.add(new CheckResult(true, "Installations-ID ist gesetzt: '" + installationID.trim() + "'"));
			} else {
				ret.add(new CheckResult(false, "Installations-ID ist nicht gesetzt!"));
			}
			try {
				// Übertrage Test-Daten
				ObjectNode node = JsonNodeFactory.instance.objectNode();
				// The test record uses installationID systemcheck, has no mandantenID and sets
				// every counter to 0; it goes to the real endpoint through the same send path.
				node.put("installationID", "systemcheck");
				node.put("month", 0);
				node.put("year", 0);
				node.put("vorgaengeFertig", 0);
				node.put("dokumenteFertig", 0);
				node.put("unterschriftenFertig", 0);
				node.put("benutzerFertig", 0);
				node.put("vorgaengeAbgeschlossen", 0);
				node.put("dokumenteAbgeschlossen", 0);
				node.put("unterschriftenAbgeschlossen", 0);
				node.put("benutzerAbgeschlossen", 0);
				node.put("vorgaengeRest", 0);
				node.put("dokumenteRest", 0);
				node.put("unterschriftenRest", 0);
				node.put("benutzerRest", 0);
				boolean sentSuccessFully = send(node);
				if (sentSuccessFully) {
					ret.add(new CheckResult(true, "Testübermittlung an '" + uriAccountingEndpoint + "' erfolgreich."));
				} else {
					ret.add(new CheckResult(CheckStatus.WARN, "Testübermittlung an '" + uriAccountingEndpoint + "' fehlgeschlagen"));
				}
			} catch (Exception thrown) {
				// Any exception, including HTTP error statuses thrown by RestTemplate, is reported
				// as a warning rather than as a failed check.
				ret.add(new CheckResult(CheckStatus.WARN, "Testübermittlung an '" + uriAccountingEndpoint + "' fehlgeschlagen: "
						+ thrown.getLocalizedMessage()));
			}
		} else {
			String message = "Übermittlung von Accounting-Informationen ist deaktiviert!";
			if (StringUtils.isNotBlank(accountingBaseURL)) {
				message += " Möglicherweise ist die angegebene URL des Accounting-Servers fehlerhaft: " + accountingBaseURL;
			}
			ret.add(new CheckResult(true, message));
		}
		return ret;
	}

	/**
	 * Rebuilds the HTTP client and the endpoint URI from the current field values.
	 */
	public void propertiesRealoded() {
		init();
	}

	public AccountingDAO getAccountingDAO() {
		return accountingDAO;
	}

	public void setAccountingDAO(AccountingDAO accountingDAO) {
		this.accountingDAO = accountingDAO;
	}

	public AuswertungDAO getAuswertungDAO() {
		return auswertungDAO;
	}

	public InSignCentralAccountingAdapter getInSignCentralAccountingAdapter() {
		return inSignCentralAccountingAdapter;
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public String getAccountingURLPath() {
		return accountingURLPath;
	}

	public void setAccountingURLPath(String accountingURLPath) {
		this.accountingURLPath = accountingURLPath;
	}

	public String getAccountingBaseURL() {
		return accountingBaseURL;
	}

	public void setAccountingBaseURL(String accountingBaseURL) {
		this.accountingBaseURL = accountingBaseURL;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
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

	public int getJpaPageSize() {
		return jpaPageSize;
	}

	public void setJpaPageSize(int jpaPageSize) {
		this.jpaPageSize = jpaPageSize;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public AccountingTraversalCallBackImpl getAccountingTraversalCallBackImpl() {
		return accountingTraversalCallBackImpl;
	}

}
