/*
 * Runtime-retained annotation holding a description text for a method, field or annotation type,
 * which reflection can read while the program runs.
 */
package de.is2.signcentral.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DocumentedType {
    String value();
}
