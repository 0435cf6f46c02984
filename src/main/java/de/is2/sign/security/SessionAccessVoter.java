package de.is2.sign.security;

import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.util.BalancingCookieHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Decides access for methods secured with CONTENT_ attributes. voteExtended returns 0 when none is
 * present, 1 to grant and -1 to deny, and signals most denials by throwing an AccessException
 * subclass that names the reason.
 */
public class SessionAccessVoter implements ExtendedAccessDecisionVoter<Object> {

	/**
	 * Stripped before matching, e.g. CONTENT_OWNER is checked as OWNER.
	 */
	private static final String	PREFIX	= "CONTENT_";
	
	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;
	
	@Autowired
	private PairingStore pairingStore;
	
	@Autowired
	@Qualifier("userAccessor")
	private UserAccessor userAccessor;
	
	@Autowired
	@Qualifier("logoutService")
	private LogoutService logoutService;
	
	@Autowired
	@Qualifier("sessionAccessor")
	private SessionAccessor sessionAccessor;

	@Autowired
	@Qualifier("inSignBaseService")
	private InSignBaseService baseservice;
	

	@Override
	public int voteExtended(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) throws AccessException {
		String method="unknown";
		if(object instanceof MethodInvocation) {
			method = ((MethodInvocation)object).getMethod().toString();
		}
		HashSet<String> attribs = new HashSet<>();
		for(ConfigAttribute attribute : attributes) {
			if(this.supports(attribute)) { //nur die erledigen, die mit CONTENT_ anfangen
				attribs.add(attribute.getAttribute().substring(PREFIX.length()));
			}
		}
		if(attribs.isEmpty()) { //wenn keine für diesen Voter dabei sind, d.h. keine mit CONTENT_ -> return==abstain
			return 0;
		}
		int rv = -1;
		// The cast follows the abstain check, so only invocations carrying a CONTENT_ attribute
		// must be a MethodInvocation.
		MethodInvocation methodInvocation = (MethodInvocation) object;
		AuthValues authValues = getAuthValues(methodInvocation);
		// Grants only when no session id was collected at all; a collected null id counts as
		// present.
		if(attribs.contains("ALLOWNULLSESSION") && authValues.getSessionid().length == 0){
			return 1;
		}
		//wir sind jetzt im Content und wissen, dass die SessionID leer ist.
		//D.h. wir befinden uns noch nicht im Authenticated-Tunnel, sondern sind NoSession
		//Mobil sind wir eigentlich immer authenticated, da wir bereits angemeldet sind, wenn wir an die Aufgaben gehen
		if(authValues.getSessionid().length == 0 && false == securityInfo.isExternUser() && authValues.getPairingToken() == null){
			Log.jlog.debug("SessionAccessVoter: No sessionid found in request. url:"+ServletUriComponentsBuilder.fromCurrentRequest().toUriString());
			throw new NoSessionException();
		}
		//die customer, die ueberhaupt nicht authenticated sind, die landen auch hier!
		//also von einem customer wird eine Aktion mit einer Session verlangt, die vom einem Portal-User erstellt worden ist
		//dies darf der customer nicht!
		if(attribs.contains("DENIE_CUSTOMER") && securityInfo.isExternUser()){
			Log.jlog.debug("SessionAccessVoter: Access denied to customer. url:"+ServletUriComponentsBuilder.fromCurrentRequest().toUriString());
			throw new AccessDeniedException();
		}
		// Controllers are granted for any session that loads; checkSessionAccessForController
		// throws when the first one does not.
		if(securityInfo.isUserAController()){
			//Controller duerfen jede Session lesen, da sie ja nun das Admin oder Abrechnungs Portal bilden!
			checkSessionAccessForController(authValues);
			return 1;
		}
		//DIESE Annotation-Query funzt nicht bei virtuellen Rückgabe-Parametern. 
		//Diese müssen in @RequestParam extra notiert werden. @ReqBody muss hier vorhanden sein, da es 
		//von einer Methode direkt aufgerufen wurde.
		if(attribs.contains("OWNER") && checkSessionAccess(authValues,attribs)) {
			// One id, three or more ids, or two equal ids grant directly. Only two different ids
			// go on: for ids {"A", "B"} the check is checkAccessFromOtherSession("B", "A", ...),
			// with A normally the SessionAuthorizing id that getAuthValues puts first.
			if(authValues.getSessionid().length!=2 || authValues.getSessionid()[0].equals(authValues.getSessionid()[1])){
				return 1;
			} else {
				// zwei verschiedene Sessions: Zugriff aus der anderen Session prüfen
				if(securityInfo.isExternUser()){
					//NICHT hier, sondern in der Methode: checkAccessFromOtherSession, wir müssen hier nur die Session prüfen!!!!
					//Denn nur eine Methode wegen CONTENT_OTHER_SESSION darf diesen Check durchführen und wir wollten auch nicht 
					//alle Methoden verlangen
					Log.jlog.debug("SessionAccessVoter: DENIE BECAUSE IS CUSTOMER. url:"+ServletUriComponentsBuilder.fromCurrentRequest().toUriString());
					throw new AccessDeniedException();
				} else {
					// The servlet session id of the current request.
					String springSessionID = RequestContextHolder.currentRequestAttributes().getSessionId(); 
					if(checkAccessFromOtherSession(authValues.getSessionid()[1], authValues.getSessionid()[0], springSessionID)){
						return 1;
					}
				}
			}
		}
		// Stays -1 when OWNER is absent or its checks return false, so every path but the grants
		// above denies.
		return rv;
	}
	
