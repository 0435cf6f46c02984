/*
 * Spring MVC controller under /offline that moves signing sessions between online and offline
 * state for a paired client, and is available only with the offline licence module. The sync
 * endpoint first writes back sessions the client uploads and turns them online again, then returns
 * a zip built from the session ids the DAO reports for offline use. makeSessionOffline marks a
 * user's sessions offline only after checking the pairing token against the user's mobile ids. The
 * other endpoints toggle single flags, deliver a zip from the resource generator, or filter a
 * client's id list against the DAO.
 */
package de.is2.offline.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.offline.util.OfflineRequestHelper;
import de.is2.offline.util.OfflineResourceGenerator;
import de.is2.offline.util.OfflineSessionDAO;
import de.is2.sign.features.RequiresLicense;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONMakeOffline;
import de.is2.sign.service.rest.json.JSONOfflineSyncInfo;
import de.is2.sign.service.rest.json.JSONOfflineUpdate;
import de.is2.sign.service.rest.json.JSONSessionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/offline")
@RequiresLicense("module_offline")
public class InSignOfflineService {
    @Autowired
    private OfflineSessionDAO sessionDAO;
    @Autowired
    private SessionAccessor sessionAccessor;
    @Autowired
    private BeanFactory beanFactory;
    @Autowired
    private UserAccessor userAccessor;

    /**
     * Logs the unreadable-body exception at debug level and rethrows the same exception, so
     * Spring's remaining exception handling still builds the response.
     */
    @ExceptionHandler
    public void handle(HttpMessageNotReadableException e) {
        Log.jlog.debug("Returning HTTP 400 Bad Request", e);
        throw e;
    }

    /**
     * Stores come before the zip is built, so the id list read afterwards already reflects the
     * offline flags cleared in this call.
     */
    @Secured({"CONTENT_OWNER","CONTENT_ALLOWPAIRINGTOKENONLY"})
    @RequestMapping(value = "/sync", consumes = "application/json", produces = "application/zip", method = RequestMethod.POST)
    public @ResponseBody void handleRequest(@RequestBody JSONOfflineSyncInfo input, HttpServletResponse response, HttpServletRequest request) {
        try {
	    	//Update Data, that is send from offline client
	    	List<JSONBasicResult> storeResultList = new ArrayList<JSONBasicResult>();
	        if (input.getSessionList()!=null && !input.getSessionList().isEmpty()){
	    		// store the sessions one after another
				for (Map.Entry<String, JSONSessionData> entry : input.getSessionList().entrySet()){
					String sessionid = entry.getKey();
					JSONSessionData data = entry.getValue();
					
					// Only sessions that exist and whose offline flag is Boolean.TRUE are stored;
					// a null flag counts as online, and unknown or online ids are skipped silently
					// with no result entry.
					Session session = sessionAccessor.loadSession(sessionid, null, null);
					
					if (session != null && Boolean.TRUE.equals(session.getIsOffline())){
						// Passing request and response to getBean builds a fresh helper for this
						// request instead of reusing a shared one.
						OfflineRequestHelper requestHelper = beanFactory.getBean(OfflineRequestHelper.class,request,response);
						byte[] storeResult = requestHelper.storeOfflineSessions(sessionid,data);
						ObjectMapper mapper = new ObjectMapper();
						// The helper answers with JSON bytes; a parse failure raises IOException,
						// which ends the whole sync after earlier sessions were already stored.
						storeResultList.add(mapper.readValue(storeResult, JSONBasicResult.class));
						
						// The session is fetched again after storing, so the flag changes apply to
						// the accessor's current copy; it is put into the store before saveSession
						// is called with its id.
						session = sessionAccessor.getSession(sessionid);
						// Make the session online again
						session.setIsOffline(false);
						session.setOfflinePairingCode("");
						session.setOfflineAvailable(false);
						sessionAccessor.getSessionStore().putSession(session);
						sessionAccessor.saveSession(sessionid);
					}
				}
	    	}
	        // Store errors are only logged; the zip response carries no per-session result.
	        for (JSONBasicResult jsonBasicResult : storeResultList) {
	        	if (jsonBasicResult.getError() != 0){
	        		Log.jlog.error(jsonBasicResult.getMessage());
	        	}
	        }
	        //Send new data back to offline client
	        List<String> idList = checkForOfflineSessions(input.getUser());
	        byte[] zipBytes = getOfflineSessionsZip(idList,request,response);   
	
	        // A null zip becomes a RuntimeException, so nothing is written to the response.
	        if (zipBytes == null){
	        	throw new RuntimeException("Error in offline sync");
	        }
	        
            // The length and content type are set before any body bytes are written to the stream.
            response.setContentLength(zipBytes.length);
            response.setHeader("Content-Type", "application/zip");
            IOUtils.write(zipBytes, response.getOutputStream());
        
        } catch (IOException e) {
            e.printStackTrace();
            Log.jlog.error(e);
            // Any IOException, from parsing or from writing the zip, is logged and rethrown
            // wrapped.
            throw new RuntimeException("Error in offline sync", e);
        }
    }
    
