package de.is2.sign.security;

import de.is2.sign.service.Log;
import de.is2.sign.service.req.RequestService;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;

/**
 * Counts failed logins per user and per IP and records a lock time in the user service once the
 * limit is hit.
 */
public class LoginFailureHandler implements ApplicationListener<AuthenticationFailureBadCredentialsEvent> {

	public LoginFailureHandler() {
		Log.jlog.debug("LoginFailureHandler initialized");
	}

	// Für den Userservice
	@Autowired
	private InSignUserService userService;

	// Hier werden für jeden User mit jeder IP seine Anmeldeversuche gespeichert
	private Map<String, Map<String, Integer>> userIPLoginCounter = new HashMap<String, Map<String, Integer>>();

	@Autowired
	@Qualifier("requestService")
	private RequestService requestService;

	// Maximale Anzahl an Login-Versuchen, bis entsprechende IP automatisch
	// gesperrt wird
	@Value("${user.logintries}")
	private int tries;

	/**
	 * Sobald ein Login fehlgeschlagen ist, ruft der Spring-Authentication Process diese Funktion auf.
	 * 
	 */
	@Override
	public synchronized void onApplicationEvent(AuthenticationFailureBadCredentialsEvent event) {

		String username = getUserService().getUserName(event.getAuthentication().getName());
		
		String ip = userService.getIpAddr();
		
		// Nur zählen, wenn der User existiert oder nicht gesperrt ist
		if (getUserService().findUserByUsername(username) != null || !getUserService().checkIfLocked(username)) {
			
			// Hier wird überprüft, ob der User auf dieser IP bereits Login-Versuche benötigt hat
			
			if (getUserIPLoginCounter().containsKey(username)
					&& getUserIPLoginCounter().get(username).containsKey(ip)) {
				
				Integer counter = getUserIPLoginCounter().get(username).get(ip);
				// Sobald tries Fehlversuche auf dieser IP erreicht sind, wird diese IP für den
				// entsprechenden User gesperrt
				counter = counter + 1;
				getUserIPLoginCounter().get(username).put(ip, counter);
				if (counter == getTries()) {
					Date lockDate = new Date();
					// The per-user IP map in the user service is created lazily on the first lock
					// of that user; checkIfLocked changes it under the user service's lock.
					synchronized (getUserService()) {
						if (getUserService().getUserIPLockTime().get(username) == null) {
							getUserService().getUserIPLockTime().put(username, new HashMap<String, Date>());
						}
						getUserService().getUserIPLockTime().get(username).put(ip, lockDate);
					}
					getUserIPLoginCounter().get(username).put(ip, 0);

					Log.jlog.error("User " + username + " locked. date:" + DateFormat.getDateInstance().format(lockDate)
							+ ",time:" + DateFormat.getTimeInstance().format(lockDate) + ",ip:" + ip);
				}
			} else {
				// Wenn der User auf dieser IP noch keine Login-Versuche benötigt hat, dann wird ein entsprechender
				// Eintrag in userIPLoginCounter hinzugefügt

				Map<String, Integer> ipCounter = getUserIPLoginCounter().get(username);
				if (ipCounter == null) {
					ipCounter = new HashMap<String, Integer>();
					getUserIPLoginCounter().put(username, ipCounter);
				}
				// The first failure on a new IP starts at 1, so with tries = 3 the third failure
				// locks that IP.
				ipCounter.put(ip, 1);
			}
		}

	}

	public InSignUserService getUserService() {
		return userService;
	}

	public void setUserService(InSignUserService userService) {
		this.userService = userService;
	}

	public Map<String, Map<String, Integer>> getUserIPLoginCounter() {
		return userIPLoginCounter;
	}

	public void setUserIPLoginCounter(Map<String, Map<String, Integer>> userIPLoginCounter) {
		this.userIPLoginCounter = userIPLoginCounter;
	}

	public RequestService getRequestService() {
		return requestService;
	}

	public int getTries() {
		return tries;

	}

	public void setTries(int tries) {
		this.tries = tries;
	}

}
