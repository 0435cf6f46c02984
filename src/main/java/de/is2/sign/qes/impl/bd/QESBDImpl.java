/*
 * Provides a QES provider bound to the bundesdruckerei.* properties, which supply a base URL, a
 * test base URL, a base path and basic-auth credentials through getters. Starting a QES hands the
 * session to the injected QESBDMapper and returns null. Delete and identify print a message and
 * return null, and downloadDocuments has an empty body.
 */
package de.is2.sign.qes.impl.bd;

import de.is2.sign.qes.impl.IQESCreateResponse;
import de.is2.sign.qes.impl.IQESDeleteResponse;
import de.is2.sign.qes.impl.IQESIdentifyResponse;
import de.is2.sign.qes.impl.QESBaseImpl;
import de.is2.sign.service.model.Session;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class QESBDImpl extends QESBaseImpl {

	@Value("${bundesdruckerei.baseurl}")
	private String baseURL;

	@Value("${bundesdruckerei.baseurl.test}")
	private String baseURLTest;

	@Value("${bundesdruckerei.basepath}")
	private String basePath;

	@Value("${bundesdruckerei.basicAuthUser}")
	private String basicAuthUser;

	@Value("${bundesdruckerei.basicAuthPw}")
	private String basicAuthPw;

	/**
	 * The mapper goes into the inherited qesmapper field, which getQesmapper reads in startQES.
	 */
	public QESBDImpl(QESBDMapper qesmapper) {
		this.qesmapper = qesmapper;
	}

	/**
	 * Identification URLs here start at the base API URL inherited from QESBaseImpl, with no extra
	 * path added.
	 */
	protected String getIdentURLStart() {
		return getBaseApiURL();
	}

	@Override
	public IQESCreateResponse startQES(Session session) {
		// The mapped identity is discarded, so this call's only effect is whatever the mapper does
		// with the session.
		getQesmapper().mapIdentity(session);
		
		return null;
	}

	@Override
	public void downloadDocuments(Session session) {
		
	}

	@Override
	public IQESDeleteResponse deleteIdentity(Session session) {
		System.out.println(this.getClass().getSimpleName() + "delete");
		return null;
	}

	@Override
	public IQESIdentifyResponse identify(Session session) {
		System.out.println(this.getClass().getSimpleName() + "identify");
		return null;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public String getBaseURLTest() {
		return baseURLTest;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getBasicAuthUser() {
		return basicAuthUser;
	}

	public String getBasicAuthPw() {
		return basicAuthPw;
	}

}
