/*
 * A Spring MVC controller for the practice showcase, limited to ROLE_INSIGN_GROUP_INTERESSENT at
 * class level. The page handlers fill a shared model through addpraxisShowcaseModel and return
 * view names. newDemoSession_ext_SSO builds the direct-insurance demo session and configures it
 * for external signing. It then creates the session through the API, registers the logged-in user
 * as an external SSO user and redirects the browser to that user's access link. The session's
 * return URL points to returnmethod, which adds session status and document list from the request
 * to the model.
 */
package de.is2.sign.start.template;

import de.is2.inSignDirektAPI;
import de.is2.insign.javapi.InSignConfigurationData;
import de.is2.insign.javapi.InsignExternUser;
import de.is2.sign.aufrufer.model.demosessions.DemoSession;
import de.is2.sign.demo.demosessions.is2.praxisbeispieleShowcase.DemoSessionPraxisDirekt;
import de.is2.sign.security.InSignUserServiceStart;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.DemoSessionFactory;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONExternMultiuserResult;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Die Controller-Klasse fuer den Praxis-Showcase
 * 
 */
@Controller
@Secured("ROLE_INSIGN_GROUP_INTERESSENT")
public class PraxisShowCaseViewController {	
    /**
     * Supplies the demo lists shown on the pages and the demo session instance used by
     * newDemoSession_ext_SSO.
     */
    @Autowired
    private DemoSessionFactory demoSessionFactory;
    
    @Autowired
    private inSignDirektAPI api;
    
    /**
     * Provides the current user's e-mail address and is also exposed to the views.
     */
    @Autowired
    private SecurityInfo securityInfo;
    
	@Autowired
	private InSignUserServiceStart userServiceStart;
	
	/**
	 * Property values are passed to the views unchanged as strings.
	 */
	@Value("${cookie.hinweis.aktiv}")
    private String cookieAktiv;
	
	@Value("${cookie.link.datenschutz}")
    private String cookieLink;
    
    @RequestMapping(value = { "/start/praxisShowcase" }, method = RequestMethod.GET, produces = "text/html")
    @Secured("ROLE_INSIGN_GROUP_INTERESSENT")
    public String index(ModelMap model,
            @RequestParam(defaultValue = "false", value = "changepw", required = false) boolean changepw) {
        // When the changepw parameter is absent it defaults to false.
        model.addAttribute("changePW", changepw);
	
        addpraxisShowcaseModel(model);
        
        return "start/praxisShowcase";
    }
    
/**
 * All three page handlers call this, so each view receives the same base attributes.
 */
private void addpraxisShowcaseModel(ModelMap model){
        
        model.addAttribute("securityInfo", securityInfo);
        
        // Only demos registered for the PRAXIS view are listed.
        model.addAttribute("demos",
                demoSessionFactory.getAvailable(DemoSession.Views.PRAXIS));
        
        model.addAttribute("page",
                "praxisshowcase");
    	    	
    	model.addAttribute("callbackURL",
                "/start/praxisShowcase");
    	

        model.addAttribute("cookieaktiv",cookieAktiv);

        model.addAttribute("cookielink",cookieLink);
        
    }
    
    @Secured("ROLE_INSIGN_GROUP_INTERESSENT")
    @RequestMapping(value = { "/start/demo_Direktversicherung" }, method = RequestMethod.GET)
    public String demosDirekt(ModelMap model) {
   
        addpraxisShowcaseModel(model);
        
        return "start/demo_Direktversicherung";
    }
    
    @RequestMapping(value = { "/start/extern" }, method = RequestMethod.GET, produces = "text/html")
    @Secured("ROLE_INSIGN_GROUP_INTERESSENT")
    @ResponseBody
    public RedirectView newDemoSession_ext_SSO() throws Exception {
          
        // The recipient is the logged-in user's own address. With e-mail and SMS sending off, the
        // access link reaches the user only through the redirect below.
        de.is2.insign.javapi.InsignExternUser extern = new de.is2.insign.javapi.InsignExternUser();
        extern.setRecipient(securityInfo.getUserEMail());
        extern.setSingleSignOnEnabled(true);
        extern.setSendEmails(false);
        extern.setSendSMS(false);

        try {
            
            // The demo is looked up by name, and a different type makes the cast fail, which the
            // catch block wraps.
            DemoSessionPraxisDirekt demo = (DemoSessionPraxisDirekt)demoSessionFactory.createDemoSession("demoSessionPraxisDirekt");
            // The return URL is the API's user URL plus the path handled by returnmethod, so the
            // signer comes back to this controller.
            InSignConfigurationData configData = demo.createConfigureHelper(api.getUserURL() + "/start/praxisShowcase/return", "demosessions/is2/Antrag.pdf", false);
                      
            // The settings below are applied to this configuration object before createSession is
            // called.
            JSONConfigureSession cfg = configData.getConfigureSession();
            
            cfg.setAppSupport(false); // turn on external sigs, but disable applo
            cfg.setApplosPerEmail(false); 
            cfg.setApplosPerSms(true);
            
            cfg.setAppKundeSupport(false);
            cfg.setApplosKundePerEmail(true); 
            cfg.setApplosKundePerSms(true); 
            
            cfg.setUpadSupport(false);           
            cfg.setMtanEnabled(false);
            
            cfg.setExternEnabled(true);  
            
            ArrayList<InsignExternUser> userList = new ArrayList<InsignExternUser>();
            userList.add(extern);
            
            String sessionid = api.createSession(configData);              
            
            // The list holds exactly one user, the current one.
            JSONExternMultiuserResult externUserListe = api.setExternal(sessionid, userList);
            
            List<JSONExternUserResult> userliste = externUserListe.getExternUsers();                             
                 
            // The first entry belongs to the single registered user. An empty list throws here,
            // and the exception is wrapped below.
            JSONExternUserResult externUser = userliste.get(0);            
            
            return new RedirectView(externUser.getExternAccessLink());
      
        } catch (Exception e) {
            // Every failure in the block is logged and rethrown with the original exception as its
            // cause.
            Log.jlog.error("Fehler bei der Session-Erzeugung!", e);
            throw new Exception("Fehler bei der Session Erzeugung", e);
        }
    }
    
    @RequestMapping(value = { "/start/praxisShowcase/return" }, method = RequestMethod.GET)
    public String returnmethod(ModelMap model, HttpServletRequest request) throws Exception {
       
        addpraxisShowcaseModel(model);
        
        // Status and document list are both resolved from the incoming request rather than from a
        // session id parameter of this method.
        JSONSessionStatusResult getstatus = api.getstatus(request);
        JSONSessionData doclist = api.getDocList(request);
        model.put("doclist", doclist);
        model.put("status", getstatus);
       
        return "start/return";
        
    }
}
