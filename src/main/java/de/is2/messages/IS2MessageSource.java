package de.is2.messages;

import de.is2.sign.service.Log;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

@Component
@Scope("singleton")
@Qualifier("is2MessageSource")
public class IS2MessageSource {

	// Makes the messages of this application available.
	@Autowired
	@Qualifier("messageSource")
	private IS2ResourceBundleMessageSource messageSource;

	/**
	 * Works out the preferred locale of the client user defaulting to
	 * Locale.getDefault() if none has been set by the Spring Locale Resolver.
	 * The chosen locale is run through the applications configured message
	 * source to ensure an acceptable locale is chosen when, for example, the
	 * OS default locale is chosen which doesn't have a custom messages
	 * properties file.
	 *
	 */
	public Locale getClientLocale(HttpServletRequest request) {
		// Used when there is no request or no resolver is registered for it.
		Locale locale = Locale.getDefault();

		if (request != null) {
			LocaleResolver localeResolver = RequestContextUtils
					.getLocaleResolver(request);

			if (localeResolver != null) {
				locale = localeResolver.resolveLocale(request);
			}
		}
		// messagesource will check for availability of messages
		return messageSource.getLocale(locale);
	}

	/**
	 * Returns an empty string and logs the error when the key is missing.
	 */
	public String getMessage(String a_strPropertyName,
			HttpServletRequest request) {
		try {
			return messageSource.getMessage(a_strPropertyName, null,
					getClientLocale(request));
		} catch (NoSuchMessageException e) {
			// The message is logged and swallowed, so a missing key never reaches the caller as an
			// exception.
			Log.jlog.error(e);
			return "";
		}
	}

	/**
	 * This function retrieves the message from the properties depending on the
	 * user locale.
	 *
	 * @param a_strPropertyName
	 *            the name of the property, e.g. 'reports.generics.filename'
	 * @return the content of the property or an empty string if there is no
	 *         entry in the properties file
	 */
	public String getMessage(String a_strPropertyName) {
		try {
			// Outside an HTTP request the current request is null, so the locale comes from the
			// JVM default, adjusted by the message source.
			return messageSource.getMessage(a_strPropertyName, null,
					getClientLocale(getCurrentHttpRequest()));
		} catch (NoSuchMessageException e) {
			Log.jlog.error(e);
			return "";
		}
	}

	/**
	 *
	 * This function retrieves the property depending on the given locale.
	 *
	 * @param a_strPropertyName
	 *            the name of the property, e.g. 'reports.generics.filename'
	 * @param locale
	 *            the requested locale
	 * @return the content of the property or an empty string if there is no
	 *         entry in the properties file
	 */
	public String getMessage(String a_strPropertyName, Locale locale) {
		try {
			// The requested locale is mapped to a licensed, available one before lookup.
			return messageSource.getMessage(a_strPropertyName, null,
					messageSource.getLocale(locale));
		} catch (NoSuchMessageException e) {
			Log.jlog.error(e);
			return "";
		}
	}

	/**
	 * Behaves the same as getMessage(String, Locale).
	 */
	public String getMessageSave(String a_strPropertyName, Locale locale) {
		try {
			return messageSource.getMessage(a_strPropertyName, null,
					messageSource.getLocale(locale));
		} catch (NoSuchMessageException e) {
			Log.jlog.error(e);
			return "";
		}
	}

	/**
	 * Behaves the same as getMessage(String).
	 */
	public String getMessageSave(String a_strPropertyName) {
		try {
			return messageSource.getMessage(a_strPropertyName, null,
					getClientLocale(getCurrentHttpRequest()));
		} catch (NoSuchMessageException e) {
			Log.jlog.error(e);
			return "";
		}
	}

	/**
	 * Retrieves the message using the supplied message properties key. Makes
	 * provision for message parameters.
	 *
	 * @param a_strPropertyName
	 *            the property name to lookup
	 * @param params
	 *            the parameters for the property
	 * @return the string property
	 */
	public String getMessage(String a_strPropertyName, Object[] params,
			HttpServletRequest request) {
		try {
			return messageSource.getMessage(a_strPropertyName, params,
					getClientLocale(request));
		} catch (NoSuchMessageException a_oException) {
			// With parameters, a missing key yields a fixed text instead of an empty string, and
			// nothing is logged.
			return "Message nicht gefunden!";
		}
	}

