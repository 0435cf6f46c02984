/*
 * Prototype-scoped holder that Spring fills with the servlet configuration through
 * ServletConfigAware and exposes via getServletConfig(); each injection or lookup receives a new
 * instance.
 */
package de.is2.sign.util;

import javax.servlet.ServletConfig;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletConfigAware;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ServletContextProvider implements ServletConfigAware {

	private ServletConfig servletConfig;


	@Override
	public void setServletConfig(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	public ServletConfig getServletConfig() {
		return servletConfig;
	}

}