	/**
	 * Collects session ids, pairing token and user from the annotated arguments of the invoked method.
	 */
	protected AuthValues getAuthValues(MethodInvocation methodInvocation) {
		// Ids are collected only from non-null arguments annotated @RequestBody or @RequestParam.
		LinkedList<String> sessionids = new LinkedList<String>();
		Object[] args = methodInvocation.getArguments();
		Annotation[][] annotslist = methodInvocation.getMethod().getParameterAnnotations();
		AuthValues retValues = new AuthValues();
		retValues.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());
		for(int i = 0; i < args.length; i++){
			Object arg = args[i];
			if(arg != null) {
				Set<Class> annots = new HashSet<>();
				for(Annotation elem : annotslist[i]) {
					annots.add(elem.annotationType());
				}
				if(annots.contains(RequestBody.class)){
					try {
						// Body fields are read by reflection by exact name; getDeclaredField sees
						// only fields declared on the argument's own class, and a missing field is
						// silently skipped.
						Field idField = arg.getClass().getDeclaredField("sessionid");
						idField.setAccessible(true); 
						String id = (String) idField.get(arg);
						// A null sessionid field is still added, unlike a SessionLoadable id.
						sessionids.addLast(id);
					} catch (NoSuchFieldException| SecurityException | IllegalArgumentException | IllegalAccessException e) {
					}
					try {
						Field idField = arg.getClass().getDeclaredField("pairingToken");
						idField.setAccessible(true); 
						String pairingToken = (String) idField.get(arg);
						retValues.setPairingToken(pairingToken);
					} catch (NoSuchFieldException| SecurityException | IllegalArgumentException | IllegalAccessException e) {
					}
					try {
						Field idField = arg.getClass().getDeclaredField("user");
						idField.setAccessible(true); 
						String user = (String) idField.get(arg);
						retValues.setUser(user);
					} catch (NoSuchFieldException| SecurityException | IllegalArgumentException | IllegalAccessException e) {
					}
				}
				if(annots.contains(RequestParam.class)){
					if(arg instanceof Session){
						// Added even when the id is null.
						String id = ((Session)arg).getId();
						sessionids.addLast(id);
					}
					if(arg instanceof SessionLoadable){
						String id = ((SessionLoadable)arg).getSessionid();
						if(id!=null && false == id.isEmpty()){
							sessionids.addLast(id);
						}
					}
					if(arg instanceof SessionAuthorizing){
						String id = ((SessionAuthorizing)arg).getSessionid();
						//wird daher als erster geprüft, denn diese Session parameter muss vorhanden sein UND MUSS berechtigt sein!
						sessionids.addFirst(id);
					}
					for(Annotation elem : annotslist[i]) {
						if(elem.annotationType().equals(RequestParam.class)) {
							
							// Pairing token and user are matched by the @RequestParam value,
							// case-insensitively; a later argument overwrites a value taken from
							// an earlier one or from the body.
							if(((RequestParam)elem).value().equalsIgnoreCase("pairingtoken")){
								retValues.setPairingToken(arg.toString());
							}
							if(((RequestParam)elem).value().equalsIgnoreCase("user")){
								retValues.setUser(arg.toString());
							}
						}
					}
				}
			}
			
		}
		
