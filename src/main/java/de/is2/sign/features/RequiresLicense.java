package de.is2.sign.features;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller (or one of its handler methods) as usable only when the named feature is
 * licensed; otherwise {@link RequiresLicenseInterceptor} answers its requests with 404.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RequiresLicense {

	/**
	 * @return the feature id, e.g. "module_offline"
	 */
	String value();
}
