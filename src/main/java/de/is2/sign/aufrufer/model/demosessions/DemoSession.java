package de.is2.sign.aufrufer.model.demosessions;

import de.is2.inSignDirektAPI;
import de.is2.messages.IS2MessageSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Basisklasse für einfache Signier-Demos.
 */
@Component
@Scope(scopeName = "prototype")
public abstract class DemoSession {
	
	/**
	 * Being prototype-scoped, each retrieved instance gets its own injected references.
	 */
	@Autowired
	protected inSignDirektAPI api;
	
	@Autowired
	protected IS2MessageSource messages;

	/**
	 * Start einer Demo-Session.
	 * @param callbackURL Externe URL, auf die nach Session-Complete oder Session-Canceled nach der Signatur im Browser weiterleitet wird.
	 * @return RedirectView Redirect-URL, die vom Frontend dem Benutzer angezeigt wird.
	 * @throws Exception
	 */
	public RedirectView start(String callbackURL) throws Exception {
		// Default returns null; subclasses override the variant they support.
		return null;
	}

	/**
	 * Start einer Demo-Session.
	 * @param callbackURL Externe URL, auf die nach Session-Complete oder Session-Canceled nach der Signatur im Browser weiterleitet wird.
	 * @param serverSideCallback Serverseitige URL, über die nach Session-Complete oder Session-Canceled der Server über den Abschluss der Signatur informiert wird. 
	 * @return RedirectView Redirect-URL, die vom Frontend dem Benutzer angezeigt wird.
	 * @throws Exception
	 */
	public RedirectView start(String callbackURL, String serverSideCallback) throws Exception {
		return null;
	}
		

	/**
	 * @return Reihenfolge, in der die Demokonfiguration im Frontend angezeigt wird. (Kleinstes Element wird zuerst angezeigt)
	 */
	public abstract int getOrder();

	/**
	 * @return String-Array mit Berechtigungen, in denen die Demokonfiguration genutzt werden darf. 
	 */
	public String[] getSecurityGroups() {
		// Default grants access only to this role; subclasses may widen or narrow it.
		return new String[]{"ROLE_INSIGN_USER"};
	}

	/**
	 * @return String mit Header-Namen, unter dem die Demokonfiguration im Frontend angezeigt wird.
	 */
	public String getUIGrouping() {
		return null;
	}

	/**
	 * @return Views, in denen die Demokonfiguration angezeigt wird. 
	 */
	public Views[] getViews() {
		return new Views[]{Views.DEMOS, Views.PRAXIS, Views.GALLERY};
	}

	/**
	 * @return Internes Namenskürzel des Demos, der Klassenname ohne den Text 'DemoSession' und folgende Ziffern.
	 */
	public String getName() {
		// Case-insensitive, and removes every occurrence with trailing digits. Example: class
		// SimpleDemoSession2 yields "Simple"; this name builds all message keys below.
		return getClass().getSimpleName().replaceAll("(?i)demosession\\d*", "");
	}

	/**
	 * @return Überschrift der Demokomfiguration im Frontend.
	 */
	public String getHeadline() {
		// The key is demo.<name>.headline, so each subclass needs matching message entries.
		return messages.getMessage("demo."+getName()+".headline");
	}

	/**
	 * @return Beschreibungstext der Demokomfiguration im Frontend.
	 */
	public String getText() {
		return messages.getMessage("demo."+getName()+".text");
	}

	/**
	 * @return Bitmap (ohne Pfad und Endung), das den Demo repräsentiert.
	 */
	public String getBitmap() {
		return messages.getMessage("demo."+getName()+".bitmap");
	}


	public inSignDirektAPI getApi() {
		return api;
	}
	
	
	public enum Views {
		PRAXIS,
		DEMOS,
		GALLERY
	}

	
}
