/*
 * Stores server-side callbacks and deletes them by session. doCallback builds a callback URI with
 * eventid, sessionid and data query parameters, tags it with the current worker ID and saves it
 * through the DAO, each call in a new transaction. Events pass only if they are in a lower-case
 * set parsed from the comma-separated enabled-events property, or if that property contains "*".
 * Switches made through enableOrDisableEventID are remembered and re-applied whenever init runs
 * again on property reload.
 */
package de.is2.sign.controller;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ServerSideCallbackEntity;
import de.is2.sign.service.model.accessor.ServerSideCallbackDAO;
import de.is2.sign.service.rest.IServerSideCallBackEventIDs;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.util.BalancingCookieHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ServerSideCallback implements PropertyReloadingWatcher {
    @Value("${serversidecallback.enabledevents}")
    private String enabledEvents;

    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    @Autowired
    private ServerSideCallbackDAO dao;

    private final Set<String> enabledEventIDs = new HashSet<>();
    // event IDs switched on or off by other components (reminder job); applied again on reload
    private final Map<String, Boolean> switchedEventIDs = new HashMap<>();
    private boolean enabledAllEventIDs = false;

    @PostConstruct
    public void init() {
        // Clearing first lets a reload start over, so IDs dropped from the property stop being
        // enabled.
        enabledEventIDs.clear();
        enabledAllEventIDs = false;
        // parse the event ID's to be enabled
        if (enabledEvents != null && enabledEvents.trim().length() > 0) {
            // For example, " Signed , *" gives the entries "signed" and "*", and the "*" sets the
            // flag that enables every event.
            String[] split = enabledEvents.toLowerCase().split(",");
            for (String v : split) {
                enabledEventIDs.add(v.toLowerCase().trim());

                if (v.trim().equals("*")) {
                    enabledAllEventIDs = true;
                }
            }
        }
        // Runtime switches are applied after the property, so they win over it for single IDs.
        for (Map.Entry<String, Boolean> switched : switchedEventIDs.entrySet()) {
            if (switched.getValue()) {
                enabledEventIDs.add(switched.getKey());
            } else {
                enabledEventIDs.remove(switched.getKey());
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void removeCallbacks(String sessionid) {
        if (sessionid == null) {
            return;
        }

        getDao().deletebySessionID(sessionid);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void doCallback(String sessionid, String url, IServerSideCallBackEventIDs ID) {
        doCallback(sessionid, url, ID, null);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void doCallback(String sessionid, String url, IServerSideCallBackEventIDs ID, String data) {
        // A null or blank URL means there is nothing to store, so the call does nothing.
        if (url == null || url.trim().length() == 0) {
            return;
        }

        if (!isEnabled(ID.toString())) {
            // callback not enabled via config
            return;
        }
        UriComponentsBuilder oUriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(url)
            .queryParam("eventid", ID.toString())
            .queryParam("sessionid", sessionid)
            .queryParam("data", data);

        // encode() is applied after build(), so the query values are percent-encoded before the
        // URI string is saved.
        URI uri = oUriComponentsBuilder.build().encode().toUri();
        // The worker ID is stored with the entry and ties the callback to the node that created
        // it.
        String nodeid = getBalancingCookieHelper().getWorkerID();

        Log.jlog.debug("Adding Serversidecallback " + sessionid + ":" + uri + ":" + nodeid);

        ServerSideCallbackEntity cb = new ServerSideCallbackEntity(uri.toString(), sessionid, nodeid);
        getDao().save(cb);
    }

    public boolean isEnabled(String ID) {
        if (enabledEventIDs == null) {
            return false;
        }
        // IDs are compared trimmed and lower-cased, matching how init stores them. When "*" is
        // set, this returns true even for IDs switched off at runtime.
        return enabledAllEventIDs || enabledEventIDs.contains(ID.trim().toLowerCase());
    }

    @Override
    public void propertiesRealoded() {
        // Rerunning init reparses the reloaded property and then applies the stored switches
        // again.
        init();
    }


    public void enableOrDisableEventID(ServerSideCallBackEventIDs ID,boolean enable) {
    	// The switch is recorded before the live set changes, so it survives a later reload.
    	switchedEventIDs.put(ID.toString().toLowerCase().trim(), enable);
       	if(enable) {
       		if(!isEnabled(ID.toString())) {
       			enabledEventIDs.add(ID.toString().toLowerCase().trim());
       		}
       	} else {
       		enabledEventIDs.remove(ID.toString().toLowerCase().trim());
       	}
    	
    	
    }


	public BalancingCookieHelper getBalancingCookieHelper() {
		return balancingCookieHelper;
	}

	public ServerSideCallbackDAO getDao() {
		return dao;
	}
    
}
