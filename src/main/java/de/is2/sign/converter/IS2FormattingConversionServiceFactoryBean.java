/*
 * Registers every Converter bean injected into customConverters on this conversion service factory
 * once dependency injection has finished.
 */
package de.is2.sign.converter;

import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.format.support.FormattingConversionServiceFactoryBean;

public class IS2FormattingConversionServiceFactoryBean extends FormattingConversionServiceFactoryBean {
    @Autowired
    Set<Converter<?, ?>> customConverters;

	@PostConstruct
	public void init() {
		setConverters(customConverters);
	}
}
