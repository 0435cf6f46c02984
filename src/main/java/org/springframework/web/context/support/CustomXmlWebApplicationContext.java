/*
 * Makes an XML-configured web application context build a CustomServletEnvironment instead of its
 * default environment.
 */
package org.springframework.web.context.support;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.CustomServletEnvironment;

public class CustomXmlWebApplicationContext extends XmlWebApplicationContext {

	@Override
	protected ConfigurableEnvironment createEnvironment() {
		// Each call returns a new CustomServletEnvironment instance.
		return new CustomServletEnvironment();
	}
}
