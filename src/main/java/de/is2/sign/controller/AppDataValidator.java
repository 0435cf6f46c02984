package de.is2.sign.controller;

import de.is2.sign.configuration.AppConfigurationData;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class AppDataValidator implements Validator {

    /**
     * Supports AppConfigurationData and its subclasses.
     * 
     * @see Validator#supports(Class)
     */
    @Override
    public boolean supports(final Class<?> clazz) {
        // Accepts AppConfigurationData and any subclass.
        return AppConfigurationData.class.isAssignableFrom(clazz);
    }

    /**
     * Performs no validation.
     * 
     * {@inheritDoc}
     */
    @Override
    public void validate(final Object target, final Errors errors) {
        // Nothing to do
    }
}
