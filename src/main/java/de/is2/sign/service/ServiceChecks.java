/*
 * Runs a set of administrative health checks for the signing server and returns each one as a
 * JSONSingleSystemCheckResult with a message, an optional exception and a status. getChecksList
 * tells callers which checks exist, and each key matches the path suffix of one /admin/systemcheck
 * endpoint below. Most endpoints read injected configuration values or call a collaborator bean,
 * then turn the outcome or any thrown exception into an OK, WARN or FAIL result instead of letting
 * it escape. Several checks return early on the first problem, while others collect sub-results or
 * build HTML fragments into one message. The connector checks query the platform MBean server.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.Version;
import de.is2.sign.accounting.AccountingTransmission;
import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.engine.KeyData;
import de.is2.sign.engine.bipro.SignEngineBIPRO262;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.mail.MailHeaderImageProvider;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.rest.json.CheckResult;
import de.is2.sign.service.rest.json.CheckStatus;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONSingleSystemCheckResult;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.utils.CertificateValidator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ReflectionException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.AgressiveSchemaValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller under /admin; every check endpoint takes GET or POST and needs the admin
 * or syscheck role.
 */
@Controller
@RequestMapping(value = "/admin")
public class ServiceChecks implements ModuleChecks {
	// UTF-8 : ÄäÖöÜüß
	private static final String UMLAUTE = "ÄäÖöÜüß";

	@PersistenceContext
	private EntityManager em;

	@Autowired
	private Environment environment;

	@Autowired
	private AccountingTransmission accountingTransmission;

	@Autowired
	@Qualifier("signEngineBIPRO262")
	private SignEngineBIPRO262 signEngine;

	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;

	@Autowired
	@Qualifier("mailingEngine")
	private MailingEngine mailingEngine;

	@Autowired
	@Qualifier("mailHeaderImageProvider")
	private MailHeaderImageProvider mailHeaderImageProvider;

	@Autowired
	@Qualifier("smsSender")
	private ISMSSender smsSender;

	/**
	 * Returns one of the CertificateValidator result codes used by validateCertificate.
	 */
	@Autowired
	@Qualifier("certificateValidator")
	private CertificateValidator certificateValidator;

	@Value("${systemcheck.testemailrecipient}")
	private String testEmailRecipient;

	/**
	 * When true, validateMailServer returns a passing result without touching the mail server.
	 */
	@Value("${systemcheck.ignoremail}")
	private boolean ignoreMailCheck;

	/**
	 * Chooses between sending a real test mail and only testing the connection.
	 */
	@Value("${systemcheck.sendtestemail}")
	private boolean sendTestEmail;

	@Value("${systemcheck.testsmsrecipient}")
	private String testSmsRecipient;

	/**
	 * Chooses between sending a real SMS and only testing the connection; also turns a missing
	 * gateway into a failure.
	 */
	@Value("${systemcheck.sendtestsms}")
	private boolean sendTestSms;

	@Value("${bioencryption.keystore.path}")
	private String keystorePath;

	/**
	 * Lets the biometric key check accept the bundled demo keystore.
	 */
	@Value("${bioencryption.skipdemocheck}")
	private boolean skipdemokeycheck;

	@Autowired
	@Qualifier("databaseMigration")
	private DatabaseMigration migrator;

	@Autowired
	protected InSignBaseService baseservice;

	@Autowired
	protected SecurityInfo securityInfo;

	/**
	 * Compared verbatim with the fixed default strings below, so these must be configured in the
	 * same encoded form as those constants.
	 */
	@Value("${admin.password}")
	private String adminPass;

	@Value("${logreader.password}")
	private String logreaderPass;

	@Value("${controller.password}")
	private String controllerPass;

