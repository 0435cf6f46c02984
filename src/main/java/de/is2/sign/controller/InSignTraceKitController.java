/*
 * Accepts client-side error reports posted as JSON and writes each one to the error log, prefixed
 * with "client-error: ". The request must carry a sessionid bound to a Session; that session and
 * the optional pairingToken and user parameters are not otherwise used. Exceptions go to the base
 * service's handler.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Session;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class InSignTraceKitController {

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @RequestMapping(value = "/tracekit", consumes = "application/json")
    @Secured("CONTENT_OWNER")
    @ResponseStatus(HttpStatus.OK)
    public void tracekit(@RequestBody Map message, @RequestParam("sessionid") Session session, @RequestParam(value = "pairingToken", required = false) String pairingToken, @RequestParam(value = "user", required = false) String user) {
        try {
            // If serialising the report fails, nothing is logged and the response is still 200.
            Log.jlog.error("client-error: " + new ObjectMapper().writeValueAsString(message));
        } catch (JsonProcessingException e) {
            //ignore serialization issues...
        }
    }

    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }
}
