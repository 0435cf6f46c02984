/*
 * Builds, restores and copies signing sessions, filling in the configuration beans and per-session
 * data a session needs. createSession makes a fresh Session, wires it through the Spring bean
 * factory and hands it to initSession for its id, mail, QES and user data. postLoadSession runs on
 * loaded, copied and exported sessions: it re-attaches the shared and container-supplied configs
 * and fills unset settings from application properties. It also fills missing document data and
 * parses stored GUI properties. deepCopy, exportTemplates and importTemplates move sessions
 * through JSON with a mapper that skips generated ids.
 */
package de.is2.sign.service.model.accessor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.MailSent;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.SummaryExtern;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.factory.DocumentFactory;
import de.is2.sign.service.model.factory.ProductFactory;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.GeneratedValue;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class InSignSessionFactory {

	@Autowired
	private transient ISessionIDFactory sessionIDFactory;

	@Autowired
	private transient TransaktionsnummerFactory transaktionsnummerFactory;

	@Autowired
	private transient DocumentFactory documentFactory;

	@Autowired
	private transient ProductFactory productFactory;

	@Autowired
	private transient MailDataFactory mailDataFactory;

	@Autowired
	private transient QESDataFactory qesDataFactory;

	/**
	 * One shared instance is assigned to every session this factory creates, restores or copies.
	 */
	@Autowired
	@Qualifier("sessionConfigImmutable")
	private ISessionConfigImmutable sessionConfigImmutable;

	@Autowired
	private AutowireCapableBeanFactory beanFactory;

	@Autowired
	@Qualifier("documentParser")
	private DocumentParser documentParser;

	/**
	 * These property-backed values (through gdprPopupActive) are defaults that postLoadSession
	 * writes only into settings that are still null, so values already set on a session are kept.
	 */
	@Value("${sign.support.berater.app}")
	private Boolean appSupport;
	@Value("${sign.support.berater.applosPerMail}")
	private Boolean applosSupportSendPerMail;
	@Value("${sign.support.berater.applosPerSms}")
	private Boolean applosSupportSendPerSms;

	@Value("${sign.support.kunde.app}")
	private Boolean appKundeSupport;
	@Value("${sign.support.kunde.applosPerMail}")
	private Boolean applosKundeSupportSendPerMail;
	@Value("${sign.support.kunde.applosPerSms}")
	private Boolean applosKundeSupportSendPerSms;
	
	@Value("${burger.exit}")
	private String burgerExit;
	

	@Value("${pdf.signature.date.format}")
	private String signTimestampFormat;
	
	@Value("${gdpr.popup.active}")
	private Boolean gdprPopupActive;
	
	@Autowired
	private SessionSemaphore sema; 

	/**
	 * Creates a new Session with all the needed dependencies and data. In most
	 * cases there should be no need to modify the member variables.
	 * 
	 * @return a newly created Session instance
	 */
	public Session createSession(String sessionid, String user, CLIENTPLATFORM clientType) {
		// The config beans are looked up by name on each call rather than injected as fields.
		final SessionConfigMutable mutableConfig = beanFactory.getBean("sessionConfigMutable",
				SessionConfigMutable.class);
		final WaterMarkConfig waterMarkConfig = beanFactory.getBean("waterMarkConfig",
				WaterMarkConfig.class);
		final ISignEngineConfig engineConfig = beanFactory.getBean("signEngineConfig",
				ISignEngineConfig.class);

		Session session = new Session(sessionConfigImmutable, mutableConfig, engineConfig);
		// The Session is built with new, so autowireBean is needed to inject the container's
		// dependencies into it.
		beanFactory.autowireBean(session);
		session.getSessionConfigMutable().setWaterMarkConfig(waterMarkConfig);
		// The user is trimmed and lowercased here and again in initSession; a null user throws a
		// NullPointerException.
		initSession(session, sessionid, user.toLowerCase().trim(), clientType);
		return session;
	}

	/**
	 * Restores what a session holds only at runtime and fills in values absent from older
	 * sessions. It must run before the session's config, documents or GUI property map are used.
	 */
	public void postLoadSession(Session session) {
		session.setSessionConfigImmutable(sessionConfigImmutable);

		// Ggs. muss die Config gesetzt werden.
		if (session.getSessionConfigMutable() == null) {
			final SessionConfigMutable mutableConfig = beanFactory.getBean("sessionConfigMutable",
					SessionConfigMutable.class);
			session.setSessionConfigMutable(mutableConfig);

			// Wert zurücksetzen, damit unten der Default gesetzt wird
			session.getSessionConfigMutable().setGdprPopupActive(null);
		}

		if (session.getSessionConfigMutable().getWaterMarkConfig() == null) {
			final WaterMarkConfig waterMarkConfig = beanFactory.getBean("waterMarkConfig",
					WaterMarkConfig.class);
			session.getSessionConfigMutable().setWaterMarkConfig(waterMarkConfig);
		}

		// Unlike the other configs, the engine config is always replaced, even when one is already
		// present.
		session.setSignEngineConfig(beanFactory.getBean("signEngineConfig", ISignEngineConfig.class));
		
		// Displayname bei alten Vorgängen nachziehen
		for (Document doc : session.getDocumentList()) {
			final Iterator<SignatureConfig> signatureConfigIterator = doc.getSignatureConfigMap().iterator();
			while (signatureConfigIterator.hasNext()) {
				final SignatureConfig signatureConfig = signatureConfigIterator.next();
				if (StringUtils.isBlank(signatureConfig.getDisplayname())) {
					// Signature fields without a display name fall back to their role, so older
					// sessions show a label.
					signatureConfig.setDisplayname(signatureConfig.getRole());
				}
			}

			// Seitenanzahl und Seitenverhältnis ermitteln
			if (doc.getNumberOfPages() == -1 && doc.isUploadCopmpleted()) {
				// -1 marks a page count not yet determined; only fully uploaded documents are
				// parsed.
				try {
					doc.setNumberOfPages(this.documentParser.getNumberOfPages(doc));
					final float[] pageRatioList = this.documentParser.getPageRatio(doc);
					// The ratio array is stored as JSON text, so a two-page document gives a
					// string like [0.5,0.75].
					doc.setRatios(new ObjectMapper().writeValueAsString(pageRatioList));
				} catch (IOException e) {
					// Parse failures are only logged; if the page count succeeded but the ratios
					// failed, the count stays set without ratios.
					Log.jlog.error("Cannot parse Document", e);
				} catch (DocumentStoreException e) {
					Log.jlog.error("Cannot parse Document", e);
				}
			}
		}

		// App-Support ergänzen
		final SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();
		if (sessionConfigMutable.getAppSupport() == null) {
			sessionConfigMutable.setAppSupport(this.appSupport);
		}
		if (sessionConfigMutable.getApplosSupportSendPerMail() == null) {
			sessionConfigMutable.setApplosSupportSendPerMail(this.applosSupportSendPerMail);
		}
		if (sessionConfigMutable.getApplosSupportSendPerSms() == null) {
			sessionConfigMutable.setApplosSupportSendPerSms(this.applosSupportSendPerSms);
		}

		// Kunde
		if (sessionConfigMutable.getApplosKundeSupportSendPerMail() == null) {
			sessionConfigMutable.setApplosKundeSupportSendPerMail(this.applosKundeSupportSendPerMail);
		}
		if (sessionConfigMutable.getApplosKundeSupportSendPerSms() == null) {
			sessionConfigMutable.setApplosKundeSupportSendPerSms(this.applosKundeSupportSendPerSms);
		}
		if (sessionConfigMutable.getAppKundeSupport() == null) {
			sessionConfigMutable.setAppKundeSupport(this.appKundeSupport);
		}
		if (sessionConfigMutable.getBurgerExit() == null) {
			sessionConfigMutable.setBurgerExit(this.burgerExit);
		}

		if (sessionConfigMutable.getSignTimestampFormat() == null) {
			sessionConfigMutable.setSignTimestampFormat(this.signTimestampFormat);
		}
		
		if (sessionConfigMutable.getGdprPopupActive() == null) {
			sessionConfigMutable.setGdprPopupActive(this.gdprPopupActive);
			// The same property sets both the GDPR popup flag and DsgvoAbfrageBerater, and only
			// when the popup flag was unset.
			sessionConfigMutable.setDsgvoAbfrageBerater(this.gdprPopupActive);
		}
		
		session.setSessionConfigMutable(sessionConfigMutable);


		try {
			if (session.getSessionConfigMutable() != null
					&& session.getSessionConfigMutable().getGuiProperties() != null) {
	
				// guiProperties holds a JSON object as text; any parse error is logged and the
				// existing map is left unchanged.
				HashMap<String, Object> map = new ObjectMapper().readValue(session.getSessionConfigMutable().getGuiProperties(), HashMap.class);
						
				session.getSessionConfigMutable().setGuiPropertiesMap(map);
			}
		}
		catch (Exception e) {
			Log.jlog.error("Cannot GuiProperties", e);
		}
	}

	/**
	 * A null or blank sessionid gets a new id from sessionIDFactory. The mail and QES data,
	 * MailSent, SummaryExtern and transaction number are always replaced with fresh ones.
	 */
	protected void initSession(Session session, String sessionid, String user, CLIENTPLATFORM clientType) {
		if (sessionid == null || sessionid.trim().isEmpty()) {
			session.setId(this.sessionIDFactory.createID());
		}
		else {
			session.setId(sessionid);
		}
		session.setMaildata(this.mailDataFactory.createMailData(sessionConfigImmutable));
		session.setQesdata(this.qesDataFactory.createData(sessionConfigImmutable));
		session.setClientType(clientType);
		session.setMailsent(new MailSent());
		session.setSummaryExtern(new SummaryExtern());
		session.setTransaktionsnummer(this.transaktionsnummerFactory.createTransaktionsnummer());
		session.setUser(user.trim().toLowerCase());
	}

	/**
	 * Create a copy of the given session instance.
	 * 
	 * @param original
	 *            the session the copy is based on
	 * @param user
	 *            the destination user key
	 * @return a copy of the given session instance
	 * @throws IOException
	 */
	public Session deepCopy(Session original, String user) throws IOException {
		// Both the documents and the session are copied by serializing them to JSON bytes and
		// reading them back with the id-skipping mapper.
		final ObjectMapper om = createSessionObjectMapper();

		Set<Document> documentList = original.getDocumentList();
		LinkedHashSet<Document> newDocs = new LinkedHashSet<Document>();
		// Each document is round-tripped on its own; the LinkedHashSet keeps the original order.
		for (Document document : documentList) {
			byte[] doc = om.writeValueAsBytes(document);
			newDocs.add(om.readValue(doc, Document.class));
		}

		byte[] ser = om.writeValueAsBytes(original);

		Session newSession = om.readValue(ser, Session.class);
		// The separately copied documents replace whatever document list the deserialized session
		// carries.
		newSession.setDocumentList(newDocs);

		// A null id forces a new session id, so the copy never shares the original's id; the
		// client type is set to UNBEKANNT.
		initSession(newSession, null, user, CLIENTPLATFORM.UNBEKANNT);
		// Nulling the mutable config makes postLoadSession fetch a fresh bean and apply every
		// property default, including resetting GDPR.
		newSession.setSessionConfigMutable(null);
		postLoadSession(newSession);

		// Creation and modification time are set to one shared instant.
		Date date = new Date();
		newSession.setInitalCreation(date);
		newSession.setLastModified(date);

		return newSession;
	}

	public byte[] exportTemplates(Session[] original) throws IOException {
		final ObjectMapper om = createSessionObjectMapper();
		for (Session session : original) {
			// Each session is restored before export so the JSON array carries filled-in defaults.
			postLoadSession(session);
		}
		byte[] ser = om.writeValueAsBytes(original);
		return ser;
	}

	public Session[] importTemplates(byte[] data) throws IOException {
		final ObjectMapper om = createSessionObjectMapper();
		// Imported sessions are returned as read; postLoadSession is not applied here.
		Session[] templates = om.readValue(data, Session[].class);
		return templates;
	}

	private ObjectMapper createSessionObjectMapper() {
		final ObjectMapper om = new ObjectMapper();
		// don't copy hibernates generated id
		om.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean _isIgnorable(Annotated a) {
				// Any property annotated with GeneratedValue is ignored in both directions, so
				// JPA-generated ids are neither written nor read.
				return super._isIgnorable(a) || _findAnnotation(a, GeneratedValue.class) != null;
			}
		});

		/* don't fail if there are additional properties in the JsON */
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return om;
	}

	public ISessionIDFactory getSessionIDFactory() {
		return this.sessionIDFactory;
	}

	public void setDocumentParser(DocumentParser documentParser) {
		this.documentParser = documentParser;
	}

	public DocumentParser getDocumentParser() {
		return this.documentParser;
	}

}
