/*
 * Maps a few fixed paths to redirects: everything under /demoportal goes to the application root,
 * and /support and /doku, with or without a trailing slash, go to external help and documentation
 * pages. Exceptions go to the base service's handler.
 */
package de.is2.sign.controller;

import de.is2.sign.service.InSignBaseService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LegacyURLSRedirectController {

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @RequestMapping({"/demoportal/**"})
    public String legacyurldemoportal() {
        return "redirect:/";
    }

    @RequestMapping({"/support", "/support/"})
    public String supportlink() {
        return "redirect:https://helpdesk.example/jira/servicedesk/customer/portal/3";
    }

    @RequestMapping({"/doku", "/doku/"})
    public String ikblink() {
        return "redirect:https://docs.example/display/IKB";
    }

    /**
     * Catches any exception from these handlers and lets the base service write the error
     * response.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }
}
