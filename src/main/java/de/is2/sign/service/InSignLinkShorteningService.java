/*
 * Stores URLs under generated ids and redirects requests for /s/{id} to the stored target. shorten
 * removes a leading base URL or external root from the address, persists the rest as a ShortURL
 * entity with its creation date, and returns root + "/s/" + id. expandlink looks the id up with a
 * Criteria query and redirects to root + "/" + stored address, or answers 404 when nothing
 * matches.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.service.model.ShortURL;
import de.is2.sign.service.model.accessor.AppIDGenerator;
import de.is2.sign.service.rest.json.DocumentedType;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Kürzt Links und liefert unter '/s/{id}' die URL-Expansion der vorher gekürzten Links.
 */
@Controller
public class InSignLinkShorteningService {

    @Autowired
    protected InSignBaseService baseservice;

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private AppIDGenerator appIDGenerator;

    /**
     * When this property is blank, the base service's base URL serves as the root for both
     * building and expanding links.
     */
    @Value("${extern.config.link}")
    private String externConfigLink;

    /**
       Der gekürzte Link wird per Umleitung des Browsers auf die dazu gespeicherte Adresse weitergeleitet.
    */
    @DocumentedType(value = "Session beim Server abmelden und zum aufräumen freigeben", publicapi = false)
    @ResponseBody
    @RequestMapping(value = "/s/{id}", method = { RequestMethod.POST, RequestMethod.GET })
    @Transactional(readOnly = true)
    public RedirectView expandlink(@PathVariable("id") String id, HttpServletResponse response) throws IOException {
        CriteriaBuilder cb = getEm().getCriteriaBuilder();
        CriteriaQuery<ShortURL> query = cb.createQuery(ShortURL.class);
        Root<ShortURL> shortUrlRoot = query.from(ShortURL.class);

        // The query selects by the entity's id attribute; if several rows match, only the first is
        // used.
        List<ShortURL> result = getEm().createQuery(query.where(cb.equal(shortUrlRoot.get("id"), id))).getResultList();
        if (result.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            // Returning null after sendError means no redirect is issued, so the 404 stands.
            return null;
        }
        String rootURL=StringUtils.isBlank(externConfigLink) ? baseservice.getBaseURL() : externConfigLink;
        // The stored part is relative, so changing the root setting moves every existing short
        // link to the new root.
        return new RedirectView(rootURL+ "/" + result.get(0).getUrl());
    }

    @Transactional
    private String createID(String url) {
        String id =appIDGenerator.createTechID(12);
        // The entity records the new id, the relative URL and the current time.
        getEm().persist(new ShortURL(null, id, url, new Date()));
        return id;
    }

    /**
     * Speichert die Adresse unter einer neuen Kennung.
     * @return Die gekürzte Adresse.
     */
    @Transactional
    public String shorten(String url) {
        removeOld();
        // Basis-URL abschneiden, gespeichert wird nur der relative Teil
        if (url.startsWith(baseservice.getBaseURL())) {
            // The +1 also skips the slash after the base. For example, with a 20-character base
            // followed by "/doc/x", the substring starts at index 21 and "doc/x" is stored.
            url = url.substring(baseservice.getBaseURL().length() + 1);
        }
        String rootURL=StringUtils.isBlank(externConfigLink) ? baseservice.getBaseURL() : externConfigLink;
        // When no external link is configured, rootURL equals the base URL, so this second check
        // only matters for a URL that still starts with it after the first strip.
        if (url.startsWith(rootURL)) { // auch eine externe Basis-URL abschneiden
            url = url.substring(rootURL.length() + 1);
        }
        // The returned short link always uses the external root if one is configured, even when
        // the input started with the internal base URL.
        return rootURL + "/s/" + createID(url);
    }

    @Transactional
    private void removeOld() {
    }

    /**
     * Exceptions raised by either request handler are passed to the base service to build the
     * error response.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }
    
    public EntityManager getEm() {
        return em;
    }

}
