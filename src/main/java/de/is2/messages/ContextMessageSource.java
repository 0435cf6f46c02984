package de.is2.messages;

import java.util.Locale;

/**
 * This interface is used to define a message source that should be used to get
 * message information instead of message.propereties or application context
 * messages
 * 
 *
 */
public interface ContextMessageSource {

	/**
	 * get a specially prepared message that will be used instead of default
	 * message keys
	 * 
	 * @param locale
	 * @param string
	 * @return
	 */
	public String getMessage(Locale locale, String string);
}
