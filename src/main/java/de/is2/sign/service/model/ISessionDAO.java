package de.is2.sign.service.model;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ISessionDAO {
	/**
	 * Deprecated; callers should prefer other persistence paths.
	 */
	@Deprecated
	Session save (Session session);

	/** Finds the session with the given session id. */
	Session loadbySessionID (String sessionID);

	/** Loads a {@link Session} by its TAN, may return {@code null}. */
	Session loadbyTAN (String tan);

	/** Loads a {@link Session} by its TAN or SessionID, may return {@code null}. */
	Session loadbyTANOrSessionID (String tanOrSessionID);

	/**
	 * returns all ok (non deleted) sessions in db for given instance, not just for
	 * specific users.
	 */
	Collection<SessionInfo> findSessions (String instance);

	/** Find Sessions, that are specified by given list of sessionids. */
	Collection<SessionInfo> findSessions (List<String> sessionIDs);

	/** @return List of deleted, ultimately re-creatable sessions */
	Collection<SessionInfo> findDeletedSessions (String instance);

	/**
	 * Loads all ok (non deleted) sessions in db of specific instance, which are
	 * older than ... specified minutes. (also includes pending!)
	 */
	Collection<SessionInfo> findOldSessions (String instance, int minutes);

	/**
	 * Overload taking a filter object; the other overloads take an instance name or a list of
	 * session ids.
	 */
	Collection<SessionInfo> findSessions (SessionSearchFilter sessionSearchFilter);

	/** Deletes (specified session of user of specified instance). */
	boolean markAsDeletedSessionID (String sessionID, String instance);

	/** Deletes (specified session of user of specified instance). */
	boolean markAsDeletedbyTAN (String tan, String instance);

	/** count all sessions */
	int undeletedSessions (String instance);

	/** Finds and removes all empty sessions of specific user */
	int deleteMarkedSessions (String instance);

	/** Marks all sessions of specific user as deleted. */
	int markAllAsDeleteSession (String instance);

	String findTANForSession (String sessionID);

	String findZipPWForSession (String sessionID);

	void detach (Session session);

	String getSessionOwnerFromDB (String sessionID);

	void deleteUserAndSessions (String sessionID);

	/** Finds and removes all empty sessions in the whole db. */
	int deleteMarkedSessions ();

	/**
	 * Deletes (entirely, including docs, binaries, etc.) all empty and
	 * expired sessionIDs. (HINT: pending sessionIDs are deleted later)
	 * 
	 * @return numder of deleted rows.
	 */
	int deleteOldSessions (double minutes);

	/** @return number of affected rows */
	int changeSessionOwner (String sessionID, String newInstance);

	StatusData readStatus (String sessionID, String instance);

	/** Saves the given display names back to session `details` */
	void saveDisplayNames (String sid, String displayNames);

	/**
	 * Looks for a session with this token.
	 *
	 * @return {@code null} when none is found.
	 */
	ExternTokenData findExternTokenData (String token);

	ExternTokenData findExternTokenData (String token, String sessionID);

	ExternUser selectExternUser (String tan);

	/**
	 * @return -1 if no session is found, 0 if some session is found, but none has
	 *         ".status any of "?", "signed", "refused" ... ", and 1 if successfully deleted.
	 */
	int deleteSession (String sessionID, String instance);

	/**
	 * Boxed result; may be null, so do not unbox directly.
	 */
	Boolean isSessionExtern (String sessionId);

	boolean setAushaendigungBestaetigungsdatum (String sessionID, Date confirmDate);

	boolean hasAushaendigungBestaetigsdatum (String sessionID);

	String getSessionIdByAushaendigung (String aushaendigung);

	/** @return 0, if the session is unknown */
	Long getSessionDocBinariesSize (String sid);

	void setDidReminderForSession (String sessionID);

	boolean isInQES (String methodname, String sessionID);

	/** Returns all templates of the given owner or of the given shares. */
	Set<SessionTemplate> findTemplateByUserAndShare (String owner, Collection<String> shareds);
}