    @Secured({"CONTENT_OWNER","CONTENT_ALLOWPAIRINGTOKENONLY"})
    @RequestMapping(value = "/makeSessionOffline", consumes = "application/json", produces = "application/json", method = RequestMethod.POST)
    public @ResponseBody JSONBasicResult makeSessionOffline(@RequestBody JSONMakeOffline input, HttpServletResponse response, HttpServletRequest request) {
    	JSONBasicResult ret = new JSONBasicResult();
    	boolean matchingMobile = false;

		
    	// A token matches if any mobile id equals it; the loop runs over every mobile even after a
    	// match. For example, token "B" with mobiles A and B sets matchingMobile to true.
    	for (Mobile mobile : userAccessor.getUser(input.getUser()).getMobileListe()){
    		if (mobile.getId().equals(input.getPairingToken())){
    			matchingMobile = true;
    		}
    	}
    	
    	if (!matchingMobile){
    		// Error code 2 rejects the whole request before any session is touched.
    		ret.setError(2);
    		ret.setMessage("Pairingcode not active");
    		return ret;
    	}
    	
    	
    	for (String sessionid: input.getSessionIDList()){
    		Session session = sessionAccessor.loadSession(sessionid, null, null);
    		// The trimmed, lower-cased request user must equal the stored user exactly, and
    		// sessions already flagged offline are skipped, so repeating the call changes nothing.
    		if (session != null && input.getUser().trim().toLowerCase().equals(session.getUser()) && (session.getIsOffline() == null || !session.getIsOffline())){
    			session.setIsOffline(true);
    			session.setOfflinePairingCode(input.getPairingToken());
    			session.setOfflineAvailable(false);
    			// save directly via the DAO and drop the session from the session store
    			sessionAccessor.getSessiondao().save(session);
                sessionAccessor.getSessionStore().deleteSession(sessionid);
    		}
    	}
    	
    	// Reports ok however many sessions changed, including none.
    	ret.setMessage("ok");
    	ret.setError(0);
    	return ret;
    }

    @Secured({"CONTENT_OWNER"})
    @RequestMapping(value = "/makeSessionOnline", produces = "application/json", method = RequestMethod.GET)
    public @ResponseBody JSONBasicResult makeSessionOnline(@RequestParam(value = "sessionid") SessionLoadable sessionLoadable, @RequestParam(value="idVorgangsverwaltung",required=false) SessionAuthorizing authorizingSession) {
    	JSONBasicResult ret = new JSONBasicResult();
    	Session session = sessionLoadable.getSession();

	    // Clears the offline flag and pairing code but, unlike the sync path, leaves
	    // offlineAvailable as it is.
	    session.setIsOffline(false);
	    session.setOfflinePairingCode("");
	    sessionAccessor.saveSession(session.getId());

    	// The message is a text key returned as is.
    	ret.setMessage("vorgangsverwaltung.aktion.offline.false");
    	ret.setError(0);
    	return ret;
    }
    
