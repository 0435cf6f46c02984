/*
 * Answers /closeinsignwindow with the view name closewindow, ignoring the request and adding no
 * model data.
 */
package de.is2.insign.embedded;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class CloseInsignWindowController {

	@RequestMapping("/closeinsignwindow")
	public String closeInsignWindow(HttpServletRequest request) {
		return "closewindow";
	}
}
