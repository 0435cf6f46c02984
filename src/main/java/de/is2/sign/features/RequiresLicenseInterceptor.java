package de.is2.sign.features;

import de.is2.LicenseHandler;
import de.is2.sign.service.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.handler.MappedInterceptor;

/**
 * Enforces {@link RequiresLicense}: a request to a handler whose method or controller carries it
 * is answered with 404 unless the feature is licensed, the same answer the plugin API gives.
 * Registered as a {@link MappedInterceptor} bean, which every handler mapping of the context (and
 * of child contexts) applies to all paths.
 */
@Component
public class RequiresLicenseInterceptor extends HandlerInterceptorAdapter {

	@Autowired
	private LicenseHandler licenseHandler;

	@Bean
	public MappedInterceptor requiresLicenseMappedInterceptor() {
		// A null pattern list makes this interceptor match every request path.
		return new MappedInterceptor(null, this);
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Handlers that are not controller methods cannot carry the annotation, so they always
		// pass.
		if (!(handler instanceof HandlerMethod)) {
			return true;
		}
		HandlerMethod method = (HandlerMethod) handler;
		// The method's annotation takes precedence over the controller's. findAnnotation also
		// searches meta-annotations and inherited declarations.
		RequiresLicense required = AnnotationUtils.findAnnotation(method.getMethod(), RequiresLicense.class);
		if (required == null) {
			required = AnnotationUtils.findAnnotation(method.getBeanType(), RequiresLicense.class);
		}
		if (required == null || licenseHandler.isFeatureLicensed(required.value())) {
			return true;
		}
		Log.jlog.debug("Feature " + required.value() + " is not licensed: " + request.getRequestURI());
		// Returning false after sendError stops the chain, so the handler never runs.
		response.sendError(HttpStatus.NOT_FOUND.value());
		return false;
	}
}
