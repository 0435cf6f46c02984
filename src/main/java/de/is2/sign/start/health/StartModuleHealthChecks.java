/*
 * A Spring controller under /admin that serves three system checks: Active Directory reachability,
 * LDAP reachability and a search through the LDAP service. The second value of each item in
 * getChecksList matches the path suffix of one endpoint below. Every check returns a successful
 * result when its integration is not configured. Otherwise it tries the connection and turns any
 * exception into a logged, failed result that carries the exception. Exceptions that still escape
 * a handler are passed on to the base service by handleExceptions.
 */
package de.is2.sign.start.health;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.insign.aufruferdemo.ldapservices.LDAPService;
import de.is2.sign.security.ConfigurableActiveDirectoryLdapAuthenticationProvider;
import de.is2.sign.security.ConfigurableLdapAuthenticationProvider;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.ModuleChecks;
import de.is2.sign.service.SystemCheckItem;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONSingleSystemCheckResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.ldap.core.support.DefaultDirObjectFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/admin")
public class StartModuleHealthChecks  implements ModuleChecks{
    
    /**
     * Used only by handleExceptions to write error responses.
     */
    @Autowired
    protected InSignBaseService baseservice;
    
    /**
     * Its getAd() returning null means Active Directory is not configured, and getUrl() supplies
     * the URL that is probed.
     */
    @Autowired
    private ConfigurableActiveDirectoryLdapAuthenticationProvider ad;
    
    /**
     * Its getProvider() returning null means LDAP is not configured, and getLdapUrl() supplies the
     * URL that is probed.
     */
    @Autowired
    private ConfigurableLdapAuthenticationProvider ldap;
    
    /**
     * isEnabled() decides whether the write check runs at all.
     */
    @Autowired
    private LDAPService ldapService;
    
    /**
     * Liefert die Liste der Checks in diesem Modul
     */
    @Override
    public List<SystemCheckItem> getChecksList() {
        // A fresh list is built on each call, so callers may change it without affecting later
        // calls.
        List<SystemCheckItem> checks = new ArrayList<SystemCheckItem>();
        // The key "activedirectory" matches the path of systemCheckActiveDirectory, "ldap" matches
        // systemCheckLdap and "ldapwrite" matches systemCheckLdapWrite.
        checks.add(new SystemCheckItem("Active Directory", "activedirectory", ""));
        checks.add(new SystemCheckItem("LDAP", "ldap", ""));
        checks.add(new SystemCheckItem("LDAP Schreibzugriff", "ldapwrite", ""));
        
        return checks;
    }

    
    @DocumentedType("Systemprüfung für Active Directory")
    @RequestMapping(value = { "/systemcheck/activedirectory"}, method = { RequestMethod.POST,RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK"})
    public JSONSingleSystemCheckResult systemCheckActiveDirectory() throws Exception {
        try {
            // A missing configuration is reported as success (true), so an unused integration does
            // not show up as a failure.
            if (ad.getAd() == null) return new JSONSingleSystemCheckResult("Anbindung nicht konfiguriert", null, true); //OK
            Hashtable<String, String> env = new Hashtable<String, String>();
            // Configure the directory context to connect to the active directory environment
            env.put(Context.PROVIDER_URL, ad.getUrl());
            // The JDK's JNDI LDAP provider is used, and no principal or credentials are set, so
            // the check covers reaching the URL with this environment only.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");//$NON-NLS-1$
            env.put(Context.OBJECT_FACTORIES, DefaultDirObjectFactory.class.getName());
            // Constructing the context opens the connection, and a failure throws here and lands
            // in the catch block below.
            InitialLdapContext context = new InitialLdapContext(env, null);
         // Close the context to release the connection   
            context.close();
        } 
        catch (Exception e) {
            // The stack trace goes to the log, and the exception is also put into the result so
            // the caller sees the cause.
            Log.jlog.error("Active Directory validation failed",e);
            return new JSONSingleSystemCheckResult("Verbindung fehlgeschlagen",e, false);
        }
        // This is reached only when the context opened and closed without an exception.
        return new JSONSingleSystemCheckResult("Verbindung zu " + ad.getUrl()+" erfolgreich",null, true);
    }
    
    @DocumentedType("Systemprüfung für LDAP")
    @RequestMapping(value = { "/systemcheck/ldap" }, method = {RequestMethod.POST,RequestMethod.GET}, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK"})
    public JSONSingleSystemCheckResult systemCheckLdap() throws Exception {
        try {
            // The same rule as the Active Directory check applies: no provider means success with
            // a "not configured" message.
            if (ldap.getProvider() == null) return new JSONSingleSystemCheckResult("Anbindung nicht konfiguriert", null, true); //OK
            Hashtable<String, String> env = new Hashtable<String, String>();
         // Configure the directory context to connect to the ldap environment
            env.put(Context.PROVIDER_URL, ldap.getLdapUrl());
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");//$NON-NLS-1$
            env.put(Context.OBJECT_FACTORIES, DefaultDirObjectFactory.class.getName());
            // Any failure to connect throws here and is mapped to a failed result below.
            InitialLdapContext context = new InitialLdapContext(env, null);
         // Close the context to release the connection     
            context.close();
        }
        catch (Exception e) {
            Log.jlog.error("LDAP validation failed",e);
            return new JSONSingleSystemCheckResult("Verbindung fehlgeschlagen",e, false);
        }
        return new JSONSingleSystemCheckResult("Verbindung zu " + ldap.getLdapUrl()+" erfolgreich",null, true);
    }
    
    @DocumentedType("Systemprüfung für LDAP Schreibzugriff")
    @RequestMapping(value = { "/systemcheck/ldapwrite" }, method = {RequestMethod.POST,RequestMethod.GET}, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK"})
    public JSONSingleSystemCheckResult systemCheckLdapWrite() throws Exception {
        try {
            // A disabled LDAP service counts as success, as in the other two checks.
            if (!ldapService.isEnabled()) return new JSONSingleSystemCheckResult("Anbindung nicht konfiguriert", null, true); //OK
            // Perform a dynamic search for a dummy user to test the access
            ldapService.dynamicSearch("nobody");
        }
        catch (Exception e) {
            Log.jlog.error("LDAP write validation failed",e);
            return new JSONSingleSystemCheckResult("Prüfung fehlgeschlagen",e, false);
        }
        return new JSONSingleSystemCheckResult("Test von " + ldap.getLdapUrl()+" erfolgreich",null, true);
    }
    
    /**
     * Reicht alle Exceptions an den Basis-Service weiter
     * @param req
     * @param res
     * @param exp
     * @throws JsonGenerationException
     * @throws JsonMappingException
     * @throws IOException
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest req, HttpServletResponse res, Exception exp) throws JsonGenerationException, JsonMappingException, IOException
    {
        // This catches any exception that one of this controller's handlers throws rather than
        // catches itself, for example from building a result.
        baseservice.handleExceptions(req, res, exp);
    }
}
