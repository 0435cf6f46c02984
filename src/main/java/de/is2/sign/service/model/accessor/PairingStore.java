/*
 * Keeps short-lived pairing codes in memory, keyed by code, and turns a used code into a paired
 * mobile device. A code is created for a session with a lifetime taken from that session's config.
 * While it is valid it can be looked up, extended or consumed. It is removed once it has expired
 * or is expired through a mobile or a session. When load balancing is active, creations and
 * removals that go through removePairingCode are mirrored to the session node DAO as a
 * semicolon-joined list of that session's codes. Customer codes and app-less pairings yield a
 * temporary mobile, other codes a permanent mobile on the user, and the token queries combine both
 * stores to classify a device.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.User;
import de.is2.sign.service.rest.json.JSONMobilePairingInput;
import de.is2.sign.util.BalancingCookieHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

@Component()
@Scope("singleton")
public class PairingStore {

	@Autowired
	private TemporaryMobileStore	temporaryMobileStore;

	@Autowired
	@Qualifier("userAccessor")
	private UserAccessor			userAccessor;

	@Autowired
	@Qualifier("sessionNodeDAO")
	private SessionNodeDAO			sessionNodeDAO;

	/**
	 * Shared by all requests because the bean is a singleton; the key is the same string as
	 * PairingCode.getCode(), and the concurrent map lets callers iterate and remove while other
	 * requests add codes.
	 */
	protected Map<String, PairingCode>	pairingCodes	= new ConcurrentHashMap<>() ;

	@Autowired
	@Qualifier("pairingCodeGenerator")
	private PairingCodeGenerator	pairingCodeGenerator;

	@Autowired
	@Qualifier("appIDGenerator")
	private AppIDGenerator			appIDGenerator;

	/**
	 * Lifetime in seconds of temporary customer mobiles; it is multiplied by 1000 when the expiry
	 * is computed.
	 */
	@Value("${pairing.kunde.lifetime}")
	private long					pairingKundeLifetime;

	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo			securityInfo;

	@Autowired
	private BalancingCookieHelper				balancingCookieHelper;

	// überprüft ob der Code vorhanden und gültig ist, wenn nicht wird null zurückgegeben, wenn ja wird eine neue Lifetime gesetzt und der Code wird zurückgegeben
	public PairingCode findAndExtendValidity(Session session, String code) {
		// Passing false leaves a valid code in the map, while an expired one is removed inside
		// getPairingCode and null comes back, so nothing is extended.
		PairingCode pairingCode = getPairingCode(code, false);
		if (pairingCode != null) {
			// Sliding expiry: each successful lookup restarts the lifetime from now, e.g. a
			// configured 300 s gives now + 300000 ms.
			pairingCode.setValidUntil(newValidDatetime(session));
		}
		return pairingCode;
	}

	/**
	 * Finds the first code of this session that was sent by SMS or mail and whose customer flag
	 * and user id (compared ignoring case) match; a valid match is renewed and returned, an
	 * expired match is removed and null is returned.
	 */
	public PairingCode findAndExtendsApplosPairingCode(Session session, boolean isKunde, String userid) {
		Iterator<PairingCode> itr = pairingCodes.values().iterator();
		boolean remove = false;
		while (itr.hasNext()) {
			PairingCode pairingCode = itr.next();
			if ((pairingCode.isSendApplosSms() || pairingCode.isSendApplosMail()) && pairingCode.isKundenCode() == isKunde
					&& StringUtils.equalsIgnoreCase(pairingCode.getUserID(), userid) && session.getId().equals(pairingCode.getSessionID())) {
				if (new Date().getTime() < pairingCode.getValidUntil()) {
					pairingCode.setValidUntil(newValidDatetime(session));
					return pairingCode;
				} else {
					itr.remove();
					remove = true;
					// Scanning stops at the first match, so at most one expired code is removed
					// per call.
					break;
				}
			}
		}
	  // The removal above goes through the iterator instead of removePairingCode, so the node list
	  // is rewritten here, and only when something was removed.
	  if(remove && balancingCookieHelper.isBalancingActive()) sessionNodeDAO.updatePairingCode(session.getId(), buildPairingCodesString(session.getId()));
	  return null;
	}

	/**
	 * Central removal path: it drops the entry and, under balancing, rewrites the owning session's
	 * code list after the removal; null is ignored, so callers may pass a map lookup that found
	 * nothing.
	 */
	private void removePairingCode(PairingCode pairingCode) {
		if(pairingCode == null) return;
		Log.jlog.debug("Removing Code from PairingStore:" + pairingCode.getCode());
		pairingCodes.remove(pairingCode.getCode());
		if (balancingCookieHelper.isBalancingActive()) sessionNodeDAO.updatePairingCode(pairingCode.getSessionID(), buildPairingCodesString(pairingCode.getSessionID()));
	}

	// sucht den Code im Store und gibt ihn zurück, wenn er noch gültig ist
	// Wenn der pairingCode nicht gelöscht werden soll aber nicht mehr gültig ist, wird er trotzdem gelöscht
	public PairingCode getPairingCode(String code, boolean removecode) {
		PairingCode pairingCode = pairingCodes.get(code);
		Log.jlog.debug("Trying to find user for pairing code in Kundenstore " + code + ": userid " + (pairingCode != null?pairingCode.getUserID() : "none"));
		if (pairingCode != null) {
			// Validity compares the current epoch millis with validUntil; equality already counts
			// as expired.
			boolean valid = new Date().getTime() < pairingCode.getValidUntil();
			// The entry goes when the caller consumes it or when it has expired; a consumed but
			// still valid code is still returned this one time.
			if (removecode || !valid) {
				removePairingCode(pairingCode);
			}
			if (valid)
				return pairingCode;
		}
		return null;
	}

	/**
	 * Joins the codes of one session with ';' in the map's iteration order, which for a
	 * ConcurrentHashMap is not insertion order.
	 */
	private String buildPairingCodesString(String sessionId) {
		StringBuilder codes = new StringBuilder();
		String separator = null;
		for (PairingCode elem : pairingCodes.values()) {
		  if(elem.getSessionID().equals(sessionId)) {
		    if (separator != null)
		      codes.append(separator) ;
		    codes.append(elem.getCode()) ;
		    if (separator == null)
		      separator = ";" ;
		    // Keeps the list bounded: once the text reaches 255 characters, the leading code and
		    // its separator are cut, e.g. "AAAA;BBBB" becomes "BBBB"; with a single code indexOf
		    // returns -1 and nothing is cut.
		    if (codes.length() >= 255) {
		      codes = codes.delete(0, codes.indexOf(separator) + 1) ;
		    }
		  }
		}

		return codes.toString();
	}

	// erstellt einen unique pairingCode
	public PairingCode createAndStoreUniquePairingCode(String userID, Session session, boolean kundenCode, boolean isNoSign) {
		String code = null;
		// Loops until the generator yields a code that is absent from the map at the time of the
		// check.
		do {
			code = pairingCodeGenerator.createPairingCode(session.getId());
		} while (pairingCodes.get(code) != null);
		PairingCode pairingCode = new PairingCode(code, userID, session.getId(),kundenCode, isNoSign);
		// The lifetime comes from the session config, so different sessions can hand out codes
		// with different lifetimes.
		pairingCode.setValidUntil(newValidDatetime(session));
		Log.jlog.debug("Created Unique Pairingcode: " + code);
		pairingCodes.put(code, pairingCode);
		if (balancingCookieHelper.isBalancingActive()) sessionNodeDAO.updatePairingCode(session.getId(), buildPairingCodesString(session.getId()));
		return pairingCode;
	}

	/**
	 * Remaining lifetime in milliseconds, without removing or extending the code; an unknown code
	 * gives -1, and an expired code still in the map gives zero or less.
	 */
	public long getApplosPairingValidityForCode(String code) {
		PairingCode pairingCode = pairingCodes.get(code);
		if (pairingCode != null) {
			long validuntil = pairingCode.getValidUntil() - new Date().getTime();
			return validuntil;
		}
		return -1;
	}

	public boolean pairingCodeStillValid(String code) {
		// Has the side effect of removing an expired code.
		return getPairingCode(code, false) != null;
	}

	/**
	 * Customer codes and requests flagged app-less (BooleanUtils treats null as false) produce a
	 * temporary mobile, all others a permanent mobile on the user. The new mobile's id is returned
	 * as the pairing token, or null when the code's user no longer exists; the pairing code itself
	 * is left in the store.
	 */
	public String createAndStoreSecurePairingToken(PairingCode pairingInfo, JSONMobilePairingInput input) {
		if (pairingInfo.isKundenCode() || BooleanUtils.isTrue(input.getIsApplos())) {
			// Kunde
			MobileTemporary mobileTemporary = createTemporaryMobile(pairingInfo, input);
			if (mobileTemporary != null) {
				Log.jlog.debug("Mobile für " + mobileTemporary.getUserID() + " erfolgreich gepaired");
				return mobileTemporary.getId();
			}
		} else {
			// Berater
			Mobile mobilePermanent = createPermanentMobile(pairingInfo, input);
			if (mobilePermanent != null) {
				Log.jlog.debug("Mobile für Berater erfolgreich gepaired");
				return mobilePermanent.getId();
			}
		}
		return null;
	}

	private Mobile createPermanentMobile(PairingCode pairingInfo, JSONMobilePairingInput input) {
		User user = getUserAccessor().getUser(pairingInfo.getUserID());
		if (user == null) {
			return null;
		}

		Mobile mobile = new Mobile();
		mobile.setId(appIDGenerator.createID256());

		// All device strings are HTML-escaped before storage; only the display name gets a
		// default, "Unbekannt", when absent.
		String deviceDisplayName = input.getDeviceDisplayName() == null ? "Unbekannt" : StringEscapeUtils.escapeHtml4(input.getDeviceDisplayName());
		mobile.setDisplayName(deviceDisplayName);
		mobile.setPhoneNumber(StringEscapeUtils.escapeHtml4(input.getDevicePhoneNumber()));
		mobile.setDeviceID(StringEscapeUtils.escapeHtml4(input.getDeviceID()));
		mobile.setApplos(input.getIsApplos() != null ? input.getIsApplos().booleanValue() : false);
		// Binds the mobile to the current HTTP session; currentRequestAttributes throws
		// IllegalStateException when no request is bound to the thread.
		mobile.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());
		mobile.setInitalCreation(new Date());
		// Recording the code lets expireCode later find and drop it.
		mobile.setPairingCodeUsed(pairingInfo.getCode());

		getUserAccessor().addMobile(user, mobile);
		return mobile;
	}

	private MobileTemporary createTemporaryMobile(PairingCode pairingInfo, JSONMobilePairingInput input) {
		User user = getUserAccessor().getUser(pairingInfo.getUserID());
		if (user == null) {
			return null;
		}

		MobileTemporary mobile = new MobileTemporary();
		// The generated id is what createAndStoreSecurePairingToken hands back as the token.
		mobile.setId(appIDGenerator.createID256());
		mobile.setSessionID(pairingInfo.getSessionID());
		// Absolute expiry in epoch millis, e.g. a lifetime of 600 s gives now + 600000 ms.
		mobile.setValidUntil(new Date().getTime() + pairingKundeLifetime * 1000);
		mobile.setUserID(pairingInfo.getUserID());
		// Unlike the permanent path, no default is applied, so a missing name stays null after
		// escaping.
		mobile.setDisplayName(StringEscapeUtils.escapeHtml4(input.getDeviceDisplayName()));
		mobile.setPhoneNumber(StringEscapeUtils.escapeHtml4(input.getDevicePhoneNumber()));
		mobile.setInitalCreation(new Date());
		mobile.setDeviceID(StringEscapeUtils.escapeHtml4(input.getDeviceID()));
		mobile.setApplos(input.getIsApplos() != null ? input.getIsApplos().booleanValue() : false);
		mobile.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());
		// The flag is false for an app-less advisor pairing, which isKunde, isBerater and
		// getClientType later rely on.
		mobile.setZuordnungKunde(pairingInfo.isKundenCode());
		mobile.setPairingCodeUsed(pairingInfo.getCode());
		getTemporaryMobileStore().addMobile(mobile);
		return mobile;
	}
	
	public boolean existsToken(String userID, String pairingToken) {
		// The user id "kunde", in any case, skips the permanent lookup and goes straight to the
		// temporary store.
		if (!userID.toLowerCase().equals("kunde")) {
			if (getUserAccessor().existsToken(userID, pairingToken)) {
				return true;
			}
		}

		/* Temporär gepairtes Smartphone */
		if (getTemporaryMobileStore().existsToken(userID, pairingToken, null)) {
			return true;
		}

		return false;
	}

	public void removeUPad(String userID) {
		getUserAccessor().removeUPad(userID);
	}

	public boolean hasUPad(String userID) {
		return getUserAccessor().hasUPad(userID);
	}

	@Transactional
	public void removeMobile(String userID, String pairingToken) {
		// Both stores are asked to remove the token, so the caller need not know which one holds
		// it.
		getUserAccessor().removeMobile(userID, pairingToken);
		getTemporaryMobileStore().removeMobile(userID, pairingToken);
	}

	@Transactional
	public void expireCode(String userID, String pairingToken) {
		// Both a permanent and a temporary mobile are looked up for the token, and each one's
		// recorded pairing code is dropped if it is still in the map.
		Mobile mobile = getUserAccessor().getMobile(userID, pairingToken);
		MobileTemporary mobileTemporary = getTemporaryMobileStore().getMobileTemporary(pairingToken);
		if (mobile != null && mobile.getPairingCodeUsed() != null && pairingCodes.get(mobile.getPairingCodeUsed()) != null) {
			removePairingCode(pairingCodes.get(mobile.getPairingCodeUsed()));
		}
		if (mobileTemporary != null && mobileTemporary.getPairingCodeUsed() != null && pairingCodes.get(mobileTemporary.getPairingCodeUsed()) != null) {
			removePairingCode(pairingCodes.get(mobileTemporary.getPairingCodeUsed()));
		}
	}

	// verfällt die Codes zu einer Session
	public void expireCodesForSession(String SessionID) {
		// Removes the codes used by every temporary mobile of the session; codes already gone give
		// a null lookup that removePairingCode ignores.
		List<MobileTemporary> list = getTemporaryMobileStore().getMobileListForSession(SessionID);
		if (list != null) {
			for (MobileTemporary mobile : list) {
				if (mobile.getPairingCodeUsed() != null) {
					removePairingCode(pairingCodes.get(mobile.getPairingCodeUsed()));
				}
			}
		}
	}

	public void expireCodeForMobileTemporary(MobileTemporary mobile) {
		if (mobile.getPairingCodeUsed() != null) {
			removePairingCode(pairingCodes.get(mobile.getPairingCodeUsed()));
		}
	}

	// verfällt die Codes zu einer Session von Kunden
	public void expirCodesForSessionWithZuordnungKunde(String SessionID) {
		// Same as expireCodesForSession, restricted to mobiles assigned to a customer.
		List<MobileTemporary> list = getTemporaryMobileStore().getMobileListForSession(SessionID);
		if (list != null) {
			for (MobileTemporary mobile : list) {
				if (mobile.isZuordnungKunde() && mobile.getPairingCodeUsed() != null) {
					removePairingCode(pairingCodes.get(mobile.getPairingCodeUsed()));
				}
			}
		}
	}

	@Transactional
	public void clearCodes() {
		// Every code goes through removePairingCode, so under balancing each session's node list
		// is rewritten as its codes disappear; removing during iteration is allowed by the
		// concurrent map.
		Iterator<Map.Entry<String, PairingCode>> itr = pairingCodes.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, PairingCode> entry = itr.next();
			PairingCode pairingCode = entry.getValue();
			removePairingCode(pairingCode);
		}
	}

	public boolean isKunde(String userID, String pairingToken) {
		/* User excistiert immer für Berater */
		if (getUserAccessor().getUserForToken(userID, pairingToken) != null) {
			return false;
		}

		/* Temporär gepairtes Kunden-Smartphone */
		if (getTemporaryMobileStore().existsToken(userID, pairingToken, true)) {
			return true;
		}

		return false;
	}

	public boolean isBerater(String userID, String pairingToken) {
		/* Temporär gepairtes Berater-Smartphone */
		if (getTemporaryMobileStore().existsToken(userID, pairingToken, false)) {
			return true;
		}

		/* User excistiert immer für Berater */
		if (getUserAccessor().getUserForToken(userID, pairingToken) != null) {
			return true;
		}

		return false;

	}

	/**
	 * Checked in order: temporary customer mobile gives "smartphonekunde", temporary advisor
	 * mobile gives "smartphone", a permanent token gives the type from the user accessor, and an
	 * unknown token gives null.
	 */
	public String getClientType(String userID, String pairingToken) {
		/* Temporär gepairtes Kunden-Smartphone */
		if (getTemporaryMobileStore().existsToken(userID, pairingToken, true)) {
			return "smartphonekunde";
		}

		if (getTemporaryMobileStore().existsToken(userID, pairingToken, false)) {
			return "smartphone";
		}

		if (getUserAccessor().getUserForToken(userID, pairingToken) != null) {
			return getUserAccessor().getMobileClientType(userID, pairingToken);
		}

		return null;
	}

	public MobileTemporary findFirstMobileForSession(String sessionID, boolean zuordnungKunde) {

		List<MobileTemporary> temporaryMobileList = getTemporaryMobileStore().getMobileListForSession(sessionID);
		if (null != temporaryMobileList) {
			Iterator<MobileTemporary> iterator = temporaryMobileList.iterator();
			while (iterator.hasNext()) {
				MobileTemporary mobileTemporary = iterator.next();
				// Returns the first mobile in the store's list order whose customer flag matches.
				if (mobileTemporary.isZuordnungKunde() == zuordnungKunde) {
					return mobileTemporary;
				}
			}
		}
		return null;
	}

	public String getSessionIDForMobile(String userID, String pairingToken, boolean zuordnungKunde) {
		// The mobile is found by the token alone; its session is returned only when the customer
		// flag matches the requested one.
		MobileTemporary mobile = getTemporaryMobileStore().getMobileForToken(pairingToken);
		if (mobile != null && mobile.isZuordnungKunde() == zuordnungKunde) {
			return mobile.getSessionID();
		}
		return null;
	}

	public String getUserIDforKundeMobile(String pairingToken) {
		MobileTemporary mobile = getTemporaryMobileStore().getMobileForToken(pairingToken);
		if (mobile != null && mobile.isZuordnungKunde()) {
			return mobile.getUserID();
		}
		return null;
	}

	public MobileTemporary getTemporaryMobileByPairingToken(String pairingToken) {
		return getTemporaryMobileStore().getMobileForToken(pairingToken);
	}

	public void unpairTemporaryMobiles(String sessionID) {
		Log.jlog.debug("Unpair aller temporär verbundenen Smartphones ausgelöst.");
		// Codes are expired before the mobiles are removed, because the codes are found through
		// the session's mobile list.
		expireCodesForSession(sessionID);
		getTemporaryMobileStore().removeMobiles(sessionID);
	}

	public void unpairTemporaryMobilesWithZuordnungKunde(String sessionID) {
		Log.jlog.debug("Unpair aller temporär verbundenen Kunden-Smartphones ausgelöst.");
		// Same order as unpairTemporaryMobiles: expire the codes first, then remove the mobiles.
		expirCodesForSessionWithZuordnungKunde(sessionID);
		getTemporaryMobileStore().removeMobilesWithZuordnungKunde(sessionID);
	}

	public boolean unpairTemporaryMobilesforUser(String userid,String sessionid) {
		List<MobileTemporary> mobileForSession = getTemporaryMobileStore().getMobileListForSession(sessionid);
		if (mobileForSession != null) {
			for (MobileTemporary temporaryMobile : mobileForSession) {
				// Only the first mobile of this user in the session is unpaired; the return value
				// is the temporary store's result for that removal.
				if (temporaryMobile.getUserID().equals(userid)) {
					// Runs while the mobile still carries its pairingCodeUsed, before it leaves
					// the store.
					expireCodeForMobileTemporary(temporaryMobile);
					return getTemporaryMobileStore().removeMobile(temporaryMobile);
				}
			}
		}
		return false;
	}

	public MobileTemporary findFirstMobileKundeForUser(String userid, String sessionID) {
		List<MobileTemporary> mobileForSession = getTemporaryMobileStore().getMobileListForSession(sessionID);
		if (mobileForSession != null) {
			for (MobileTemporary temporaryMobile : mobileForSession) {
				if (temporaryMobile.getUserID().equals(userid) && temporaryMobile.isZuordnungKunde()) {
					return temporaryMobile;
				}
			}
		}
		return null;
	}

	public boolean isTemporaryCode(String userID, String pairingToken) {
		if (getTemporaryMobileStore().existsToken(userID, pairingToken, null)) {
			return true;
		}
		return false;
	}

	public PairingCode getApplosPairingCode(String sessionId, String userId) {
		Iterator<PairingCode> itr = pairingCodes.values().iterator();
		while (itr.hasNext()) {
			PairingCode pairingCode = itr.next();
			if (((pairingCode.isSendApplosMail() || pairingCode.isSendApplosSms()) && sessionId.equals(pairingCode.getSessionID())
					&& pairingCode.isKundenCode() == userId.equalsIgnoreCase("Kunde") && StringUtils.equalsIgnoreCase(pairingCode.getUserID(), userId))) {
				if (pairingCode.getValidUntil() > new Date().getTime()) {
					return pairingCode;
				} else {
					// An expired match is dropped directly from the map without going through
					// removePairingCode.
					pairingCodes.remove(pairingCode.getCode());
					return null;
				}
			}
		}
		return null;
	}

	public List<MobileTemporary> findTemporaryMobilesForSession(String sessionID, boolean zuordnungKunde) {

		List<MobileTemporary> toCopy = getTemporaryMobileStore().getMobileListForSession(sessionID);
		if (toCopy != null) {
			// Filters a copy, so the store's own list is unchanged; null means the store had no
			// list for the session, while an empty list means no mobile matched.
			List<MobileTemporary> temporaryMobileList = new ArrayList<>(toCopy);
			if (! temporaryMobileList.isEmpty()) {
				Iterator<MobileTemporary> iterator = temporaryMobileList.iterator();
				while (iterator.hasNext()) {
					MobileTemporary mobileTemporary = iterator.next();
					if (mobileTemporary.isZuordnungKunde() != zuordnungKunde) {
						iterator.remove();
					}
				}
			}
			return temporaryMobileList;
		}
		return null;
	}

	private Long newValidDatetime(Session session) {
		// The configured lifetime is in seconds; e.g. 120 gives an expiry of now + 120000 ms.
		return session.getSessionConfigImmutable().getPairingCodeLifetime() * 1000 + new Date().getTime();
	}

	public TemporaryMobileStore getTemporaryMobileStore() {
		return temporaryMobileStore;
	}

	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public void setSecurityInfo(SecurityInfo securityInfo) {
		this.securityInfo = securityInfo;
	}

	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}

}