	@Override
	public List<SystemCheckItem> getChecksList() {
		List<SystemCheckItem> checks = new ArrayList<SystemCheckItem>();

		checks.add(new SystemCheckItem("Version", "version", ""));
		checks.add(new SystemCheckItem("Passwords", "passwords", ""));
		checks.add(new SystemCheckItem("Datenbank", "database", ""));
		checks.add(new SystemCheckItem("JCE patch", "jcepatch", ""));
		checks.add(new SystemCheckItem("Accounting", "accounting", ""));
		checks.add(new SystemCheckItem("PDF Signing Zertifikat", "signcert", ""));
		checks.add(new SystemCheckItem("Biometrischer Public-Key", "biokey", ""));
		checks.add(new SystemCheckItem("Mail Server", "email", ""));
		checks.add(new SystemCheckItem("SMS-Versand", "sms", ""));
		checks.add(new SystemCheckItem("Server URI Encoding", "uriencoding", UMLAUTE));
		checks.add(new SystemCheckItem("Server compression", "compression", ""));
		checks.add(new SystemCheckItem("Pairing-Code-Präfix", "pairingcodeprefix", ""));
		checks.add(new SystemCheckItem("Extern-Link", "externlink", ""));

		return checks;
	}

	@DocumentedType(value = "Systemprüfung für Datenbankanbindung")
	@RequestMapping(value = "/systemcheck/database", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemCheckDatabase() throws Exception {

		// Delegates so the same validation can also be called directly as a public method.
		return validateDatabase();
	}

	@DocumentedType(value = "Systemprüfung für Version", publicapi = true)
	@RequestMapping(value = "/systemcheck/version", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemCheckVersion() throws Exception {

		// Read from the package's manifest metadata; it is null when that metadata is not
		// available, for example when running outside a packaged build.
		String specVersion = Version.class.getPackage().getSpecificationVersion();
		if (specVersion == null)
			specVersion = "Unbekannt (Entwicklungsstand?)";

		// Always passes; the check only reports the version.
		return new JSONSingleSystemCheckResult(specVersion, null, CheckStatus.OK);
	}

	/**
	 * Known default values; a configured password equal to one of these makes the password check
	 * fail.
	 */
	private String defaultAdminPass = "f81572f2384c16e886919604c98b16010099bf60a10862d397b893d1d7590332";

	private String defaultLogreaderPass = "6e9acab19bb99677f3013d0cd3fc805e495b647a0d3b389143dd19070d655ae5";

	private String defaultControllerPass = "f0435ff2fc55256a7cb6efb69ccf851f77d460a459a9b00e0ab7bd4001a01f02";

	@Value("${pairingcode.prefix}")
	private String pairingCodePrefix;

	@DocumentedType(value = "Systemprüfung für Passwörter", publicapi = true)
	@RequestMapping(value = "/systemcheck/passwords", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemCheckPasswords() throws Exception {

		// Collects display names of users whose configured password still equals the default, in
		// the fixed order Admin, Logreader, Controller.
		ArrayList<String> userWithDefaultPass = new ArrayList<>();

		if (adminPass.equals(defaultAdminPass)) {
			userWithDefaultPass.add("Admin");
		}

		if (logreaderPass.equals(defaultLogreaderPass)) {
			userWithDefaultPass.add("Logreader");
		}

		if (controllerPass.equals(defaultControllerPass)) {
			userWithDefaultPass.add("Controller");
		}

		if (userWithDefaultPass.size() > 0) {

			String msg = "";

			// Joins names with ", " by adding the separator only when msg is already non-empty,
			// e.g. Admin and Controller give "Admin, Controller".
			for (String user : userWithDefaultPass) {
				msg += (msg.length() > 0 ? ", " : "") + user;

			}

			return new JSONSingleSystemCheckResult(
					"Die Passwörter der folgenden User enthalten noch die Defaultwerte: " + msg, null, CheckStatus.FAIL);

		}

		return new JSONSingleSystemCheckResult("Alle Passwörter wurden bereits konfiguriert", null, CheckStatus.OK);

	}

	@DocumentedType(value = "Systemprüfung für Email Versand")
	@RequestMapping(value = "/systemcheck/email", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemCheckEmail(HttpServletRequest request) throws Exception {

		// Whether a real mail is sent depends on the systemcheck.sendtestemail property, not on
		// the request.
		return validateMailServer(request, sendTestEmail);
	}

	@DocumentedType(value = "Systemprüfung für SMS Versand")
	@RequestMapping(value = "/systemcheck/sms", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemCheckSms(HttpServletRequest request) throws Exception {

		return validateSmsSender(request);
	}

	@DocumentedType(value = "Systemprüfung für JCE Patch")
	@RequestMapping(value = "/systemcheck/jcepatch", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemCheckJCEPatch() {

		try {
			// A limit above 128 bits means the unlimited-strength policy is active; with the
			// restricted policy AES reports 128 and the check fails.
			int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
			if (maxKeyLen > 128) {
				return new JSONSingleSystemCheckResult(
						"Erlaubte AES Schlüssellänge ist " + maxKeyLen
								+ " Bits. VM JCE Patch ist offensichtlich installiert.",
						null, CheckStatus.OK);
			} else {
				return new JSONSingleSystemCheckResult("Erlaubte AES Schlüssellänge ist " + maxKeyLen
						+ " Bits. VM JCE Patch nicht installiert. <a href='http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html'>Info Link</a>",
						null, CheckStatus.FAIL);
			}

		} catch (NoSuchAlgorithmException thrown) {
			return new JSONSingleSystemCheckResult("Prüfung fehlgeschlagen. AES Cipher nicht gefunden!", thrown,
					CheckStatus.FAIL);
		}
	}

	@DocumentedType(value = "Systemprüfung für Accounting")
	@RequestMapping(value = "/systemcheck/accounting", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemCheckAccounting() {

		// One result is returned as is; otherwise every result becomes a sub-check of an OK
		// parent, and an empty list gives a parent with no sub-checks.
		List<CheckResult> results = accountingTransmission.check();
		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, CheckStatus.OK);
		if (results.size() == 1) {
			if (ret.getStatus().equals(CheckStatus.OK)) {
			}
			return new JSONSingleSystemCheckResult(results.get(0));
		} else {
			for (CheckResult result : results) {
				ret.getSubChecks().add((new JSONSingleSystemCheckResult(result)));
			}
			if (ret.getStatus().equals(CheckStatus.OK)) {
			}
			return ret;
		}
	}

	@DocumentedType(value = "Systemprüfung für Signatur-Zertifikat")
	@RequestMapping(value = "/systemcheck/signcert", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemSignCert() {

		// Composite result: a load sub-check followed by the chain validation sub-check.
		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, true);

		KeyData cert = null;

		try {
			// A load failure returns a flat failure result rather than the composite, so cert is
			// non-null past this block.
			cert = signEngine.loadSignCert();
			ret.getSubChecks().add(new JSONSingleSystemCheckResult("Zertifikat aus Keystore erfolgreich geladen.", null,
					true));
		} catch (Exception thrown) {
			return new JSONSingleSystemCheckResult("Laden des Zertifaktes aus Keystore fehlgeschlagen!", thrown, false);
		}

		Certificate[] certificates = cert.getChain();

		// The whole chain from the keystore entry is validated, so a single self-signed
		// certificate and a CA-issued chain give different outcomes.
		JSONSingleSystemCheckResult certValidationResult = validateCertificate(Arrays.asList(certificates));

		ret.getSubChecks().add(certValidationResult);

		return ret;
	}

	@DocumentedType(value = "Systemprüfung für Biometrie Schlüssel")
	@RequestMapping(value = "/systemcheck/biokey", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemcheckBioKey() {

		// Same composite pattern as the signing certificate check, for the biometric encryption
		// key.
		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, true);

		Certificate cert = null;

		try {
			cert = encryptor.loadKey();
			ret.getSubChecks().add(
					new JSONSingleSystemCheckResult("Schlüssel aus Keystore erfolgreich geladen.", null, true));
		} catch (Exception thrown) {
			return new JSONSingleSystemCheckResult("Laden des Zertifaktes aus Keystore fehlgeschlagen!", thrown, false);
		}

		// Comparison is case-insensitive; the demo key is rejected before validation runs unless
		// skipdemokeycheck is set.
		if (!skipdemokeycheck && keystorePath.equalsIgnoreCase("classpath:biometric_encryption_key.pfx")) {
			return new JSONSingleSystemCheckResult(
					"Es wird der mitgelieferte Demo-Schlüssel verwendet. Verwenden Sie diesen nicht für Produktiv-Systeme!",
					null, false);
		}

		JSONSingleSystemCheckResult certValidationResult = validateCertificate(Arrays.asList(cert));

		ret.getSubChecks().add(certValidationResult);

		return ret;
	}

	/**
	 * Maps the validator's integer code to a message and status; anything other than SELF_SIGNED
	 * or CHAIN_VALID stays WARN, and only CHAIN_NOT_VALID gets the chain-specific message.
	 */
	private JSONSingleSystemCheckResult validateCertificate(List<Certificate> certificates) {
		int validationResult = certificateValidator.validate(certificates);

		String certValidationMessage = "Die Gültigkeit des Zertifikats konnte nicht bestätigt werden.";
		CheckStatus certValidationStatus = CheckStatus.WARN;

		if (validationResult == CertificateValidator.SELF_SIGNED) {
			certValidationMessage = "Zertifikatsprüfung erfolgreich. Das Zertifikat ist self-signed.";
			certValidationStatus = CheckStatus.OK;
		} else if (validationResult == CertificateValidator.CHAIN_VALID) {
			certValidationMessage = "Zertifikatsprüfung erfolgreich. Die Zertifikatskette ist gültig.";
			certValidationStatus = CheckStatus.OK;
		} else if (validationResult == CertificateValidator.CHAIN_NOT_VALID) {
			certValidationMessage = "Die Gültigkeit der Zertifikatskette konnte nicht bestätigt werden.";
		}

		return new JSONSingleSystemCheckResult(certValidationMessage, null, certValidationStatus);
	}

	@DocumentedType(value = "Systemprüfung für URI Encoding")
	@RequestMapping(value = "/systemcheck/uriencoding", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemcheckURIEncoding(HttpServletRequest request,
			@RequestParam(name = "val", required = false) String umlaute) {

		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, true);

		String result;
		try {
			// A blank or missing val skips the round-trip test, so only the connector
			// configuration is checked; a non-blank mismatch returns WARN at once.
			if (StringUtils.isNotBlank(umlaute) && !umlaute.equals(UMLAUTE)) {
				return new JSONSingleSystemCheckResult("URI-Encoding Prüfung fehlgeschlagen!<br/> Erwartet: " + UMLAUTE
						+ ", erhalten: " + umlaute, null, CheckStatus.WARN);
			}
			// checkURIEncoding returns the literal "OK" or an HTML list of problems, which is
			// appended to the warning.
			result = checkURIEncoding();
			if (!result.equalsIgnoreCase("OK")) {
				return new JSONSingleSystemCheckResult("URI-Encoding Prüfung fehlgeschlagen!<br/>" + result, null,
						CheckStatus.WARN);
			}

		} catch (Exception e) {
			// MBean access errors are downgraded to a warning, not a failure.
			return new JSONSingleSystemCheckResult("URI-Encoding Prüfung fehlgeschlagen!<br/>", e, CheckStatus.WARN);
		}

		// Replaces the message with the encoding name only when the initial result's status is OK.
		if (ret.getStatus().equals(CheckStatus.OK)) {
			ret.setMessage("UTF-8");
		}

		return ret;
	}

	/**
	 * Required MIME types, comma-separated with uneven spacing; each entry is trimmed before use.
	 */
	private static final String compressableMimeTypeSollwert = "text/html,text/xml,text/css, text/plain, text/javascript, application/x-javascript, application/javascript, application/json, application/properties";

	@DocumentedType(value = "Systemprüfung für http Compression")
	@RequestMapping(value = "/systemcheck/compression", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemcheckCompression(HttpServletRequest request) {

		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, true);

		String result;
		try {
			// Configuration gaps give WARN, but an exception while reading the MBeans gives FAIL,
			// unlike the URI encoding check.
			result = checkCompressAbleMimeTypes();
			if (!result.equalsIgnoreCase("OK")) {
				return new JSONSingleSystemCheckResult("Warnung!<br/>" + result, null, CheckStatus.WARN);
			}

		} catch (Exception e) {
			return new JSONSingleSystemCheckResult("Prüfung fehlgeschlagen!<br/>", e, CheckStatus.FAIL);
		}

		ret.setMessage("Compression ist an");

		return ret;
	}

	@DocumentedType(value = "Systemprüfung für http Compression")
	@RequestMapping(value = "/systemcheck/pairingcodeprefix", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult systemcheckPairingCodePrefix(HttpServletRequest request) {

		// Only an exact length of 2 passes, e.g. "AB" is OK while "A" or "ABC" fails.
		if (pairingCodePrefix.length() == 2) {
			return new JSONSingleSystemCheckResult("Präfix ist zweistellig.", null, CheckStatus.OK);
		} else {
			return new JSONSingleSystemCheckResult("Präfix ist nicht zweistellig!", null, CheckStatus.FAIL);
		}
	}

	/**
	 * Validates the mapped schema against the database, then builds an HTML list of connection
	 * details; any exception, including the MySQL packet check, is logged and returned as a
	 * failure.
	 */
	public JSONSingleSystemCheckResult validateDatabase() {
		String configInfo = "<ul>";

		try {
			// Check DDL conformity
			Configuration cfg = migrator.createHibernateConfiguration();
			AgressiveSchemaValidator validator = new AgressiveSchemaValidator(cfg);
			// Runs first, so a schema mismatch fails the check before any connection details are
			// reported.
			validator.validate();

			// log configuration
			if (environment.acceptsProfiles("jndi")) {
				configInfo += "<li>Datasource: " + cfg.getProperty("hibernate.connection.datasource") + "</li>";
			} else {
				configInfo += "<li>URL: " + cfg.getProperty("hibernate.connection.url") + "</li>";
				configInfo += "<li>User: " + cfg.getProperty("hibernate.connection.username") + "</li>";
			}

			// special MySQL check
			if (cfg.getProperty("hibernate.connection.driver_class").contains("mysql")) {
				// The value is treated as megabytes, matching the MB unit in the messages.
				long maxAllowedPacket = validator.checkMaxAllowedPacket();

				int min = 64;

				// e.g. 32 is below 64, so the exception thrown here reaches the catch below and
				// the whole check fails with this message.
				if (maxAllowedPacket < min) {
					String message = String.format("\"max_allowed_packet\" ist unter %d MB und daher zu klein!", min);
					throw new Exception(message);
				}

				configInfo += String.format("<li>max_allowed_packet: %d MB</li>", maxAllowedPacket);
			}

			// Closing tag is added only on success; the failure path returns without using
			// configInfo.
			configInfo += "</ul>";
		} catch (Exception thrown) {
			Log.jlog.error("Schema validation failed", thrown);
			return new JSONSingleSystemCheckResult("Schema Validierung fehlgeschlagen", thrown, false);
		}

		return new JSONSingleSystemCheckResult("Datenbankschema erfolgreich validiert:<br/>" + configInfo, null, true);
	}

	/**
	 * Scans every HTTP/1.1 connector MBean and collects one HTML line per connector whose
	 * URIEncoding is missing or not UTF-8 (case-insensitive, trimmed).
	 */
	protected String checkURIEncoding() throws MalformedObjectNameException, NullPointerException,
			AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
		String ret = "";

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"),
				Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));

		for (ObjectName obj : objs) {
			Object URIEncoding = mbs.getAttribute(obj, "URIEncoding");
			if (URIEncoding == null || false == URIEncoding.toString().trim().equalsIgnoreCase("UTF-8")) {
				ret += "URI-Encoding ist nicht auf UTF-8 eingestellt für Connector auf Port "
						+ obj.getKeyProperty("port") + "</br>";
			}
		}
		// Empty means no problem was found, including when no matching connector exists, and is
		// reported as "OK".
		return ret.length() == 0 ? "OK" : ret;
	}

	/**
	 * For each HTTP/1.1 connector, checks that compression is "on" and that every required MIME
	 * type appears in the configured list, adding one HTML line per gap.
	 */
	protected String checkCompressAbleMimeTypes()
			throws MalformedObjectNameException, NullPointerException, AttributeNotFoundException,
			InstanceNotFoundException, MBeanException, ReflectionException {
		String ret = "";

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"),
				Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));

		for (ObjectName obj : objs) {
			Object compressableMimeTypes = mbs.getAttribute(obj, "compressableMimeType");

			// prefer the newer attribute name if it is set
			Object compressibleMimeTypes = mbs.getAttribute(obj, "compressibleMimeType");
			// Falls back to the older attribute when the newer one is null or blank.
			if (compressibleMimeTypes != null && StringUtils.isNotBlank(compressibleMimeTypes.toString())) {
				compressableMimeTypes = compressibleMimeTypes;
			}

			Object compression = mbs.getAttribute(obj, "compression");
			if (compression == null || false == compression.toString().trim().equalsIgnoreCase("on")) {
				ret += "'compression' ist nicht auf 'on' eingestellt für Connector auf Port "
						+ obj.getKeyProperty("port") + "</br>";
			}

			if (compressableMimeTypes != null && compressableMimeTypes.toString().trim().length() != 0) {
				String compressableMimeTypeSollwertSplit[] = compressableMimeTypeSollwert.split(",");
				for (String compressAbleType : compressableMimeTypeSollwertSplit) {
					// Substring test against the whole configured string, so spacing and order in
					// the connector setting do not matter.
					if (!compressableMimeTypes.toString().contains(compressAbleType.trim())) {
						ret += "'compressableMimeType' enthält nicht '" + compressAbleType.trim()
								+ "' für Connector auf Port " + obj.getKeyProperty("port") + "</br>";
					}

				}

			} else {
				// A missing or blank list adds one line instead of one line per required type.
				ret += "'compressableMimeType' nicht gesetzt für Connector auf Port " + obj.getKeyProperty("port")
						+ "</br>";
			}

		}
		return ret.length() == 0 ? "OK" : ret;
	}

	@Value("${extern.config.link}")
	private String externConfigLink;

	@DocumentedType(value = "Systemprüfung für extern.config.link")
	@RequestMapping(value = "/systemcheck/externlink", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public JSONSingleSystemCheckResult validateMandatoryProperties(HttpServletRequest request) throws Exception {

		// Blank covers null, empty and whitespace-only values.
		if (StringUtils.isBlank(externConfigLink)) {
			return new JSONSingleSystemCheckResult("Property extern.config.link ist nicht gesetzt.", null,
					CheckStatus.FAIL);
		} else {
			return new JSONSingleSystemCheckResult(
					"Property 'extern.config.link' ist konfiguriert auf '" + externConfigLink + "'", null, CheckStatus.OK);
		}
	}

	@Value("${sms.gateway.urltemplate}")
	private String gatewayUrlTemplate;

	/**
	 * Three outcomes: no gateway template means skip, or fail if a test SMS was requested;
	 * otherwise either a real SMS is sent or only the connection is tested.
	 */
	public JSONSingleSystemCheckResult validateSmsSender(HttpServletRequest request) {
		if (StringUtils.isBlank(gatewayUrlTemplate)) {
			if (sendTestSms) {
				return new JSONSingleSystemCheckResult("Ein SMS Gateway wurde nicht konfiguriert "
						+ "systemcheck.sendtestsms ist aber eingeschaltet, ", null, false);
			}

			return new JSONSingleSystemCheckResult("Ein SMS Gateway wurde nicht konfiguriert. Der Test wird daher nicht ausgeführt.",
					null, true);
		}

		if (sendTestSms) {
			String recipient = testSmsRecipient;
			try {
				// The body names the configured external link and the current user, so the
				// recipient can see where the test came from.
				String body = "inSign test from " + externConfigLink + " by " + securityInfo.getUserName();
				smsSender.sendSMS(body, recipient);
			} catch (Exception thrown) {
				return new JSONSingleSystemCheckResult("Fehlgeschlagen", thrown, false);
			}
			return new JSONSingleSystemCheckResult("Test-SMS erfolgreich versendet an " + recipient
					+ " (Property systemcheck.testsmsrecipient)", null, true);
		} else {
			try {
				smsSender.checkConnect();
			} catch (Exception thrown) {
				return new JSONSingleSystemCheckResult("Fehlgeschlagen", thrown, false);
			}
			return new JSONSingleSystemCheckResult("Verbindung erfolgreich geprüft", null, true);
		}
	}

	/**
	 * ignoreMailCheck short-circuits everything; otherwise sendmail picks between a real test mail
	 * to testEmailRecipient and a header-image plus connection test.
	 */
	public JSONSingleSystemCheckResult validateMailServer(HttpServletRequest request, boolean sendmail) {
		if (ignoreMailCheck) {
			return new JSONSingleSystemCheckResult("Prüfung ignoriert", null, true);
		}

		String configInfo = "";

		JavaMailSenderImpl mailSender = mailingEngine.getMailSender();

		if (sendmail) {
			try {
				// The subject carries the server's local name and context path so the received
				// mail identifies the sending instance.
				mailingEngine.sendmail(null, null, testEmailRecipient, null, null,
						"inSign system health check - test email from " + request.getLocalName() + request.getContextPath(),
						"inSign test from " + externConfigLink + " by " + securityInfo.getUserName());

				if (mailSender instanceof JavaMailSenderImpl) {
					configInfo += "via " + mailSender.getProtocol() + "://" + mailSender.getHost() + ":" + mailSender.getPort();
				}
			} catch (Exception thrown) {
				return new JSONSingleSystemCheckResult("Fehlgeschlagen", thrown, false);
			}
			// Reports the sender class and, when available, protocol, host and port collected
			// above.
			return new JSONSingleSystemCheckResult("Test-Email erfolgreich versendet via " + mailSender.getClass().getSimpleName()
					+ " an " + testEmailRecipient + " (Property systemcheck.testemailrecipient) " + configInfo, null, true);
		} else {
			try {
				// Header image creation is tested before the connection, so its failure is
				// reported even when the mail server is reachable.
				mailHeaderImageProvider.testCustomizedHeaderCreation();
				mailSender.testConnection();

				return new JSONSingleSystemCheckResult("Erfolgreich geprüft", null, true);
			} catch (UnknownHostException e) {
				return new JSONSingleSystemCheckResult("Warnung", e, CheckStatus.WARN);
			} catch (Exception thrown) {
				return new JSONSingleSystemCheckResult("Fehlgeschlagen", thrown, false);
			}
		}
	}

	@ExceptionHandler(Exception.class)
	public void handleExceptions(final HttpServletRequest request, final HttpServletResponse response,
			final Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
		// Any exception escaping an endpoint in this controller is handed to the shared base
		// service to write the error response.
		baseservice.handleExceptions(request, response, exp);
	}
}
