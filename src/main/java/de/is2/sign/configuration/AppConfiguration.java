package de.is2.sign.configuration;

import de.is2.properties.internal.PropertiesWatcher;
import de.is2.properties.internal.PropertiesWatcherFactory;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.ResourceUtils;

/**
 * The configuration of the application as the admin configuration editor sees it, and its reloading.
 * <p>
 * The elements come from the default properties file (key, tag, description, default value, see
 * {@link BasicIO}) with the values in effect. {@link #savePropertyList()} writes the values that
 * differ from the defaults into the external properties file. {@link #apply()} - also called after
 * saving and when the external file changes on disk - reloads the configuration into the running
 * application: the property source {@value #PROPERTY_SOURCE_NAME} of the environment gets the new
 * values, the {@code @Value} fields of all singleton beans are injected again, and every
 * {@link PropertyReloadingWatcher} is told by {@link PropertyReloadingWatcher#propertiesRealoded()}.
 */
@Component("appConfiguration")
public class AppConfiguration implements ApplicationContextAware, PropertiesWatcher.EventPublisher {

	/** name of the environment's property source that holds the configuration files */
	public static final String PROPERTY_SOURCE_NAME = "insignConfiguration";

	@Autowired
	@Qualifier("basicIO")
	private BasicIO basicIO;

	@Autowired
	private PropertiesWatcherFactory propertiesWatcherFactory;

	private ApplicationContext applicationContext;

	/** kept as one list whose elements are updated in place, so editor data bound to it stays live */
	private final List<ConfigurationElement> configurationElement = new CopyOnWriteArrayList<>();

	/** the properties in effect since the last reload */
	private Properties applied;

	/**
	 * At most one watcher is kept. startWatching does nothing while this is set.
	 */
	private PropertiesWatcher watcher;

	@PostConstruct
	public void start() throws IOException {
		// applied is taken after the list is built and before watching starts, so the first change
		// event compares against it.
		init();
		applied = basicIO.readProperties();
		startWatching();
	}

	/**
	 * (Re-)reads the elements from the configuration files.
	 */
	public void init() throws IOException {
		createPropertyList();
	}

	/**
	 * Builds the element list: every key of the default file with the value in effect, then the keys
	 * that only the external file has.
	 */
	public synchronized void createPropertyList() throws IOException {
		Properties values = basicIO.readProperties();
		Map<String, ConfigurationElement> existing = new HashMap<>();
		for (ConfigurationElement elem : configurationElement) {
			existing.put(elem.getKey(), elem);
		}
		List<ConfigurationElement> fresh = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		// A key listed twice in the defaults keeps its first element.
		for (ConfigurationElement def : basicIO.readDefaults()) {
			if (!keys.contains(def.getKey())) {
				keys.add(def.getKey());
				fresh.add(def);
			}
		}
		for (String key : values.stringPropertyNames()) {
			if (!keys.contains(key)) {
				keys.add(key);
				// Keys found only in the external file get an empty tag, description and default
				// value.
				fresh.add(new ConfigurationElement(key, "", "", "", null));
			}
		}
		List<ConfigurationElement> result = new ArrayList<>();
		for (ConfigurationElement def : fresh) {
			// An element already in the list is reused and updated, so references held by the
			// editor see the new data.
			ConfigurationElement elem = existing.containsKey(def.getKey()) ? existing.get(def.getKey()) : def;
			elem.setTag(def.getTag());
			elem.setDescription(def.getDescription());
			elem.setDefaultValue(def.getDefaultValue());
			// Falls back to the default value when no file sets the key.
			elem.setValue(values.getProperty(def.getKey(), def.getDefaultValue()));
			result.add(elem);
		}
		Collections.sort(result);
		// Overwritten by index instead of cleared and refilled, so the list is never empty in
		// between. Each set copies the array, and a reader that is iterating keeps its snapshot.
		for (int i = 0; i < result.size(); i++) {
			if (i < configurationElement.size()) {
				configurationElement.set(i, result.get(i));
			} else {
				configurationElement.add(result.get(i));
			}
		}
		// Trims the surplus from the end: with 10 old and 8 new elements, indices 9 and 8 are
		// removed.
		while (configurationElement.size() > result.size()) {
			configurationElement.remove(configurationElement.size() - 1);
		}
	}

