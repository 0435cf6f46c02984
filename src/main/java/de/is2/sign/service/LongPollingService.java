/*
 * Lets a client wait up to 15 seconds for session events named by the KEY enum, and wakes it when
 * one occurs. waitForNotification first checks each requested key and answers at once if any key
 * already has a result. Otherwise it parks its polling object in a static map keyed by the
 * session's transaction number and waits on that object. sendNotification removes the entry,
 * records which key fired and wakes the waiter, which then builds the result for that key. A newer
 * poll for the same transaction number aborts the older one.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONGenericResult;
import de.is2.sign.service.rest.json.JSONPolling;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LongPollingService {

    @Autowired
    private InSignAushaendigenService aushaendigenService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    protected InSignBaseService baseservice;

    /**
     * Shared by all instances and threads, with one entry per transaction number that holds the
     * polling object of the request registered last.
     */
    private static ConcurrentHashMap<String, JSONPolling> map = new ConcurrentHashMap<String, JSONPolling>();

    @DocumentedType("long time polling")
    @ResponseBody
    @RequestMapping(value = { "/waitForNotification" }, method = RequestMethod.POST, consumes = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
                    MediaType.APPLICATION_XML_VALUE })
    @Secured({ "CONTENT_OWNER" })
    public JSONGenericResult waitForNotification(@NotEmpty @RequestParam("sessionid") Session session,
            @RequestBody JSONPolling jsonPolling) throws Exception {
        Collection<String> keys = jsonPolling.getKeys();
        JSONGenericResult r;
        JSONGenericResult json = new JSONGenericResult();
        // Keys must be KEY constant names; any other string makes KEY.valueOf throw, which ends
        // the request through handleExceptions. For each key that has a result, the collected map
        // takes the value that getResult stored under that key.
        for (String key : keys) {
            r = getResult(session, key);
            if (r.getResult() != null && !r.getResult().isEmpty()) {
                if (json.getResult() == null) {
                    json.setResult(new HashMap<String, Object>(1));
                }
                json.getResult().put(key, r.getResult().get(key));
            }
        }
        // A result is already available, so the answer is immediate and nothing is registered or
        // awaited.
        if (json.getResult() != null && !json.getResult().isEmpty()) {
            return json;
        }
        // An earlier request still waiting for this transaction is marked to abort and woken, so
        // it returns {"abort": true} instead of waiting on.
        JSONPolling jsonPolling2 = map.get(session.getTransaktionsnummer());
        if (jsonPolling2 != null) {
            if (jsonPolling2.isWaiting()) {
                jsonPolling2.setAbort(true);
            }
            synchronized (jsonPolling2) {
                jsonPolling2.notifyAll();
            }
        }
        // Registering replaces the previous entry, so sendNotification reaches only this newest
        // request.
        map.put(session.getTransaktionsnummer(), jsonPolling);
        jsonPolling2 = jsonPolling;
        synchronized (jsonPolling2) {
            try {
                jsonPolling2.setWaiting(true);
                // Waits until notified, interrupted or 15000 ms have passed; wait releases the
                // monitor, so other threads can lock and notify the same object in the meantime.
                jsonPolling2.wait(15000L);
            } catch (InterruptedException e) {
                Log.jlog.error(e);
                // Restores the interrupt flag, which throwing InterruptedException cleared, so
                // code further up can still see it.
                Thread.currentThread().interrupt();
            }
        }
        // A notified key returns that key's fresh result, an abort returns {"abort": true}, and a
        // plain timeout returns a result with no result map set.
        if (jsonPolling2.getNotifiedKey() != null) {
            json = getResult(session, jsonPolling2.getNotifiedKey());
        } else if (jsonPolling2.isAbort() && json.getResult() == null) {
            json.setResult(new HashMap<String, Object>(1));
            json.getResult().put("abort", new Boolean(true));
        }
        return json;
    }

    public void sendNotification(Session session, KEY key) {
        // Removing the entry means each registered request is notified at most once, and
        // notifications for this transaction are dropped until a new poll registers.
        JSONPolling jsonPolling = map.remove(session.getTransaktionsnummer());
        if (jsonPolling == null) {
            return;
        } else {
            // The key is set before notifyAll, so the woken waiter finds it when it reads
            // getNotifiedKey.
            jsonPolling.setNotifiedKey(key.name());
        }
        synchronized (jsonPolling) {
            jsonPolling.notifyAll();
        }
    }

    /**
     * Builds the result for one key, starting with error 0; on success the payload sits under the
     * key's own name, for example {"KEY_QES_CALLBACK": "valid"}.
     */
    private JSONGenericResult getResult(Session session, String key) throws Exception {
        JSONGenericResult json = new JSONGenericResult();
        json.setError(0);
        switch (KEY.valueOf(key)) {
        case KEY_AUSHAENDIGUNG_BESTAETIGT: {
            JSONGenericResult r = aushaendigenService.getBestaetigungsdatum(session);
            // A non-zero error from the hand-over service is passed on, with no result map.
            if (r.getError() != 0) {
                json.setError(r.getError());
                break;
            }
            if (r.getResult() != null && !r.getResult().isEmpty()) {
                json.setResult(new HashMap<String, Object>(1));
                json.getResult().put(key, r.getResult());
            }
            break;
        }

        // The QES result object is returned as it is; its result map is replaced by {key: "valid"}
        // only when its error is 0.
        case KEY_QES_CALLBACK: {
            JSONGenericResult result = getQESResult(session);
            if (result != null && result.getError() == 0) {
                HashMap<String, Object> map = new HashMap<>(1);
                map.put(key, "valid");
                result.setResult(map);
            }
            return result;
        }
        // Both KEY constants are handled above, so no valid key reaches this branch.
        default:

        }

        return json;
    }

    private JSONGenericResult getQESResult(Session session) {
        try {
            // The QES service is looked up by bean name and called by reflection, so no type of
            // that service is referenced here.
            if (this.getApplicationContext().containsBeanDefinition("inSignQESService")) {
                Object bean = this.getApplicationContext().getBean("inSignQESService");
                @SuppressWarnings("rawtypes")
                Class targetClass = AopUtils.getTargetClass(bean);
                // getTargetClass gives the class behind any proxy, where getResult(Session) is
                // declared; the method is still invoked on the bean as the context returned it.
                Method method = targetClass.getDeclaredMethod("getResult", Session.class);
                return (JSONGenericResult) method.invoke(bean, session);
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            Log.jlog.error(e);
        }
        // Reached when the bean is not defined or when the reflective call failed; either way the
        // caller gets an IllegalStateException.
        throw new IllegalStateException("getQESResult returned error");
    }

    /**
     * Exceptions from this controller's handlers, including the IllegalStateException from
     * getQESResult, are answered by the base service.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
            throws JsonGenerationException, JsonMappingException, IOException {
        this.getBaseservice().handleExceptions(request, response, exp);
    }

    public InSignAushaendigenService getAushaendigenService() {
        return aushaendigenService;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    /**
     * The constant names serve as the key strings that clients send and as the keys of the
     * returned result maps.
     */
    public enum KEY {
        KEY_AUSHAENDIGUNG_BESTAETIGT, KEY_QES_CALLBACK
    }
}
