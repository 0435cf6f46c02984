package de.is2.sign.service.rest.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Beschreibt REST-Methoden, JSON-Typen, ihre Felder und Enum-Konstanten für die API-Dokumentation.
 * Zur Laufzeit erhalten, da die Swagger-Plugins und die API-Doku sie per Reflection lesen.
 */
@Documented
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DocumentedType {

	/** Beschreibung */
	String value();

	/** Ersatz für veraltete Elemente; nicht leer markiert das Element als veraltet. */
	String replacement() default "";

	/** Version, seit der es das Element gibt. */
	String since() default "";

	/** Enum mit den möglichen Werten; DocumentedType.class steht für "keine Referenz". */
	Class<?> reference() default DocumentedType.class;

	/** Teil der öffentlichen API? */
	boolean publicapi() default false;
}
