/*
 * Collects incoming server-side callbacks as HTML table rows in a list held by this controller
 * instance and shows them in a report page. The callback endpoint appends one row per request, the
 * report endpoint hands that list to the "callbackreport" view, and the reset endpoint empties it.
 * Every caller therefore reads and clears the same rows, and they last only as long as the
 * instance does.
 */
package de.is2.sign.controller;

import de.is2.sign.service.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.util.HtmlUtils;

@Controller
@SessionAttributes
public class AufruferDemoServerSideCallBackController {

	
	/**
	 * Time zone ID from configuration, used only for the row timestamp; TimeZone.getTimeZone falls
	 * back to GMT for an unknown ID.
	 */
	@Value("${berater.timezone}")
	private String beraterTimezone;
	
	
	/**
	 * Rows stay in arrival order and are removed only by the reset endpoint.
	 */
	private ArrayList<String> callbackliste = new ArrayList<String>();
	
	/**
	 * Records an incoming server side callback together with all its request
	 * parameters as a table row for the callback report.
	 * 
	 * @param req
	 * @return
	 */
	@RequestMapping(value = "/start/serversidecallback", method = RequestMethod.GET)
	@ResponseBody
	public String serversidecallback(
			@RequestParam(value = "eventid",required = false) String eventid,
			@RequestParam(value = "sessionid",required = false) String sessionid,
			@RequestParam(value = "data",required = false) String data,
			HttpServletRequest req
			) {

		Log.jlog.debug("Start got Serversidecallback: eventid="+eventid+" sessionid="+sessionid);
		
	 	String all = "";
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
	    // Lists every request parameter, eventid, sessionid and data included, as escaped
	    // name=value pairs ending in <br/>, e.g. "eventid=42<br/>data=x<br/>".
	    for (Object name: Collections.list(req.getParameterNames())) {
	    	all=all+html(name.toString())+"="+html(req.getParameter(name.toString()));
	    	all=all+"<br/>";
	    }
		
		// Columns are timestamp, eventid, sessionid, data and all parameters; a missing parameter
		// shows as "null".
		this.callbackliste.add("<tr><td>"+sdf.format(new Date())+"</td><td>"+html(eventid)+"</td><td>"+html(sessionid)+"</td><td>"+html(data)+"</td><td>"+all+"</td></tr>");
		
		return "Serversidecallback received!";
	}

	// escapes request values before they are put into the HTML report
	private static String html(String value) {
		return value == null ? "null" : HtmlUtils.htmlEscape(value);
	}

	@RequestMapping(value = "/start/callbackreport/reset", method = RequestMethod.GET)
	@ResponseBody
	public String serversidecallbackreset() {

		this.callbackliste.clear();
		
		return "Ok";
	}

	
	@RequestMapping(value = "/start/callbackreport", method = RequestMethod.GET)
	public String callbackreport(ModelMap model) {
		
		// The list itself is passed to the view, not a copy.
		model.addAttribute("data", this.callbackliste);
		
		return "callbackreport";
	}
	
	

}
