/*
 * Runs requests inside the same web application for offline use and returns what the target writes
 * as bytes. Callers build it with the live request and response, or set them through the setters.
 * Each public method builds a target path and optional body, then hands them to the private
 * worker. The worker wraps the request and response, includes the target and picks whichever
 * captured output is non-empty. Session data read back is rewritten so that documents that already
 * carry signatures disallow form filling.
 */
package de.is2.offline.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONDocumentData;
import de.is2.sign.service.rest.json.JSONSessionData;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.StringBuilderWriter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the stored request and response are not
 * shared between callers.
 */
@Component
@Scope("prototype")
public class OfflineRequestHelper {
    private HttpServletRequest request;
    private HttpServletResponse response;

    public OfflineRequestHelper(){

    }

    public OfflineRequestHelper(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    byte[] getResponseAsByteArray(String path, Map<String, Object> attributesMap) throws IOException {
        return getResponseAsByteArray(path, attributesMap, "GET");
    }

    private byte[] getResponseAsByteArray(String path, Map<String, Object> attributesMap, String httpMethod) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StringBuilderWriter writer = new StringBuilderWriter();
        
        String replacedPath;
        // Dispatcher paths are relative to the context root, so "/app/rest/x" with context "/app"
        // becomes "/rest/x"; with an empty context path the path stays unchanged.
        if (path.contains(getRequest().getContextPath())) {
        	replacedPath = path.replaceFirst(getRequest().getContextPath(), "");
        } else {
        	replacedPath = path;
        }
        // drop the query string unless it carries the session id
        if (replacedPath.contains("?") && ! replacedPath.contains("sessionid")) {
        	// For example "/get/x?a=1" becomes "/get/x", while
        	// "/rest/store/documents?sessionid=abc" keeps its query.
        	replacedPath = replacedPath.substring(0, replacedPath.indexOf('?'));
        } 

        // The flag goes on the live request, not the wrapper, so it stays set after this call
        // returns.
        getRequest().setAttribute("isForOffline", new Boolean(true));
        OfflineRequestWrapper requestWrapper = new OfflineRequestWrapper(getRequest(), replacedPath, httpMethod);
        HttpServletResponse responseWrapper = new OfflineResponseWrapper(getResponse(), baos, writer);
        // The key "data" becomes the request body and must hold a byte[], or the cast fails; every
        // other key becomes a request attribute.
        if (attributesMap != null && !attributesMap.isEmpty()) {
        	for (Map.Entry<String, Object> entry: attributesMap.entrySet()) {
        		if ("data".equals(entry.getKey())) {
        			requestWrapper.setBody((byte[])entry.getValue());
        		} else {
        			requestWrapper.setAttribute(entry.getKey(), entry.getValue());
        		}
			}
        }

        try {
	        RequestDispatcher dispatcher = getRequest().getRequestDispatcher(replacedPath);
	        // Include runs the target inside this request, so its output lands in the wrapped
	        // response's buffers rather than going to the client.
	        dispatcher.include(requestWrapper, responseWrapper);
	        baos.close();
	        writer.close();

	        byte[] ret;
	        // Binary output takes precedence; character output is used only when no bytes were
	        // written, and is encoded as UTF-8.
	        if (baos.size() > 0) {
	            ret = baos.toByteArray();
	        } else {
	            ret = writer.toString().getBytes("UTF-8");
	        }
	
	        return ret;
        } catch (Exception e) {
        	// Any failure is logged with the rebuilt target URL and rethrown as an IOException.
        	Log.jlog.debug("Error in offline request for " + requestWrapper.getRequestURL());
        	Log.jlog.error(e);
        	throw new IOException(e);
        }
    }

    /**
     * Serialises the session to JSON and POSTs it as the body; the sessionid query survives path
     * trimming because it names "sessionid".
     */
    public byte[] storeOfflineSessions(String sessionid, JSONSessionData data) throws IOException {
        String path = "/rest/store/documents?sessionid="+sessionid;
        
        ObjectMapper mapper = new ObjectMapper();
        
        Map<String, Object> attributesMap = new HashMap<>();
        attributesMap.put("data", mapper.writeValueAsBytes(data));
        attributesMap.put("content-type", "application/json");
        
        byte[] ret = getResponseAsByteArray(path, attributesMap, "POST");
        
        return ret;
    }
    
    public byte[] getSessiondata(String sessionid) throws IOException {
        // Annotations are requested so the JSON that is read back and rewritten still contains
        // them.
        String path = "/get/documents/full?sessionid="+sessionid+"&includeAnnotations=true";
        byte[] ret = getResponseAsByteArray(path, null);
        
        ObjectMapper mapper = new ObjectMapper();
        // The response is parsed and then serialised again, so the caller gets JSON that has
        // passed through JSONSessionData.
        JSONSessionData sessionData = mapper.readValue(ret, JSONSessionData.class);
        checkFormfilling(sessionData);
        ret = mapper.writeValueAsBytes(sessionData);
        return ret;
    }
    
    private void checkFormfilling(JSONSessionData sessionData){
    	Collection<JSONDocumentData> documents = sessionData.getDocuments();
    	for (JSONDocumentData docData: documents){
			// Any signature count above zero turns form filling off; documents without signatures
			// keep their value.
			if (docData.getNumberOfSignatures() > 0){
				docData.setFormfillingallowed(false);
			}
		}
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }
}
