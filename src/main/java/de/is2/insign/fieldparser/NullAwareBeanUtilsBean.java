package de.is2.insign.fieldparser;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;

/**
 * Copies bean properties but leaves the target's value in place where the source value is null.
 */
public class NullAwareBeanUtilsBean extends BeanUtilsBean {

	@Override
	public void copyProperty(Object dest, String name, Object value) throws IllegalAccessException, InvocationTargetException {
		// Only null is skipped; empty strings, zero and false still overwrite the target's value.
		if (value == null) {
			return;
		}
		super.copyProperty(dest, name, value);
	}
}
