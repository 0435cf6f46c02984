/*
 * Inspects configuration objects and classes through reflection. It answers whether a field path,
 * which may be dotted like "a.b", ends at a boolean, collection or date field, reads and nulls
 * such fields, and lists documentable field paths with their annotation text. Dotted paths are
 * resolved one segment at a time by recursing on the leading field's value or declared type.
 * Property values come from the Spring Environment and descriptions from AppConfiguration's
 * element list. Non-accessible fields are opened for each read or write and then reset to their
 * earlier accessibility.
 */
package de.is2.sign.service;

import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.service.rest.json.DocumentedType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ConfigureSessionService {

	/**
	 * Field names that showField, isAllowedType and sortMap treat specially: additionalInfo is
	 * left out by filtering, guiProperties is listed by filtering regardless of the other checks
	 * and sorted last, and documents is always rejected by isAllowedType.
	 */
	public static final String SPECIAL_FIELD_ADDITIONAL_INFO = "additionalInfo";
	public static final String SPECIAL_FIELD_GUI_PROPERTIES = "guiProperties";
	public static final String SPECIAL_FIELD_DOCUMENTS = "documents";

	/**
	 * Defaults to false; because the flag lives on this instance, setting it changes the filtering
	 * of every later fillFieldNames call on it.
	 */
	private boolean showDeprecated;
	private Environment environment;
	private AppConfiguration appConfiguration;


	public ConfigureSessionService(Environment environment, AppConfiguration appConfiguration) {
		this.environment = environment;
		this.appConfiguration = appConfiguration;
	}


	public boolean isBooleanPrimitive(String fieldParam, Object obj) {
		return isOfType(fieldParam, obj, boolean.class);
	}

	public boolean isBoolean(String fieldParam, Object obj) {
		return isOfType(fieldParam, obj, Boolean.class, boolean.class);
	}

	public boolean isCollection(String fieldParam, Object obj) {
		return isOfType(fieldParam, obj, Collection.class);
	}

	public boolean isDate(String fieldParam, Object obj) {
		return isOfType(fieldParam, obj, Date.class);
	}

	/**
	 * Returns false without any lookup when obj, path or types are missing; an unknown last
	 * segment raises IllegalArgumentException, while an unknown inner segment is wrapped in a
	 * RuntimeException.
	 */
	protected boolean isOfType(String fieldParam, Object obj, Class<?>... types) {
		if (obj != null && fieldParam != null && types != null && types.length >= 1) {
			try {
				if (fieldParam.contains(".")) {
					// GEHE ERST NACH INNEN
					String fieldname = StringUtils.substringAfter(fieldParam, ".");
					String subtype = StringUtils.substringBefore(fieldParam, ".");
					// The inner step uses the declared field type, not its value, so a path can be
					// checked even when the nested object is null.
					Field subField = obj.getClass().getDeclaredField(subtype);
					return isOfType(fieldname, subField.getType(), types);
				} else {
					// SUCHE JETZT SPEZIFISCHES FIELD

					Field[] fields;
					// After one dotted step obj is a Class, so that class's own declared fields
					// are searched rather than those of java.lang.Class.
					if (obj instanceof Class) {
						fields = ((Class)obj).getDeclaredFields(); 
					} else {
						fields = obj.getClass().getDeclaredFields();
					}

					for (Field field : fields) {
						if (field.getName().equals(fieldParam)) {
							for (Class<?> type : types) {
								// A field matches when any listed type is a supertype of its
								// declared type, e.g. a List<String> field passes for Collection,
								// but a List<Integer> field fails through isGenericTypeAllowed.
								if (type.isAssignableFrom(field.getType()) && isGenericTypeAllowed(field)) {
									return true;
								}
							}
							// The name was found but no listed type fit, so the search ends with
							// false.
							return false;
						}
					}

					// Felder muessen immer existieren
					throw new IllegalArgumentException(fieldParam + " does not exist on " + obj.getClass());
				}
			} catch (NoSuchFieldException | SecurityException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/**
	 * The check looks for "java.lang.String" in each type argument's text, so Map<Integer, String>
	 * passes because of its second argument.
	 */
	protected boolean isGenericTypeAllowed(Field field) {
		if (!(field.getGenericType() instanceof ParameterizedType)) {
			return true; // nicht generic ist es ok
		}
		// nur String als generic ist ok
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		for (Type type : genericTypes) {
			if (type.toString().contains(String.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the dotted path by field values; a null object at any level yields an empty list
	 * instead of failing.
	 */
	public Collection<?> getCollection(String fieldParam, Object obj) {
		try {
			if (obj == null) {
				return new ArrayList<>();
			}

			if (fieldParam.contains(".")) {
				// GEHE ERST NACH INNEN
				String fieldname = StringUtils.substringAfter(fieldParam, ".");

				Object nestedObject = getNestedObject(obj, fieldParam);

				return getCollection(fieldname, nestedObject);

			} else {
				// SUCHE JETZT SPEZIFISCHES FIELD

				Field field = obj.getClass().getDeclaredField(fieldParam);

				// The value is cast, so a non-collection field gives a ClassCastException, and a
				// null field value is returned as null.
				return (Collection<?>) getIgnoreAccess(obj, field);
			}
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isInMap(String key, Map<String, Object> map) {
		if (map.containsKey(key)) {
			return true;
		}
		return false;
	}

	public boolean isBooleanValue(String propertyKey) {
		// A missing property resolves to null, which isBoolString rejects, so only "true" or
		// "false" in any letter case count.
		String resolved = resolveValue(propertyKey);
		return isBoolString(resolved);
	}

	public String resolveValue(String propertyKey) {
		return environment.getProperty(propertyKey);
	}

	/**
	 * Methode arbeitet app_configuration ab
	 */
	public String resolveDescription(String propertyKey) {
		// Keys are compared ignoring case, the first match wins, and an unknown key yields an
		// empty string.
		List<ConfigurationElement> elements = appConfiguration.getConfigurationElement();
		for (ConfigurationElement elem : elements) {
			if (elem.getKey().equalsIgnoreCase(propertyKey)) {
				return elem.getDescription();
			}
		}
		return "";
	}

	public Map<String, String> fillFieldNames(Class<?> clazz, boolean doNotFilter) {
		LinkedHashMap<String, String> memberNames = new LinkedHashMap<>();
		fillFieldNames(clazz, memberNames, doNotFilter, "");
		// Entries are collected in discovery order and then rebuilt in sorted order by sortMap.
		return sortMap(memberNames);
	}

	/**
	 * prefix is the full dotted path of parent field names; deeper nesting keeps every level,
	 * e.g. "a.b.c" stays "a.b.c".
	 */
	protected void fillFieldNames(Class<?> clazz, Map<String, String> memberNames, boolean doNotFilter, String prefix) {
		Field[] member = clazz.getDeclaredFields();

		for (int i = 0; i < member.length; i++) {
			Field field = member[i];

			// The former state is remembered so the field can be reset at the end of the loop
			// body.
			boolean bNotAccessible = ! field.isAccessible();
			if (Modifier.isStatic(field.getModifiers())) {
				// STATIC werden ignoriert
				continue;
			}
			// alle fields auf accessible
			if (bNotAccessible) {
				field.setAccessible(true);
			}


			// Fields whose type carries DocumentedType are expanded into their own fields instead
			// of being listed, e.g. a field "signer" of such a type yields "signer.name".
			if (isSubtype(field)) {
				try {
					fillFieldNames(field.getType(), memberNames, doNotFilter, prefix.isEmpty() ? field.getName() : prefix + "." + field.getName());
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
			} else {
				// With doNotFilter every non-static leaf field is listed, including undocumented
				// ones with empty text.
				if (doNotFilter || showField(field)) {
					String annotText;
					DocumentedType annotation = field.getAnnotation(DocumentedType.class);
					if (annotation == null) {
						annotText = "";
					} else {
						// A non-blank replacement takes precedence over the description, e.g.
						// replacement "x" gives "REPLACEMENT: x".
						annotText = StringUtils.isNotBlank(annotation.replacement()) ? "REPLACEMENT: " + annotation.replacement() : annotation.value(); 
					}

					String memberName = prefix.isEmpty() ? field.getName() : prefix + "." + field.getName();
					memberNames.put(memberName, annotText);
				}
			}

			if (bNotAccessible) {
				field.setAccessible(false);
			}
		}
	}

	protected boolean isBoolString(String value) {
		return Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value);
	}


	protected boolean isSubtype(Field field) {
		return field.getType().isAnnotationPresent(DocumentedType.class);
	}

	protected boolean showField(Field field) {
		return (isAllowedType(field) && isDocumentedButNotDeprecated(field) && !SPECIAL_FIELD_ADDITIONAL_INFO.equals(field.getName())) || SPECIAL_FIELD_GUI_PROPERTIES.equals(field.getName());
	}

	protected boolean isDocumentedButNotDeprecated(Field field) {
		return field.isAnnotationPresent(DocumentedType.class) && (isShowDeprecated() || !field.isAnnotationPresent(Deprecated.class));
	}

	protected boolean isAllowedType(Field field) {
		Class<?> fieldType = field.getType();

		if (field.getName().equals(SPECIAL_FIELD_DOCUMENTS)) {
			return false; // DOCUMENTS NIEMALS
		}

		// Only collections, strings, Boolean or boolean, and dates pass; numbers and other types
		// are filtered out.
		return Collection.class.isAssignableFrom(fieldType)
				|| String.class.isAssignableFrom(fieldType)
				|| Boolean.class.isAssignableFrom(fieldType)
				|| Date.class.isAssignableFrom(fieldType)
				|| boolean.class.isAssignableFrom(fieldType);
	}


	/**
	 * Nulls the named non-primitive field; primitives are skipped because setting null on them
	 * would throw.
	 */
	public static void setDefaultValues(Object obj, String fieldName) {
		try {
			if (fieldName.contains(".")) {
				// GEHE ERST NACH INNEN
				String fieldname = StringUtils.substringAfter(fieldName, ".");

				Object nestedObject = getNestedObject(obj, fieldName);

				// A null value at an inner level stops the descent without error.
				if (nestedObject != null) {
					setDefaultValues(nestedObject, fieldname);
				}
			}
			// Array index markers are removed, so "items[0]" matches the field "items".
			String newFieldname = fieldName.replaceAll("\\[0\\]", "");
			// SUCHE JETZT SPEZIFISCHES FIELD

			for (Field field : obj.getClass().getDeclaredFields()) {
				if (field.getName().equals(newFieldname)) {
					if (!field.getType().isPrimitive()) {
						setIgnoreAccess(obj, field);
					}
				}
			}

		} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object getNestedObject(Object obj, String fieldName) {
		try {
			String subtype = StringUtils.substringBefore(fieldName, ".");
			Field subField = obj.getClass().getDeclaredField(subtype);
			return getIgnoreAccess(obj, subField);
		} catch (NoSuchFieldException | SecurityException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Applies each path in order, so the first failing path stops the rest with a
	 * RuntimeException.
	 */
	public static void setDefaultValues(Object obj, Collection<String> fieldNames) {
		try {

			for (String fieldName_ToDefault : fieldNames) {
				setDefaultValues(obj, fieldName_ToDefault);
			}
		} catch (SecurityException | IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens the field only for the read and afterwards restores the accessibility it had before.
	 */
	private static Object getIgnoreAccess(Object obj, Field field) throws IllegalAccessException {
		boolean bNotAccessible = ! field.isAccessible();
		// alle fields auf accessible
		if (bNotAccessible) {
			field.setAccessible(true);
		}

		Object retObject = field.get(obj);

		if (bNotAccessible) {
			field.setAccessible(false);
		}
		return retObject;
	}

	private static void setIgnoreAccess(Object obj, Field field) throws IllegalAccessException {
		boolean bNotAccessible = ! field.isAccessible();
		// alle fields auf accessible
		if (bNotAccessible) {
			field.setAccessible(true);
		}

		field.set(obj, null);

		if (bNotAccessible) {
			field.setAccessible(false);
		}
	}

	/**
	 * Builds a new LinkedHashMap so iteration follows the sorted order; e.g. keys "b",
	 * "guiProperties", "a" come out as "a", "b", "guiProperties".
	 */
	protected Map<String, String> sortMap(Map<String, String> map) {
		// Map in eine List konvertieren
		List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());

		// Comparator zum Sortieren verwenden
		Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> entry1, Map.Entry<String, String> entry2) {
				// guiProperties soll am Ende stehen, für schöne Lesbarkeit
				if (entry1.getKey().equals(SPECIAL_FIELD_GUI_PROPERTIES)) {
					return 1;
				} else if (entry2.getKey().equals(SPECIAL_FIELD_GUI_PROPERTIES)) {
					return -1;
				}

				return entry1.getKey().compareTo(entry2.getKey());
			}
		});

		// Sortierte Entries zurück in eine Map einfügen
		Map<String, String> sortedMap = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : entries) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}


	public boolean isShowDeprecated() {
		return showDeprecated;
	}

	public void setShowDeprecated(boolean showDeprecated) {
		this.showDeprecated = showDeprecated;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public AppConfiguration getAppConfiguration() {
		return appConfiguration;
	}

	public void setAppConfiguration(AppConfiguration appConfiguration) {
		this.appConfiguration = appConfiguration;
	}

}
