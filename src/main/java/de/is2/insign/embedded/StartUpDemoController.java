/*
 * Demo entry points that create a signing session by calling this same application's /configure
 * REST endpoints and then redirect the browser to it. Each handler builds a JSONConfigureSession
 * and posts it through a RestTemplate whose connections carry a Basic Authorization header made
 * from the injected controller credentials. It then reads the session id from the reply and
 * returns a redirect, or the "error" view if anything throws. Internal calls target the local
 * address and port the request arrived on, while the select redirect uses the URL the browser
 * sent.
 */
package de.is2.insign.embedded;

import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureDocumentsResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONUploadResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.RestTemplate;

@Controller
public class StartUpDemoController {

    @Value("${controller.username}")
    private String controllerUsername;

    /**
     * Injected from configuration; together with the username it forms the Basic credentials sent
     * with every internal request.
     */
    @Value("${start.controller.cleartextpassword}")
    private String controllerClearTextPassword;

	@RequestMapping("/startdemo/select")
	public String startdemoselect(HttpServletRequest request) throws Throwable {
        try {
		
		JSONConfigureSession cfg = new JSONConfigureSession();
		cfg.setForuser("dummy");
		cfg.setDisplayname("Vorgangsverwaltung");
		
		RestTemplate rest=createControllerRestTemplate();
		// For a request URI /app/startdemo/select, appending /../../configure/session and
		// normalizing gives /app/configure/session, which is the configure endpoint in the same
		// context.
		ResponseEntity<JSONConfigureDocumentsResult>response = rest.postForEntity(URI.create(getLocalRequestURL(request) + "/../../configure/session").normalize(), cfg, JSONConfigureDocumentsResult.class);
		String sessionid=response.getBody().getSessionid();
        // The redirect uses the externally seen request URL, so the browser gets a host it can
        // reach rather than the local connector address.
        String baseURL = getBaseURL(request, "/startdemo/select");
		return "redirect:"+baseURL+"/load?sessionid=" + sessionid;
        } catch(Exception e) {
            e.printStackTrace();
            return "error";
        }						
	}

	@RequestMapping("/startdemoallianz")
	public String startinsigndemoAllianz(HttpServletRequest request) throws Throwable {

        try {
		JSONConfigureSession cfg = new JSONConfigureSession();
		cfg.setForuser("dummy");
		cfg.setUserFullName("Testbenutzer");
        cfg.setUserEmail("tester@insign-demo.example");
        cfg.setCallbackURL("/closeinsignwindow");
		cfg.setDisplayname("Testvorgang");
		cfg.setNameDesBeratenenKunden("Testkunde");
		List<JSONConfigureDocument>docs=new ArrayList<>();
		JSONConfigureDocument doc1=new JSONConfigureDocument();
		doc1.setId("dokument1");
		doc1.setDisplayname("Erklärungen und Hinweise Öko Haftungsversicherung");
		doc1.setMustbesigned(true);
		doc1.setAllowFormEditing(false);
		docs.add(doc1);
		
		cfg.setDocuments(docs);
		RestTemplate rest=createControllerRestTemplate();
			// This mapping is one path segment deep, so a single .. climbs back to the context
			// path before configure/session is appended.
			ResponseEntity<JSONConfigureDocumentsResult> response = rest.postForEntity(URI.create(getLocalRequestURL(request) + "/../configure/session").normalize(), cfg,JSONConfigureDocumentsResult.class);
		ClassPathResource res = new ClassPathResource("beispiel_haft.pdf");
				
		String sessionid=response.getBody().getSessionid();
		
		// contentLength throws if the PDF is not on the classpath, which ends in the error view;
		// otherwise the size is sent as the filesize field.
		long size=res.contentLength();
			
		// create multipart request
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		// The session and the document id dokument1 both come from the configuration just posted,
		// so the upload attaches the file to that declared document.
		form.add("sessionid", sessionid);
		form.add("docid", "dokument1");
		form.add("filename", "beispiel_haft.pdf");
		form.add("file", res);
		form.add("filesize",""+size);

        String baseURL = getLocalBaseURL(request, "/startdemoallianz");
		// A MultiValueMap holding a Resource makes RestTemplate send multipart/form-data,
		// streaming the classpath PDF as the file part.
		ResponseEntity<JSONUploadResult> responseupload = rest.postForEntity(baseURL+ "/configure/uploaddocument", form, JSONUploadResult.class);
		System.out.println(responseupload);
		
		// A relative redirect, which the browser resolves against the directory of its current
		// URL.
		return "redirect:index?sessionid=" + sessionid;
        } catch(Exception e) {
            e.printStackTrace();
            return "error";
        }						
	}
	