		// The array is never null but may be empty; its order is the order the checks above rely
		// on.
		retValues.setSessionid(sessionids.toArray(new String[0]));
		return retValues;
	}


	/**
	 * @param authValues
	 * @param attribs 
	 * @throws AccessException
	 */
	protected boolean checkSessionAccess(AuthValues authValues, HashSet<String> attribs)
			throws AccessException {
		// Precedence: a non-blank pairing token first, then a portal user with neither token
		// parameter nor token data, then the extern path for everything else.
		HttpServletRequest req = RequestService.getCurrentHttpRequest();
		//noch halbherzig drinnen, eventuell nochmal rauswerfen,
		String token = req.getParameter("token");
		ExternTokenData tokenData = (ExternTokenData)req.getSession().getAttribute("externtokendata");
		if(authValues.getPairingToken() !=null && authValues.getPairingToken().trim().length()!=0){ //tablet darf immer darauf zugreifen auch wenn wir uns nicht im Tunnel befinden
			return checkSessionAccessByPairingToken(authValues, attribs);
		} else if(false == securityInfo.isExternUser() && token == null && tokenData == null && authValues.getSessionid() != null){
			return checkSessionAccessBySpringSession(authValues.getSessionid()[0], authValues.getSpringSessionID());
		} else {
			//1. Ziel: Session wiederherstellen
			return checkSessionAccessforExtern(authValues, token, tokenData);
		}
	}
	/**
	 * @param authValues
	 * @param token
	 * @param tokendata
	 * @throws AccessException
	 */
	private boolean checkSessionAccessforExtern(AuthValues authValues, String token, ExternTokenData tokendata)
			throws AccessException {
		// An existing login through token data counts only without a token parameter; a non-empty
		// token parameter always forces the token to be matched again.
		String springSessionID = authValues.getSpringSessionID();
		boolean hasParamToken = token != null && false == token.isEmpty();
		if(false == hasParamToken && loggedinByToken(tokendata, springSessionID)){
			//session war schon da und ist ordentlich authenticated
			// ergo kein neu-login via paramtoken
			return true;
		} else {
			if(hasParamToken){// re-login via paramtoken
				//2. Wir haben einen token
				ExternTokenData externTokenData = sessionAccessor.findExternTokenData(token);
				//Token => Session => ExternUser
				AutenticatedExternUser externUSER = securityInfo.getExternUSER();
				ExternTokenData externTokenDataAuthenticated = null;
				if(externUSER != null){
					externTokenDataAuthenticated = externUSER.getExternTokenData();
				}
				// The token must belong to the same user id and session id as the extern user
				// already authenticated; otherwise the user is logged out and access is refused.
				if(externTokenData!= null && externTokenDataAuthenticated != null && //sind beide vorhanden 
						externTokenDataAuthenticated.getUserid().equals(externTokenData.getUserid()) && //userids stimmen überein
				externTokenDataAuthenticated.getSessionid().equals(externTokenData.getSessionid())){ //Sessionids stimmen überein
					// 3. eventuell workaround nötig
					Session session = null;
					if(BooleanUtils.isTrue(externTokenData.getSingleSignOnEnabled())){
						//Single SignOn behavior, d.h. egal in welche Bearbeitung ich springe, es muss die authenticierte Session übernommen werden.
						//session hier suchen also die rauskramen, für die wir bereits eine vermutung haben, dass wir angemeldet sind!
						session = sessionAccessor.loadSession(externTokenDataAuthenticated.getSessionid(), null, null);
						ExternUser extuser = sessionAccessor.findExternUser(externTokenDataAuthenticated.getSessionid(), externTokenData.getUserid());
						
						if(session == null){
							Log.jlog.debug("checkSessionAccessforExtern: No Session");
							throw new NoSessionException();
						}
						if(extuser == null){
							Log.jlog.debug("checkSessionAccessforExtern: No Extuser");
							throw new NoSessionException();
						}
						// Binds the extern user to this servlet session; loggedinByToken later
						// accepts only this binding.
						extuser.setSpringSessionID(springSessionID);
						// The token is marked used and saved once; later requests skip the save.
						if(BooleanUtils.isFalse(extuser.getTokenused())){
							extuser.setTokenused(true);
							sessionAccessor.saveSession(session.getId());
						}
						boolean ret = checkSessionExtern(session);
						if(ret) {
							setHttpSessionID(session);							
						}
						return ret;
					} else {
						//falls abgeschlossen, dann muessten wir die Session bewusst nicht tauschen!
						//wir müssen dann die ursprüngliche session verwenden
						//(ergo direkt nach dem findExternTokenData müssten wir die urprüngliche Session-id nutzen!)
						
						session = sessionAccessor.getSession(externTokenDataAuthenticated.getSessionid());
						if(session == null || session.isExpired()){//neue extern user session wurde gelöscht (als ein neuer anlegen?) oder ist expired
							session = sessionAccessor.loadSession(externTokenDataAuthenticated.getSessionid(), null, null);//also auf alte wieder zurück - bzw. das war unser ausgewähltes ziel
						}
						ExternUser extuser = sessionAccessor.findExternUser(externTokenDataAuthenticated.getSessionid(), externTokenData.getUserid());
						if(session == null){
							Log.jlog.debug("checkSessionAccessforExtern: No Session");
							throw new NoSessionException();
						}
						if(extuser == null){
							Log.jlog.debug("checkSessionAccessforExtern: No Extuser");
							throw new NoSessionException();
						}
						
						// Only this branch demands a servlet session id before binding; the
						// session is saved on every pass.
						if(springSessionID == null) {
							Log.jlog.debug("checkSessionAccessforExtern: No SpringSessionID");
							throw new NoSessionException();
						}
						extuser.setSpringSessionID(springSessionID);
						sessionAccessor.saveSession(session.getId());
						boolean ret = checkSessionExtern(session);
						if(ret) {
							setHttpSessionID(session);
						}
						return ret;
					}
				} else { //Token stimmt nicht mit User  oder Session überein. --> Abmelden 
					//TODO: und Redirect to Login  
					Log.jlog.debug("Token stimmt nicht mit User oder Session überein. --> Abmelden TODO: und Redirect to Login");
					// After logout the method falls through and returns false.
					logoutService.logout();
				}
			}
		} //TODO: Wieso liefern hier manche Methoden AccessDenied und andere NoSessionException?? 
		return false;
	}

	/**
	 * Returns true only when the extern user is bound to the current servlet session. A user bound
	 * to another servlet session is logged out and gets SessionLockedException; a missing cached
	 * session gives false without logout.
	 */
	private boolean loggedinByToken(ExternTokenData tokendata, String springSessionID) throws NoSessionException, SessionLockedException {
		if(tokendata == null){
			return false;
		}
		Session session = sessionAccessor.getSession(tokendata.getSessionid());
		if(session != null){
			ExternUser extuser = sessionAccessor.findExternUser(tokendata.getSessionid(), tokendata.getUserid());
			if(extuser != null && extuser.getSpringSessionID() != null && extuser.getSpringSessionID().equals(springSessionID) ){
				// Expired sessions stay usable once abgeschlossen is set.
				if(session.isExpired() && false == session.isAbgeschlossen()) {
					Log.jlog.debug("loggedinByToken: Session expired");
					throw new NoSessionException();
				}
				//session wurde eventuell schon gesetzt, aber in tunnelkonstellation POTENTIELL NICHT
				setHttpSessionID(session);
				return true;
			} else {
				logoutService.logout();
				if(extuser!= null && springSessionID != null && false == springSessionID.equals(extuser.getSpringSessionID())) {
					throw new SessionLockedException();
				}
			}
		}
		return false;
	}

	/**
	 * @param sessionID
	 * @param springSessionID
	 * @throws AccessException
	 */
	protected boolean checkSessionAccessBySpringSession(String sessionID, String springSessionID) throws AccessException {
		// Looks in getSession first; only on a miss with balancing active is the node registry
		// consulted.
		Session session = sessionAccessor.getSession(sessionID);
		if ( session == null) {
			SessionNodeDAO sessionNodeDAO = sessionAccessor.getSessionNodeDAO();
			BalancingCookieHelper balancingCookieHelper = sessionNodeDAO.getBalancingCookieHelper();
			if(balancingCookieHelper.isBalancingActive()){
				//Wir verwenden den ersten parameter als Session
				//TODO: wenn wir einen FIXTEN cookie setzen, denn dann muessen wir das hier uebersteuern
				SessionNode node = sessionNodeDAO.findNodeForSession(sessionID);
				// A session owned by another worker node is granted without being loaded; only its
				// id is recorded for the request.
				if(node != null && false == node.getNode().equals(balancingCookieHelper.getWorkerID())){
					setHttpSessionID(sessionID);
					return true;
				} else {
					//falls balancing aktiv bedeutet das hier NO_SESSION
					//dann ist die Session nicht mehr am Worker, ergo nicht mehr da
					Log.jlog.debug("SessionAccessVoter: checkSessionAccessBySpringSession: SESSION must not be here.");
					throw new NoSessionException();
				}
			}
		}
		if(session == null){
			// Every miss holds the request thread for 2000 ms before SessionNotExistentException
			// is thrown.
			try {
				//kurz warten, bevor die Fehlermeldung zurueckgeht
				Thread.sleep(2000); 
			} catch(InterruptedException ex) {
				Log.jlog.debug(ex);
			}
			Log.jlog.debug("SessionAccessVoter: checkSessionAccessBySpringSession: DENIE NOSESSION");
			throw new SessionNotExistentException();
		} else {
			//INFO: nicht absolutieren, denn die tunnels mobil<->portal koennten das unmoeglich machen. 
			if(securityInfo.isUserAController()){
				//den Fall mit einem Controller abfangen
				Log.jlog.debug("SessionAccessVoter: checkSessionAccessBySpringSession: Return "+(session!=null));
				setHttpSessionID(session);
				return session != null;
			}
			//wir duerfen hier mit keinem funktionen aufrufen, die auch andere rufen
			//denn z.B. getSession wird diese hier rufen, um systemdata und userdata nachzuladen.
			//schlichten, indem wir hier nicht mehr sessioneinträge überschreiben, sondern nur noch mit whitelisting arbeiten!
			if(session.getSpringSessionID() == null) {
				//ergo extSession, die noch keine spring session infos hat
				//atm. verwende ich hier die extUser liste und falls sie schon drin sein sollte, dann rette ich z.b. den berater
				Set<ExternUser> externUserList = session.getExternUserList();
				// An extern user already bound to this servlet session is granted without binding
				// the session itself.
				for(ExternUser ext : externUserList){
					Log.jlog.debug("checking extUser springSessionID");
					if(ext.getSpringSessionID() != null && ext.getSpringSessionID().equals(springSessionID)){
						setHttpSessionID(session);
						return true;
					}
				}
				// The first servlet session to reach an unbound session claims it: after a request
				// from servlet session X, a request from Y gets WrongCookieException.
				session.setSpringSessionID(springSessionID);
			}
			if(false == session.getSpringSessionID().equals(springSessionID)){
				//Ich darf mit keinem findUser oder extuser arbeiten, denn damit ist die springSession nicht dienlich!!!!!
				//damit kann jeder geratene user auf eine owned session einloggen, wenn wir einen erkennen: verfahren beenden aka seite neuladen
				throw new WrongCookieException();
			}
			if(springSessionID == null) { //eigentlich kann der String == null gar nicht ankommen, aber lassen wir es mal drinnen
				Log.jlog.debug("SpringSessionID == null");
				throw new NoSessionException();
			}
			// Same expiry rule as loggedinByToken: an expired session passes only if
			// abgeschlossen.
			if(session.isExpired() && false == session.isAbgeschlossen()) {
				throw new SessionExpiredException();
			}
			setHttpSessionID(session);
			return true;
		}
	}
	
	/**
	 * Loads the first id even when it is not cached; a non-empty second id is loaded too and its
	 * id replaces the recorded one.
	 */
	protected void checkSessionAccessForController(AuthValues authValues) throws AccessException {
		Session session = sessionAccessor.loadSession(authValues.getSessionid()[0], null, null); 
		setHttpSessionID(session);
		if(session == null) { //hat es diese Session ueberhaupt gegeben?
			Log.jlog.debug("SessionAccessVoter: checkSessionAccessForController: DENIE NOSESSION");
			throw new NoSessionException();
		} else if(authValues.getSessionid().length > 1 && //gibt es einen zweiten parameter
				authValues.getSessionid()[1] != null && //Session2
				false == authValues.getSessionid()[1].equals("")) {
			
			session = sessionAccessor.loadSession(authValues.getSessionid()[1], null, null); 
			setHttpSessionID(session);
		}
	}
	private void setHttpSessionID(Session session) {
		if(session!=null) {
			setHttpSessionID(session.getId());
		}
		
	}

	/**
	 * Stored in request scope as "insignsessionid"; the last call wins and a null id leaves the
	 * previous value in place.
	 */
	private void setHttpSessionID(String id) {
		if(id!=null) {
			RequestContextHolder.currentRequestAttributes().setAttribute("insignsessionid", id, RequestAttributes.SCOPE_REQUEST);
		}
		
	}

	/**
	 * @param authValues
	 * @param attribs
	 * @throws AccessException 
	 */
	protected boolean checkSessionAccessByPairingToken(AuthValues authValues, HashSet<String> attribs) throws AccessException {
		//TODO: mobile Tablet prüfen!!!!
		boolean berater = pairingStore.isBerater(authValues.getUser(), authValues.getPairingToken());
		// Both roles are looked up for the same user and pairing token; without
		// ALLOWPAIRINGTOKENONLY either role may pass, with it only the berater.
		boolean kunde = pairingStore.isKunde(authValues.getUser(), authValues.getPairingToken());
		//wenn diese Methode stimmt, dann kann auch eine andere Session geholt werden im Sinne von lese Rechte für Vereins und Kundensession
		
		if(false == attribs.contains("ALLOWPAIRINGTOKENONLY")) { //abfangen, denn bewerten und auswählen darf hier nichts passieren!
			//mit Pairingtoken prüfen, wir sin zwar eigentlich eingeloggt im Tunnel, aber irgendwie vergessen extuser so zu schreiben!?
			Session session = baseservice.getSession(baseservice.getSessionidFromExternToken(authValues.getSessionid()[0]));
			if(session == null){
				Log.jlog.debug("access denied: checkSessionAccessByPairingToken");
				throw new NoSessionException();
			}
			if(session.isExpired()){
				Log.jlog.debug("access denied: checkSessionAccessByPairingToken session is expired");
				throw new NoSessionException();
			}
			//authtoken passt, aber wir wollten uns nicht ins Mobil sondern ins Portal tunneln!
			//das geht aber nur als Controller
			if(securityInfo.isUserAController()){
				//den Fall mit einem Controller abfangen
				setHttpSessionID(session);
				return session != null;
			}
			
			MobileTemporary mobileTemporary = pairingStore.getTemporaryMobileByPairingToken(authValues.getPairingToken());
			// A temporary applos mobile is accepted only from the servlet session it was
			// registered with.
			if(null != mobileTemporary && BooleanUtils.isTrue(mobileTemporary.getApplos())) {
				if (false==RequestContextHolder.currentRequestAttributes().getSessionId().equals(mobileTemporary.getSpringSessionID())) {
					Log.jlog.debug("temporary Mobile SpringSessionID != Request SpringSessionID");
					throw new NoSessionException();
				}
			}
			if((kunde || berater)){
				return setPairingTokenToHttpSession(authValues.getPairingToken());
			}
		} else {
			if(berater){ //nur der Berater darf hier pairingCheks durchfuehren
				return setPairingTokenToHttpSession(authValues.getPairingToken());
			} else {
				//der Kunde hat kein Mobile und darf auch nicht das ergebnis schicken
				//dadurch bewirken wir ein abstain
			}
		}
		// A false result makes voteExtended return -1.
		return false;
	}

	/**
	 * Always returns true; the token is kept in the HTTP session as "authvaluespairingtoken".
	 */
	private boolean setPairingTokenToHttpSession(String pairingToken) {
		//bei snipplets haben wir always in der session diesen token
		baseservice.getRequestService().getSessionfromCurrentRequest().setAttribute("authvaluespairingtoken", pairingToken);
		return true;
	}
	
	/**
	 * Guckt falls wir Extern sind, ob wir denn auch extern sind
	 * @param session
	 */
	protected boolean checkSessionExtern(Session session) throws AccessException{
		// A caller who is not an extern user is logged out and denied. An extern user may enter a
		// non-extern session only when the token data has syncEdit set.
		if(securityInfo.isExternUser()) {
			if(false == session.isExtern() &&
					(securityInfo.getExternUSER() == null || securityInfo.getExternUSER().getExternTokenData()==null || false==securityInfo.getExternUSER().getExternTokenData().isSyncEdit())){ //non extern session, nicht auf eine nicht extern Session
				throw new SessionLockedException();
			} else {
				return true;
			}
			
		} else {
			logoutService.logout();
			throw new AccessDeniedException();
		}
	}

	/**
	 * @param sessionid
	 * @param idVorgangsverwaltung
	 * @param springSessionID 
	 * @throws AccessException
	 */
	public boolean checkAccessFromOtherSession(String sessionid, String idVorgangsverwaltung, String springSessionID)
		throws AccessException {
			// sessionid is the session being accessed, idVorgangsverwaltung the one the caller
			// already works in. Access is granted only when both have the same owner; extern users
			// are always refused.
			if(securityInfo.isExternUser()){
				throw new AccessDeniedException();
			}
				Session session = sessionAccessor.getSession(sessionid);
				Session vorgangsverwaltungSession = sessionAccessor.getSession(idVorgangsverwaltung);
				SessionNodeDAO sessionNodeDAO = sessionAccessor.getSessionNodeDAO();
				BalancingCookieHelper balancingCookieHelper = sessionNodeDAO.getBalancingCookieHelper();
				
				// The owner of an uncached target comes from the cached other session, otherwise
				// from the database.
				if(session == null){
					//this situation happen, when cashed session on called server is deleted,
					//but we still have another session which must be matched.
					//So we have to check, if user is "allowed" to access this "other" session
					Session otherSession = sessionAccessor.getSession(idVorgangsverwaltung);
					String otherowner ;
					if(otherSession!=null) {
						//if we have cashed session in memory, we can compare called session owner
						//with the owner of other session
						Log.jlog.debug("checkAccessFromOtherSession owner taken from "+idVorgangsverwaltung);
						otherowner = otherSession.getUser();
					} else {
						//if we have not other session, we ask database about owner of called session to compare this owner with owner of other session
						//normally this happens if both sessions has been deleted from cache and must be both reloaded
						Log.jlog.debug("checkAccessFromOtherSession owner taken from "+sessionid);
						otherowner = sessionAccessor.getSessionOwnerFromDB(sessionid); // too look for object in DB
					}
					//oh oh, cannot determine owner, access denied
					if(otherowner == null){
						Log.jlog.debug("access denied: checkAccessFromOtherSession owner of "+sessionid+" cannot be determined.");
						throw new AccessDeniedException();
					}
					// With balancing active and the other session not cached, its owner is taken
					// from the node registry instead.
					if(vorgangsverwaltungSession == null && balancingCookieHelper.isBalancingActive() ){
						//no vvsession in cache
						SessionNode node = sessionNodeDAO.findNodeForSession(idVorgangsverwaltung);
						if(node == null || false == node.getUserID().equals(otherowner)){
							//fremde session
							throw new AccessDeniedException();
						}
					} else {
						if(vorgangsverwaltungSession == null || false == vorgangsverwaltungSession.getUser().equals(otherowner)){
							//fremde session
							throw new AccessDeniedException();
						}
					}
					// good with other session, so load other session
					session = sessionAccessor.loadSession(sessionid, null, null); //achtung load aus db!
				}
				if(session == null) {
					//weder im cache noch in db.
					Log.jlog.debug("access denied: checkAccessFromOtherSession session ist not there and cannot be found in db.");
					throw new NoSessionException();
				} else {
					if( false == session.isExtern() && securityInfo.isExternUser()){
						//ich bin extern und meine session ist nicht extern, also wohin springen
						throw new SessionLockedException();
					}
					if(vorgangsverwaltungSession == null && balancingCookieHelper.isBalancingActive() ){
						//other session not in memory: compare the owner registered for its node
						SessionNode node = sessionNodeDAO.findNodeForSession(idVorgangsverwaltung);
						if(node == null || false == node.getUserID().equals(session.getUser())){
							//fremde session
							throw new AccessDeniedException();
						}
					} else if(vorgangsverwaltungSession == null || false == vorgangsverwaltungSession.getUser().equals(session.getUser())) {
						//fremde session
						throw new AccessDeniedException();
					}
					//ok - es ist eine anfrage meiner eigenen session-verschachtelung / tunnel / nestedx
					//write spring session id, to logout, if other user access same session
					session.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());
					// For controllers the binding is removed again, so the session stays unclaimed
					// for checkSessionAccessBySpringSession.
					if(securityInfo.isUserAController()){
						session.setSpringSessionID(null);
					}
				}
				return true;
	}

	/**
	 * if false, do not validate or collaborate with this Voter
	 */
	public boolean supports(Class<?> clazz) {
		// Every secured object type is accepted; filtering happens by attribute.
		return true;
	}
	/**
	 * if true then validate against CONTENT_ attributes 
	 * (there only CONTENT_-prefix attributes are validate able!)
	 */
	public boolean supports(ConfigAttribute attribute) {
		// Only attributes whose string form starts with CONTENT_ are handled; a null string never
		// is.
		String attributeAsString = attribute.getAttribute();
		if(attributeAsString == null) {
			return false;
		} else if(attributeAsString.startsWith(PREFIX)){ 
			return true;
		} else {
			return false;
		}
	}
	@Override
	public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
		// The plain vote always abstains; decisions come only from voteExtended.
		return 0;
	}
	
	@Data
	public class AuthValues {

		private String springSessionID;
		private String[] sessionid;
		private String user;
		private String pairingToken;

	}
}
