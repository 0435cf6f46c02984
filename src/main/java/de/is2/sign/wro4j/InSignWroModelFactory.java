package de.is2.sign.wro4j;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

import ro.isdc.wro.model.factory.XmlModelFactory;

/**
 * wro4j XML model factory that can be used outside of a wro4j request: the model file
 * (/WEB-INF/wro.xml) is read from the servlet context, or from the classpath when there is none.
 */
@Component("inSignWroModelFactory")
public class InSignWroModelFactory extends XmlModelFactory implements ServletContextAware {

	/**
	 * Stays null when the factory is created outside a servlet context. In that case only the
	 * classpath is tried.
	 */
	private ServletContext servletContext;

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	protected InputStream getModelResourceAsStream() throws IOException {
		String name = getDefaultModelFilename();
		InputStream in = servletContext != null ? servletContext.getResourceAsStream("/WEB-INF/" + name) : null;
		// If neither location has the file, ClassPathResource.getInputStream throws
		// FileNotFoundException.
		return in != null ? in : new ClassPathResource(name).getInputStream();
	}
}
