package de.is2.sign.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives access to the application context the bean lives in, for looking up beans by name.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

	/**
	 * Stays null until Spring calls setApplicationContext, so getApplicationContext returns null
	 * before this bean has been initialised.
	 */
	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
