package de.is2.messages;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is able to call the applications properties.
 * 
 *
 */
@Component
@Scope("singleton")
@Qualifier("is2MessagePropertiesAccessor")
public class IS2MessagePropertiesAccessor {

	@Autowired
	@Qualifier("beanFactory")
	private AbstractBeanFactory beanFactory;

	/**
	 * Caches resolved values per full key, including empty strings, so each placeholder is
	 * resolved against the bean factory once; keys that failed to resolve are not cached and are
	 * retried on every call.
	 */
	private final Map<String, String> cache = new ConcurrentHashMap<>();

	/**
	 * get message from properties file
	 * 
	 * @param locale
	 * @param key
	 * @return
	 */
	public String getMessageFromProperty(Locale locale, String key) {
		// Looks up from most to least specific, e.g. "de_DE.insign.message.x", then
		// "de.insign.message.x", then "insign.message.x"; a blank value falls through to the next
		// level.
		String ret = getProperty(locale.toString() + ".insign.message." + key);
		if (StringUtils.isBlank(ret)) {
			ret = getProperty(locale.getLanguage() + ".insign.message." + key);
		}
		if (StringUtils.isBlank(ret)) {
			ret = getProperty("insign.message." + key);
		}
		// A property explicitly set to an empty string means the message is absent, so callers
		// fall back to the bundle.
		if ("".equals(ret)) {
			// empty means null
			return null;
		}

		// change message key embedding
		return ret == null ? ret
				: ret.replaceAll(Pattern.quote("#" + "{"), "\\" + "$" + "{");
	}

	// get property from beanfactory, resolved values are cached
	private String getProperty(String key) {

		// containsKey before get, because get alone could not tell a missing key from a cached
		// null.
		if (cache.containsKey(key)) {
			return cache.get(key);
		}

		String foundProp = null;
		try {
			// An unresolvable placeholder throws IllegalArgumentException, which leaves foundProp
			// null and the key uncached.
			foundProp = beanFactory.resolveEmbeddedValue("${" + key.trim()
					+ "}");
			cache.put(key, foundProp);
		} catch (IllegalArgumentException e) {
			// do nothing if key could not be resolved
		}
		return foundProp;
	}

}
