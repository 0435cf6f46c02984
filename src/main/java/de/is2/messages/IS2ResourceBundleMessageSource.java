package de.is2.messages;

import de.is2.LicenseHandler;
import de.is2.properties.resolver.LocationResolver;
import de.is2.sign.service.Log;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * This Class extends MessageSource and implements additional features for a
 * more versatile usage in the Spring Framework.
 * 
 */
public class IS2ResourceBundleMessageSource extends
		ReloadableResourceBundleMessageSource {

	/**
	 * Controls which languages are offered and which bundle files are read.
	 */
	@Autowired
	private LicenseHandler licenseHandler;

	@Autowired
	@Qualifier("is2MessagePropertiesAccessor")
	private IS2MessagePropertiesAccessor messageSourcefromProperties;

	/**
	 * Optional; when present, its messages take precedence over both properties and bundles.
	 */
	@Autowired(required = false)
	private ContextMessageSource contextMessages;

	@Value("${language.default}")
	private String languageDefault;

	@Autowired
	@Qualifier("locationResolver")
	private LocationResolver locResolver;

	/**
	 * Replaced as a whole on reinit rather than modified, so readers see either the old map or the
	 * new one.
	 */
	private Map<String, Locale> availableLocales = new HashMap<>();

	/**
	 * Runs after injection; basenames are passed through the location resolver before any message
	 * lookup.
	 */
	@PostConstruct
	public void init() {
		// add available languages
		initAvailabelLocales();

		// process baseNames
		ArrayList<String> baseNames = new ArrayList<>();
		for (String b : getBasenameSet()) {
			baseNames.add(locResolver.process(b));
		}
		setBasenames(baseNames.toArray(new String[0]));
	}

	private void initAvailabelLocales() {
		List<String> filenames = getAllFilenames();
		Map<String, Locale> newavailableLocales = new HashMap<>();

		for (String filename : filenames) {
			// "mymessages_de.properties" gives ["mymessages", "de"] and registers "de"; the
			// default file "mymessages.properties" and names such as "mymessages_de_AT" are
			// skipped.
			String[] nameParts = filename.split("\\.")[0].split("_");
			if (nameParts.length == 2
					&& licenseHandler.isFeatureLicensed("lang_"
							+ nameParts[1].toLowerCase())) {
				newavailableLocales.put(nameParts[1],
						Locale.forLanguageTag(nameParts[1]));
			}
		}
		availableLocales = newavailableLocales;
		Log.jlog.debug("available Languages: " + availableLocales.toString());
	}

	@Override
	// only return messages for allowed languages
	protected List<String> calculateAllFilenames(String basename,
			Locale locale) {
		// An unlicensed language gets no bundle files at all, so its codes resolve as missing.
		return licenseHandler.isFeatureLicensed("lang_"
				+ locale.getLanguage()) ? super.calculateAllFilenames(basename,
				locale) : new ArrayList<String>();
	}

	// overrides the original method
	// supervalue => try context messages or properties
	// first, otherwise take original message source
	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		// Lookup order: context messages, then application properties, then the bundle files.
		locale = getLocale(locale);
		String supervalue = null;
		if (contextMessages != null) {
			supervalue = (contextMessages.getMessage(locale, code));
		}
		if (supervalue == null) {
			supervalue = (messageSourcefromProperties.getMessageFromProperty(
					locale, code));
		}
		if (supervalue == null) {
			supervalue = (super.resolveCodeWithoutArguments(code, locale));
		}

		// substitute codes referenced as ${code} with their messages
		Pattern pattern = Pattern.compile(Pattern.quote("$" + "{") + "(.*?)"
				+ Pattern.quote("}"));
		if (supervalue != null) {
			Matcher matcher = pattern.matcher(supervalue);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				String group = matcher.group(1);
				// lookup prop value again
				String resolved = super
						.resolveCodeWithoutArguments(group, locale);
				// Replacement text is escaped so a '$' in the value is not read as a group
				// reference.
				matcher.appendReplacement(sb, (resolved != null ? resolved
						: "${" + group + "}").replace("$", "\\$")); // $ needs
																	// to be
																	// escapted,
																	// otherwise
																	// it would
																	// be used
																	// as
																	// backwards
																	// reference
			}
			matcher.appendTail(sb);
			return sb.toString();
		} else {
			return supervalue;
		}

	}

	// overrides the original method
	// check if locale is available first
	@Override
	protected MessageFormat resolveCode(String code, Locale locale) {
		// Messages with arguments skip the property and context overrides and use the bundle files
		// only.
		return super.resolveCode(code, getLocale(locale));
	}

	@Override
	// overrides the original method
	// resolve arguments with allowed locale
	protected Object[] resolveArguments(Object[] args, Locale locale) {
		return super.resolveArguments(args, getLocale(locale));
	}

	/***
	 * Read All locale specific messages properties and returns them in a Map.
	 * If {@link contextMessages} or
	 * {@link messageSourcefromProperties#getMessageFromProperty(java.util.Locale, java.lang.String) messageSourcefromProperties} non-null, they will override the standard properties
	 * 
	 * @param locale
	 *            the
	 * {@link java.util.Locale Locale} of the Request
	 * @return the properties as map
	 */
	public Map<String, String> retrieveAllMessages(Locale locale) {

		if (locale == null) {
			locale = Locale.getDefault();
		}

		// create Map<String,String> variant of PropertiesHolder.getProperties
		HashMap<String, String> map = new HashMap(getMergedProperties(locale)
				.getProperties());

		// change the properties with the overriding or context related
		// properties
		for (String key : map.keySet()) {
			// The context message, when present, wins over the property value because it is
			// applied last.
			String ctxmsg = messageSourcefromProperties.getMessageFromProperty(
					locale, key);
			if (ctxmsg != null) {
				map.put(key, ctxmsg);
			}
			if (contextMessages != null) {
				ctxmsg = contextMessages.getMessage(locale, key);
			}
			if (ctxmsg != null) {
				map.put(key, ctxmsg);
			}

		}

		return map;
	}

	/**
	 * Returns the locale to use.
	 * 
	 * 1.) if Language is forced, return default language
	 * 2.) if locale is available, return locale
	 * 3.) return english
	 * 4.) return default locale
	 * @param locale
	 * @return
	 */
	public Locale getLocale(Locale locale) {
		// A non-empty language.default forces that language, but only if its bundle is available
		// and licensed.
		if (isLocaleForced()
				&& isLanguageAvailable(Locale.forLanguageTag(languageDefault))) {
			return Locale.forLanguageTag(languageDefault);
		}
		if (isLanguageAvailable(locale)) {
			return locale;
		}
		if (isEnAvailable()) {
			return Locale.forLanguageTag("en");
		}
		// The last resort, used even when no bundle exists for that locale.
		return Locale.getDefault();
	}

	/**
	 * Checks if the passed language is available (has a language properties file) 
	 * @param locale
	 * @return
	 */
	public boolean isLanguageAvailable(Locale locale) {
		return availableLocales.containsKey(locale.getLanguage());
	}

	/**
	 * Checks if the locale is forced. This is the case the language.default is
	 * present.
	 * 
	 * @return
	 */
	public boolean isLocaleForced() {
		// Throws if language.default resolved to null; an empty value means no forced language.
		return !languageDefault.isEmpty();
	}

	// Finds all available filenames
	private List<String> getAllFilenames() {
		List<String> filenames = new ArrayList<>();

		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		try {
			Resource[] resources = resolver
					.getResources("classpath*:messages/*.properties");
			for (Resource res : resources) {
				// Only files whose names start with "mymessages" count as language bundles; a read
				// error leaves the list empty, so no languages are offered.
				if (res.getFilename().startsWith("mymessages")) {
					filenames.add(res.getFilename());
				}
			}
		} catch (IOException e) {
			Log.jlog.error(e.getMessage(), e);
		}
		return filenames;
	}

	// checks for availability of the en language file
	private boolean isEnAvailable() {
		return availableLocales.containsKey("en");
	}

	/**
	 * trigger reinitialization of available locales and cache
	 */
	public void reInit() {
		// Rescans the bundle files and licenses, then clears cached bundles so the new languages
		// apply; the property cache is not cleared.
		initAvailabelLocales();
		clearCacheIncludingAncestors();
	}

	

	public String getLanguageDefault() {
		return languageDefault;
	}

	public void setLanguageDefault(String languageDefault) {
		this.languageDefault = languageDefault;
	}

	public LocationResolver getLocResolver() {
		return locResolver;
	}

	public void setLocResolver(LocationResolver locResolver) {
		this.locResolver = locResolver;
	}

	public Map<String, Locale> getAvailableLocales() {
		return availableLocales;
	}

}
