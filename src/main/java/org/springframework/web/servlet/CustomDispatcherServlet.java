/*
 * Gives the dispatcher servlet a CustomServletEnvironment from createEnvironment, matching the
 * custom XML web application context.
 */
package org.springframework.web.servlet;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.CustomServletEnvironment;

public class CustomDispatcherServlet extends DispatcherServlet {

	private static final long serialVersionUID = 1L;

	protected ConfigurableEnvironment createEnvironment() {
		// Each call returns a new instance.
		return new CustomServletEnvironment();
	}
}