	/**
	 * Writes the values that differ from their defaults into the external properties file and reloads
	 * the configuration.
	 *
	 * @return an error message, empty when saved
	 */
	public String savePropertyList() {
		Properties props = new Properties();
		for (ConfigurationElement elem : configurationElement) {
			// A null value counts as empty, so a key with an empty default and an empty value is
			// left out of the file.
			String value = elem.getValue() == null ? "" : elem.getValue();
			if (!value.equals(elem.getDefaultValue())) {
				props.setProperty(elem.getKey(), value);
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// store adds a date line after this comment, and both lines begin with '#'.
			props.store(out, "inSign configuration, values differing from " + basicIO.getDefaultLocation());
			// Properties writes in hash order: sort the entries, keep the comment lines first
			List<String> lines = new ArrayList<>(Arrays.asList(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("\\r?\\n")));
			List<String> comments = new ArrayList<>();
			// store escapes a leading '#' in keys, so no entry line is mistaken for a comment
			// here.
			while (!lines.isEmpty() && lines.get(0).startsWith("#")) {
				comments.add(lines.remove(0));
			}
			Collections.sort(lines);
			comments.addAll(lines);
			File file = new File(savedFilePath());
			// The file is replaced completely, and values equal to their defaults are no longer in
			// it.
			Files.write(file.toPath(), comments, StandardCharsets.ISO_8859_1);
			Log.jlog.info("Configuration saved to " + file);
		} catch (IOException e) {
			Log.jlog.error("Error saving the configuration", e);
			return "Error saving the configuration: " + e.getMessage();
		}
		// Watching starts here if it could not start before. If the watcher also reports this
		// write, reload finds the values already applied and returns.
		startWatching();
		try {
			reload(false);
		} catch (IOException e) {
			Log.jlog.error("Error reloading the configuration", e);
			return "Error reloading the configuration: " + e.getMessage();
		}
		return "";
	}

	/**
	 * Reloads the configuration into the running application.
	 */
	public void apply() throws IOException {
		reload(true);
	}

	/**
	 * @param force
	 *            reload even when the files hold the values already in effect
	 */
	protected synchronized void reload(boolean force) throws IOException {
		Properties current = basicIO.readProperties();
		// Properties compare by their entries. applied is null only before start, and in that case
		// a reload always runs.
		if (!force && current.equals(applied)) {
			return;
		}
		Log.jlog.info("Reloading the configuration");
		// applied is set before the beans are updated, so a later failure still counts these
		// values as applied for non-forced reloads.
		applied = current;
		// With any other context type, only the element list is rebuilt.
		if (applicationContext instanceof ConfigurableApplicationContext) {
			ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
			// The environment is updated first because the injection below resolves placeholders
			// from it.
			updateEnvironment(context.getEnvironment(), current);
			ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
			for (String name : beanFactory.getSingletonNames()) {
				Object bean = beanFactory.getSingleton(name);
				if (bean != null) {
					injectValues(unwrap(bean), context.getEnvironment(), beanFactory.getTypeConverter());
				}
			}
			// A second pass, so each watcher runs only after all beans hold the new values.
			for (String name : beanFactory.getSingletonNames()) {
				Object bean = beanFactory.getSingleton(name);
				Object target = unwrap(bean);
				// The proxy is checked first, so a proxied watcher is called through its proxy.
				PropertyReloadingWatcher watcher = bean instanceof PropertyReloadingWatcher ? (PropertyReloadingWatcher) bean
						: target instanceof PropertyReloadingWatcher ? (PropertyReloadingWatcher) target : null;
				if (watcher != null) {
					try {
						watcher.propertiesRealoded();
					} catch (RuntimeException e) {
						// One failing watcher does not stop the others.
						Log.jlog.error("Error reloading the configuration of " + name, e);
					}
				}
			}
		}
		createPropertyList();
	}

	private static void updateEnvironment(ConfigurableEnvironment environment, Properties current) {
		MutablePropertySources sources = environment.getPropertySources();
		PropertiesPropertySource source = new PropertiesPropertySource(PROPERTY_SOURCE_NAME, current);
		if (sources.contains(PROPERTY_SOURCE_NAME)) {
			sources.replace(PROPERTY_SOURCE_NAME, source);
		} else if (sources.contains(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME)) {
			// Placed after the system environment source, so every source before that one,
			// including system properties, overrides the file values. replace above keeps an
			// existing position.
			sources.addAfter(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME, source);
		} else {
			// Without a system environment source it takes first place and overrides every other
			// source.
			sources.addFirst(source);
		}
	}

	private static Object unwrap(Object bean) {
		Object target = bean;
		// Follows nested proxies and stops when a proxy has no single fixed target.
		while (AopUtils.isAopProxy(target)) {
			Object inner = AopProxyUtils.getSingletonTarget(target);
			if (inner == null) {
				break;
			}
			target = inner;
		}
		return target;
	}

	/**
	 * Sets the {@code @Value} fields of a bean to the values of the current configuration.
	 */
	private static void injectValues(final Object bean, final ConfigurableEnvironment environment, final TypeConverter converter) {
		// doWithFields also covers superclass fields.
		ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {

			@Override
			public void doWith(Field field) throws IllegalAccessException {
				Value annotation = field.getAnnotation(Value.class);
				if (annotation == null || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
					return;
				}
				try {
					// Supports ${key:default}. An unresolved placeholder throws and is caught
					// below, which leaves the field unchanged.
					String value = environment.resolveRequiredPlaceholders(annotation.value());
					ReflectionUtils.makeAccessible(field);
					// Converts the text to the field type, for example "5000" to an int field. The
					// field is passed so that generic types can be converted.
					field.set(bean, converter.convertIfNecessary(value, field.getType(), field));
				} catch (RuntimeException e) {
					Log.jlog.warn("Cannot reload " + annotation.value() + " of " + bean.getClass().getName() + ": " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Watches the external file, so changes made to it (an import, an edit on disk) are applied.
	 */
	private synchronized void startWatching() {
		if (watcher != null) {
			return;
		}
		try {
			// The factory may return null, in which case nothing is watched.
			watcher = propertiesWatcherFactory.create(new Resource[] { getSaveLocation() }, this);
			if (watcher != null) {
				Thread thread = new Thread(watcher, "configuration-watcher");
				// A daemon thread, so the watcher never keeps the JVM alive.
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			Log.jlog.warn("Cannot watch " + getSaveFileLocation() + ": " + e.getMessage());
		}
	}

	@PreDestroy
	public synchronized void stop() {
		if (watcher != null) {
			watcher.stop();
			// Cleared so that startWatching can create a new watcher later.
			watcher = null;
		}
	}

	@Override
	public void onResourceChanged(Resource resource) {
		try {
			// Not forced, so events for unchanged content do nothing.
			reload(false);
		} catch (IOException e) {
			Log.jlog.error("Error reloading the configuration from " + resource, e);
		}
	}

	/**
	 * @return the configuration elements, sorted by key
	 */
	public List<ConfigurationElement> getConfigurationElement() {
		// The live list: edits made to its elements are what savePropertyList writes.
		return configurationElement;
	}

	/**
	 * @return the path of the external properties file
	 */
	public String getSaveFileLocation() {
		try {
			// Works only when the location is a file on disk. A location inside a jar gives an
			// IllegalStateException.
			return ResourceUtils.getFile(basicIO.getExternalLocation()).getAbsolutePath();
		} catch (IOException e) {
			throw new IllegalStateException("The external configuration " + basicIO.getExternalLocation() + " is not a file", e);
		}
	}

	public Resource getSaveLocation() {
		return new FileSystemResource(getSaveFileLocation());
	}

	/**
	 * @return the path of the external properties file, after creating its directory
	 */
	public String savedFilePath() throws IOException {
		File file = new File(getSaveFileLocation());
		File dir = file.getParentFile();
		// Creates missing parent directories; an existing directory is kept.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		return file.getAbsolutePath();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public BasicIO getBasicIO() {
		return basicIO;
	}

	public void setBasicIO(BasicIO basicIO) {
		this.basicIO = basicIO;
	}
}
