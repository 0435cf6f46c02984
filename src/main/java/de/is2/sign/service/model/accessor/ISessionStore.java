package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;

import java.util.List;

/**
 * Storage and lookup of sessions, their waiting SignClients, and the session summaries built from
 * them.
 */
public interface ISessionStore {
    /**
     * Creates a session for the given userID and mandantenID
     * @param userID
     * @param mandantenID
     * @param clientPlatform - platform of the client, e.g. web or ios
     * @return the session created
     */
    public Session createSession(String userID, String mandantenID, CLIENTPLATFORM clientPlatform);
    /**
     * Returns a session (if exist) for the given sessionID
     * @param sessionID
     * @return
     */
    public Session getSession(String sessionID);
    /**
     * Clears all sessions.
     */
    public void delete();

    /**
     * Delete the session for the given sessionID
     * @param sessionID
     */
    public void deleteSession(String sessionID);
    /**
     * For the given userID all sessions are returned
     * @param userID
     * @return list of sessions
     */
    public List<Session> getUsersSessions(String userID);
    /**
     * For the given userID the latest created session is returned
     * @param userID
     * @return session or null if none found
     */
    public Session getLatestCreatedUsersSession(String userID);
    /**
     * For the given userID returns the session with the latest last used date
     * @param userID
     * @return session or null if none found
     */
    public Session getLastUsedUsersSession(String userID);
    /**
     * Adds a session to the session list.
     * @param session
     */
    public void addSession(Session session);    
    /**
     * removes all SignClients, that are registered for mobile sign
     * @param userID
     * @param mandantenID
     */
    public void removeAllWaitingSignClients(String userID, String mandantenID);
    /**
     * remove the SignClient entry for the given sessionID, userID and signClientID
     * @param sessionID
     * @param userID
     * @param signClientID
     */
    public void removeWaitingSignClient(String sessionID, String userID, String signClientID);

	/**
	 * Stores the given session. What happens when its id already exists depends on the
	 * implementation.
	 */
	public void putSession(Session session);
	/**
	 * Creates a list of all sessions for the given userID out of the session list 
	 * and returns it.
	 * @param userID
	 * @return the sessionInfo list or an empty list
	 */
	public List<SessionInfo> createAndGetSessionInfoList(String userID);
	/**
	 * Creates a list of all sessions out of the session list 
	 * and returns it.
	 * @return the sessionInfo list or an empty list
	 */
	public List<SessionInfo> createAndGetSessionInfoListForAllUser();
	
	/**
	 * Builds session summaries for several users in one call.
	 */
	public List<SessionInfo> createAndGetSessionInfoList(List<String> userIDs);
	/**
	 * Removes every session belonging to the given userID.
	 */
	public void removeUserSessions(String userID);
	/**
	 * Finds the Aushaendigung that has the given bestaetigen token.
	 */
	public Aushaendigung getAushaendigungByBestaetigenToken(String bestaetigenToken);
	/**
	 * Returns the id of the session that holds the given Aushaendigung.
	 */
	public String getSessionIdByAushaendigung(String aushaendigungID);
	/**
	 * Loads the sessions for the given list of ids.
	 */
	public List<Session> getSessions(List<String> sessionids);
}