	@RequestMapping("/startdemo")
	public String startinsigndemo(HttpServletRequest request) throws Throwable {
        try {
            JSONConfigureSession cfg = new JSONConfigureSession();
            cfg.setForuser("dummy");
            cfg.setUserFullName("Testbenutzer");
            cfg.setUserEmail("tester@insign-demo.example");
            cfg.setCallbackURL("/closeinsignwindow");
            cfg.setDisplayname("Testvorgang");
            cfg.setNameDesBeratenenKunden("Testkunde");
            // No documents are declared, so the session starts empty and relies on uploads being
            // enabled.
            cfg.setUploadEnabled(true);
            RestTemplate rest=createControllerRestTemplate();
            String baseURL = getLocalBaseURL(request, "/startdemo");
            ResponseEntity<JSONConfigureDocumentsResult> response = rest.postForEntity(baseURL + "/configure/session", cfg,JSONConfigureDocumentsResult.class);
            ClassPathResource res = new ClassPathResource("Antrag NÜRNBERGER PrivatRente.pdf");
                            
            String sessionid=response.getBody().getSessionid();
            
            // The returned length is discarded. The call only makes a missing classpath PDF throw,
            // which renders the error view.
            res.contentLength();
            return "redirect:index?sessionid=" + sessionid;
        } catch(Exception e) {
            e.printStackTrace();
            return "error";
        }                       
	}
	
	/**
	 * Creates a {@link RestTemplate} for the controller with a request factory for requests with authentication parameter.
	 */
	private RestTemplate createControllerRestTemplate() {
		SimpleClientHttpRequestFactory requestFactory = createRequestFactory();
		// A new template is built for each request, so each demo call uses the credential fields
		// as they are at that moment.
		RestTemplate rest=new RestTemplate(requestFactory);
		rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		return rest;
	}

	/**
	 * Creates a request factory, which adds the authorization header for controller configuration.
	 */
	public SimpleClientHttpRequestFactory createRequestFactory() {	
		
		// Each connection this factory opens gets the header before the request is sent, and the
		// credential fields are read anew every time.
		return new SimpleClientHttpRequestFactory() {
			@Override
			protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
				super.prepareConnection(connection, httpMethod);

				String authorisation= controllerUsername + ":" + controllerClearTextPassword;
				// HTTP Basic expects user:password in Base64; the bytes come from the platform
				// charset.
				byte[] encodedAuthorisation = Base64.encode(authorisation.getBytes());
				connection.setRequestProperty("Authorization", "Basic "+new String(encodedAuthorisation));
			}
		};
	}

    /**
    * Returns the request URL without the given request mapping at its end.
    */
    private String getBaseURL(HttpServletRequest request, String requestMappingString) {
        String incomingURL = request.getRequestURL().toString();
        String baseURL = incomingURL.substring(0, incomingURL.length() - requestMappingString.length());
        return baseURL;
    }

    /**
    * Returns the URL of the request as received on the local connector.
    */
    private String getLocalRequestURL(HttpServletRequest request) {
        String host = request.getLocalAddr();
        // An IPv6 local address contains colons, so it is wrapped in brackets before the :port is
        // appended.
        if (host.indexOf(':') >= 0) {
            host = "[" + host + "]";
        }
        // The request URI includes the context path, so the local URL keeps the incoming path; the
        // query string is not included.
        return request.getScheme() + "://" + host + ":" + request.getLocalPort() + request.getRequestURI();
    }

    /**
    * Returns the local request URL without the given request mapping at its end.
    */
    private String getLocalBaseURL(HttpServletRequest request, String requestMappingString) {
        String incomingURL = getLocalRequestURL(request);
        // The same length-based cut as getBaseURL, applied to the local-connector form of the URL.
        return incomingURL.substring(0, incomingURL.length() - requestMappingString.length());
    }

    public String getControllerUsername() {
        return controllerUsername;
    }

    public void setControllerUsername(String controllerUsername) {
        this.controllerUsername = controllerUsername;
    }
}