	public String getMessage(String a_strPropertyName, Object[] params) {
		try {
			return messageSource.getMessage(a_strPropertyName, params,
					getClientLocale(getCurrentHttpRequest()));
		} catch (NoSuchMessageException a_oException) {
			return "Message nicht gefunden!";
		}
	}

	/**
	 * Returns the caller's fallback instead of an empty string when the key is missing.
	 */
	public String getMessage_withFallback(String a_strPropertyName,
			String a_strFallback, HttpServletRequest request) {
		try {
			return messageSource.getMessage(a_strPropertyName, null,
					getClientLocale(request));
		} catch (NoSuchMessageException e) {
			Log.jlog.error(e);
			return a_strFallback;
		}
	}

	public String getMessage_withFallback(String a_strPropertyName,
			String a_strFallback) {
		try {
			return messageSource.getMessage(a_strPropertyName, null,
					getClientLocale(getCurrentHttpRequest()));
		} catch (NoSuchMessageException e) {
			Log.jlog.error(e);
			return a_strFallback;
		}
	}

	/**
	 *
	 * This function works like {@link getMessage} but returns the given
	 * fallback if the message could not be found.
	 *
	 * @param a_strPropertyName
	 *            the name of the property, e.g.
	 *            'reports.generics.LBL_AGGREGATION'
	 * @return the content of the property or the fallback if the entry didn't
	 *         exist
	 */
	public String getMessage_withFallback(String a_strPropertyName,
			Object[] params, String a_strFallback, HttpServletRequest request) {
		// Unlike the overloads without parameters, a missing key here is not logged.
		try {
			return messageSource.getMessage(a_strPropertyName, params,
					getClientLocale(request));
		} catch (NoSuchMessageException a_oException) {
			return a_strFallback;
		}
	}

	/**
	 *
	 * This function works like {@link getMessage} but returns the given
	 * fallback if the message could not be found.
	 *
	 * @param a_strPropertyName
	 *            the name of the property, e.g.
	 *            'reports.generics.Messages.nicht_gefunden'
	 * @return the content of the property or the fallback if the entry didn't
	 *         exist
	 */
	public String getMessage_withFallback(String a_strPropertyName,
			Object[] params, String a_strFallback) {
		try {
			// Outside an HTTP request the current request is null, so the locale comes from the
			// JVM default, adjusted by the message source.
			return messageSource.getMessage(a_strPropertyName, params,
					getClientLocale(getCurrentHttpRequest()));
		} catch (NoSuchMessageException a_oException) {
			return a_strFallback;
		}
	}

	/**
	 * Retrieves all key:value message entries for the Locale of param
	 * request.
	 *
	 * @param request
	 *            the reports request
	 * @return key:value property entries
	 */
	public Map<String, String> getAllMessages(HttpServletRequest request) {
		// The map holds the merged bundle for the resolved locale, overridden by property and
		// context messages.
		Locale locale = getClientLocale(request);
		Map<String, String> retrieveAllMessages = messageSource
				.retrieveAllMessages(locale);
		return retrieveAllMessages;
	}

	/**
	 * Keys are the language suffixes taken from the bundle file names, and only licensed languages
	 * are included.
	 */
	public Map<String, Locale> getAvailableLanguages() {
		return messageSource.getAvailableLocales();
	}

	/**
	 *
	 * Helper function to retrieve the current http request.
	 *
	 * @return the current request object or null if the application was not
	 *         called in the context of an http request.
	 */
	public HttpServletRequest getCurrentHttpRequest() {

		HttpServletRequest request = null;
		RequestAttributes requestAttributes = RequestContextHolder
				.getRequestAttributes();

		// Any other kind of request attributes, or none, is treated as having no request.
		if (requestAttributes instanceof ServletRequestAttributes) {
			request = ((ServletRequestAttributes) requestAttributes)
					.getRequest();
		} else {
			Log.jlog.debug("Not called in the context of an HTTP request");
		}

		return request;
	}

}
