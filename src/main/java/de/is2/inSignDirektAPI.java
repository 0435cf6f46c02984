/*
 * Wraps an inSign adapter for the web layer, building it lazily from configured URLs and
 * controller credentials, with the current request's base URL as the fallback when no external
 * link is set. Each public entry point except createStartURL and setExternal first calls
 * initAdapter and then delegates to the adapter. createSession stores the new session id in the
 * HTTP session under "insignsessionid", and getstatus, getDocList, getDocument and
 * getDokumentsEnveloped read it back from there, so createSession must run first in the same HTTP
 * session. A property reload drops the adapter and builds it again.
 */
package de.is2;

import de.is2.insign.javapi.InSignAdapter;
import de.is2.insign.javapi.InSignAdapterException;
import de.is2.insign.javapi.InSignConfigurationBuilder;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.insign.javapi.InSignDocumentInfo;
import de.is2.insign.javapi.InSignSessionHandle;
import de.is2.insign.javapi.InSignTransPortAdpaterFactoryJod;
import de.is2.insign.javapi.InsignExternUser;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.DemoSessionFactory;
import de.is2.sign.service.Log;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONExternMultiuserResult;
import de.is2.sign.service.rest.json.JSONGUIPorpertiesList;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;
import de.is2.utils.DemoPortalUserHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class inSignDirektAPI implements PropertyReloadingWatcher {

    @Autowired
    private SecurityInfo securityInfo;

    /**
     * Stays null until initFromRequest has both URLs it needs; initAdapter treats a non-null value
     * as "already built", so the adapter is built once and only rebuilt after propertiesRealoded
     * clears it.
     */
    private InSignAdapter<?> adapter;

    @Value(value = "${extern.config.link}")
    private String externConfigLink;

    @Value(value = "${start.controller.cleartextpassword}")
    private String controllerClearTextPWD;

    @Value(value = "${controller.username}")
    private String controllerUsername;

    @Value(value = "${start.insign.service.url}")
    private String internUrl;

    /**
     * Effective external base URL, set on each build; it ends with "/" whenever it is not blank.
     */
    String myexternConfigLink;

    @Autowired
    DemoSessionFactory demoSessionFactory;

    @Autowired
    private RequestService requestService;
    @PostConstruct
    public void init() throws URISyntaxException {
        // Clearing first forces a rebuild; with a null request and a blank extern.config.link, no
        // adapter is built here and the next call that passes a request tries again.
        adapter = null;
        initAdapter(null);
    }
    
    /**
     * Any exception while building is logged and swallowed, so callers may go on with a null
     * adapter.
     */
    private void initAdapter(HttpServletRequest request) {
        if(adapter != null) {
            return;
        }
        try {
            initFromRequest(request);
        } catch (Exception e) {
            Log.jlog.error("Error initalizing Start-module URLs from Request", e);
        }
    }
    public void initFromRequest(HttpServletRequest request) throws URISyntaxException {

        myexternConfigLink = externConfigLink;
        if (StringUtils.isBlank(myexternConfigLink)) {
            Log.jlog.error("Property for extern.config.link not setup! URL will be build from external Request URLs. Please setup extern.config.link value correctly.");
            // The fallback runs only when a request is given, but getBaseURLFromRequest reads the
            // current thread's request rather than this parameter.
            if(request!=null) {
                myexternConfigLink = getBaseURLFromRequest();
            }
        }

        if (false == StringUtils.isBlank(myexternConfigLink)) {
            if (false == myexternConfigLink.endsWith("/")) {
                myexternConfigLink += "/";
            }
            String myinternURL = internUrl;
            if (StringUtils.isBlank(myinternURL)) {
                myinternURL = myexternConfigLink;
            }
            if (false == myinternURL.endsWith("/")) {
                myinternURL += "/";
            }


            InSignTransPortAdpaterFactoryJod transportAdapterfactory;
            // The configured controller user and password are used only when the password is not
            // blank; otherwise the demo portal controller credentials are used.
            if (StringUtils.isNotBlank(controllerClearTextPWD)) {
                transportAdapterfactory = new InSignTransPortAdpaterFactoryJod(myinternURL, myexternConfigLink,
                        controllerUsername, controllerClearTextPWD);
            } else {
                transportAdapterfactory = new InSignTransPortAdpaterFactoryJod(myinternURL, myexternConfigLink,
                        DemoPortalUserHolder.getDemoPortalControllerUsername(), DemoPortalUserHolder.getDemoPortalControllerPassword());
            }
            adapter = new InSignAdapter(transportAdapterfactory);
        }
    }

    public String createSession(InSignConfigurationData configData) throws Exception {

        HttpServletRequest request = RequestService.getCurrentHttpRequest();
        initAdapter(request);

        JSONConfigureSession cfg = configData.getConfigureSession();

        // Blank user name, email and full name are filled from the logged-in user's security info,
        // and a blank callback defaults to the user URL plus "/start".
        if (StringUtils.isBlank(cfg.getForuser())) {
            cfg.setForuser(securityInfo.getUserName());
        }
        if (StringUtils.isBlank(cfg.getUserEmail())) {
            cfg.setUserEmail(securityInfo.getUserEMail());
        }
        if (StringUtils.isBlank(cfg.getUserFullName())) {
            cfg.setUserFullName(securityInfo.getUserCN());
        }
        if (StringUtils.isBlank(cfg.getCallbackURL())) {
            cfg.setCallbackURL(getUserURL() + "/start");
        }

        if(cfg.getCallbackURL().startsWith("/")) {
            cfg.setCallbackURL(getUserURL() + cfg.getCallbackURL());
        }

        // Each document gets an empty signature list if it has none; a non-blank additionalInfo is
        // read as a classpath path and registered as "dokument.pdf" under the document's id, sized
        // by the stream's available byte count.
        for (JSONConfigureDocument dok : cfg.getDocuments()) {
            String path = dok.getAdditionalInfo();
            if(dok.getSignatures()==null) {
                dok.setSignatures(new ArrayList<>());
            }
            if (path != null && path.trim().length() > 0) {
                InputStream stream = new ClassPathResource(path).getInputStream();
                configData.getDocumentBinaries().put(dok.getId(),
                         new InSignDocumentInfo(stream,"dokument.pdf",stream.available()));
            }
        }

        InSignSessionHandle sessionHandle = adapter.createinSignSession(configData);
        String sessionid = sessionHandle.getSessionID();
        // Session id and document list go into the HTTP session so the later per-request methods
        // can find the session without being told its id.
        request.getSession().setAttribute("insignsessionid", sessionid);

        request.getSession().setAttribute("docs", cfg.getDocuments());

        return sessionid;
    }

    public JSONBasicResult changeOwner(String sid, String owner) throws InSignAdapterException {
        initAdapter(RequestService.getCurrentHttpRequest());
        return adapter.changeSessionOwner(new InSignSessionHandle(sid, null), owner);
    }

    public String getUserURL() {
        String url = externConfigLink;
        if (StringUtils.isBlank(externConfigLink)) {
            url = getBaseURLFromRequest();
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;

    }

    public String getBaseURLFromRequest() {
        HttpServletRequest request = RequestService.getCurrentHttpRequest();
        try {
            String contextPath = StringUtils.isBlank(request.getContextPath()) ? "/" : request.getContextPath();
            URL contextUrl = URI.create(request.getRequestURL().toString())
                    .resolve(contextPath).toURL();
            String resolvedURL = contextUrl.toString();
            return resolvedURL.endsWith("/") ? resolvedURL.substring(0, resolvedURL.length() - 1) : resolvedURL;
        } catch (MalformedURLException e) {
            Log.jlog.error(e);
            return "/";
        }
    }

    public JSONSessionStatusResult getstatus(HttpServletRequest request) throws InSignAdapterException {
        initAdapter(request);
        // The id comes from the attribute createSession stored; it is null if no session was
        // created in this HTTP session.
        String sid = (String) request.getSession().getAttribute("insignsessionid");
        return adapter.getStatus(new InSignSessionHandle(sid, null));
    }

    public JSONSessionData getDocList(HttpServletRequest request) throws InSignAdapterException {
        initAdapter(request);
        String sid = (String) request.getSession().getAttribute("insignsessionid");
        return adapter.getDocumentsFull(new InSignSessionHandle(sid, null));
    }

    public InputStream getDocument(String docid, HttpServletRequest request) throws InSignAdapterException {
        initAdapter(request);
        String sid = (String) request.getSession().getAttribute("insignsessionid");
        return adapter.getDocument(new InSignSessionHandle(sid, null), docid, true);
    }

    public JSONGUIPorpertiesList getGUIPropertiesList() throws Exception {
        initAdapter(RequestService.getCurrentHttpRequest());
        return adapter.getProperties();
    }

    public InputStream getDokumentsEnveloped(HttpServletRequest request, HttpServletResponse response)
            throws InSignAdapterException, IOException {

        initAdapter(request);
        String sid = (String) request.getSession().getAttribute("insignsessionid");
        // The classpath file "envelope.pdf" is handed to the adapter together with the session
        // handle.
        InputStream enveloped = new ClassPathResource("envelope.pdf").getInputStream();

        return adapter.getDokumentsEnveloped(new InSignSessionHandle(sid, null), enveloped);
    }

    /**
     * Does not call initAdapter, so it uses whatever adapter earlier calls built.
     */
    public URI createStartURL(String sessionid) {
        return adapter.createStartURL(new InSignSessionHandle(sessionid, null));
    }

    public URI createVorgangsverwaltungURL(String callBack) throws Exception {
        initAdapter(RequestService.getCurrentHttpRequest());
        // The handle carries the fixed id "nothing" and the current user name as owner, so the URL
        // is tied to the user rather than to a session.
        return adapter.createVorgansverwaltungURL(new InSignSessionHandle("nothing", securityInfo.getUserName())
                , callBack, getUserURL());
    }

    @Override
    public void propertiesRealoded() {
        // Clearing the adapter makes init rebuild it from the reloaded property values.
        adapter=null;
        try {
            init();
        } catch (URISyntaxException ex) {
            Log.jlog.error("error on reinit", ex);
        }
    }

    
    
    public JSONConfigureDocument createDok(InSignConfigurationData cfg, boolean mustberead, boolean mustbesigned, String displayname, String dokpath) throws IOException {
        // The id counts documents added before this one, e.g. with two already present the new one
        // is "dokument2"; dokpath is read from the classpath.
        JSONConfigureDocument dok = InSignConfigurationBuilder.addDokument(cfg, "dokument" + cfg.getConfigureSession().getDocuments().size(), new ClassPathResource(dokpath).getInputStream());
        dok.setMustberead(mustberead);
        dok.setMustbesigned(mustbesigned);
        dok.setDisplayname(displayname);
        return dok;
    }

    public JSONConfigureDocument createDok(InSignConfigurationData cfg, boolean mustberead, boolean mustbesigned, boolean allowFormEditing, String displayname, String dokpath) throws IOException {
        // Builds the document through the base overload, then also sets whether form fields may be
        // edited.
        JSONConfigureDocument dok = createDok(cfg, mustberead, mustbesigned, displayname, dokpath);
        dok.setAllowFormEditing(allowFormEditing);
        return dok;
    }

    public JSONConfigureDocument createDok(InSignConfigurationData cfg, boolean mustberead, boolean mustbesigned, String displayname, String dokpath, String ownerpasswordforreading) throws IOException {
        // Builds the document through the base overload, then also sets the owner password for
        // reading.
        JSONConfigureDocument dok = createDok(cfg, mustberead, mustbesigned, displayname, dokpath);
        dok.setOwnerPasswordForReading(ownerpasswordforreading);
        return dok;
    }

    public JSONExternMultiuserResult setExternal(String sessionid, ArrayList<InsignExternUser> userList) throws InSignAdapterException {
        return adapter.setExternal(new InSignSessionHandle(sessionid, null), userList);
    }

    public SecurityInfo getSecurityInfo() {
        return securityInfo;
    }
}