    @Secured({"CONTENT_OWNER"})
    @RequestMapping(value = "/makeSessionOfflineAvailable", produces = "application/json", method = RequestMethod.GET)
    public @ResponseBody JSONBasicResult makeSessionOfflineAvailable(@RequestParam(value = "sessionid") SessionLoadable sessionLoadable, @RequestParam(value="idVorgangsverwaltung",required=false) SessionAuthorizing authorizingSession) {
    	JSONBasicResult ret = new JSONBasicResult();
    	ret.setError(0);
    	Session session = sessionLoadable.getSession();
		// Flips the stored flag: false becomes true and true becomes false.
		session.setOfflineAvailable(!session.getOfflineAvailable());
		sessionAccessor.saveSession(session.getId());
    	// The key is chosen from the flag after the toggle, so a change from false to true reports
    	// the available key.
    	ret.setMessage(session.getOfflineAvailable() ? "vorgangsverwaltung.vorgang.offline.available" : "vorgangsverwaltung.vorgang.offline.not.available");
    	return ret;
    }

    @Secured({"CONTENT_OWNER","CONTENT_ALLOWPAIRINGTOKENONLY"})
    @RequestMapping(value = "/loadforoffline", produces = "application/zip", consumes = "application/json" , method = RequestMethod.POST)
    public @ResponseBody
    void loadforoffline(@RequestBody JSONOfflineSyncInfo input, HttpServletRequest request, HttpServletResponse response) {
    	// Any exception while building or writing the zip is logged and rethrown wrapped.
    	try {
	        byte[] zipBytes = getVorgangsverwaltungsZip(request,response);
	    	response.setContentLength(zipBytes.length);
	        response.setHeader("Content-Type", "application/zip");
	        IOUtils.write(zipBytes, response.getOutputStream());
    	} catch (Exception e){
            Log.jlog.error(e);
            throw new RuntimeException("Error in offline load", e);
        }
    }
    
    @Secured({"CONTENT_OWNER","CONTENT_ALLOWPAIRINGTOKENONLY"})
    @RequestMapping(value="/updateOffline", produces = "application/json", consumes="application/json", method = RequestMethod.POST)
    public @ResponseBody JSONOfflineUpdate updateOffline(@RequestBody JSONOfflineUpdate input){

        // Keeps only ids that the DAO reports as offline for the user and that the client also
        // lists, in the DAO's order. For example, DAO ids a, b and c with client ids b and d give
        // [b].
        Collection<String> offlineIDs = sessionDAO.findOfflineSessions(input.getUser());
        Collection<String> newList = new ArrayList<String>();
        for(String id: offlineIDs){
            if(input.getOfflineIDs().contains(id))
            	newList.add(id);
        }
        // The request object itself is updated and sent back as the response.
        input.setOfflineIDs(newList);
        return input;
    }

    private List<String> checkForOfflineSessions(String userid){
        // Raw cast of the DAO's collection to List.
        return (List) sessionDAO.findSessionsForOffline(userid);
    }
    
    private void setSessionOnline(String userid, String sessionid){
    	sessionDAO.setSessionsOnline(userid,sessionid);
    }

    private byte[] getOfflineSessionsZip(List<String> sessions, HttpServletRequest request, HttpServletResponse response) {
        // A new generator is obtained per call, built from the current request, response and the
        // bean factory.
        OfflineResourceGenerator offlineResourceGenerator = beanFactory.getBean(OfflineResourceGenerator.class, request, response, beanFactory);
        return offlineResourceGenerator.produceZipSessions(sessions);
    }

    private byte[] getVorgangsverwaltungsZip(HttpServletRequest request, HttpServletResponse response) {
        OfflineResourceGenerator offlineResourceGenerator = beanFactory.getBean(OfflineResourceGenerator.class, request, response, beanFactory);
        // Unlike produceZipSessions, this zip is produced without a session id list.
        return offlineResourceGenerator.produceZipVV();
    }

    /**
     * Replaces the accessor that makeSessionOffline uses to look up the user's mobiles.
     */
    public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}
    
    public UserAccessor getUserAccessor() {
		return userAccessor;
	}
}
