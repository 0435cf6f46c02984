/*
 * Reads the wro4j model from the injected factory and derives two lists from its groups: the
 * webapp-root-relative resource URIs and the bundle file names. Both public methods go through
 * getGroups, which asks the factory for the model on every call, so the class itself keeps no
 * state between calls.
 */
package de.is2.sign.wro4j;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import ro.isdc.wro.model.WroModel;
import ro.isdc.wro.model.group.Group;
import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.ResourceType;

/**
 * Accesses the model (API in wro4j binary).
 */
@Component
public class BundleAccessor {

	protected final String FORWARD_SLASH = "/";
	protected final String EXTENSION_JS = ".js";
	protected final String EXTENSION_CSS = ".css";
	@Autowired
	@Qualifier("inSignWroModelFactory")
	protected InSignWroModelFactory modelFactory;

	/**
	 * @return all resource URIs which are relative to the webapp root
	 */
	public Collection<String> getComponents() {
		
		Collection<Group> groups = getGroups();
		Collection<String> ret=new ArrayList<>();
		for (Group group : groups) {
			Collection<Resource> resources = group.getResources();
			for (Resource resource : resources) {
				String uri=StringUtils.trim(resource.getUri());
				// Only URIs beginning with a slash are kept; a null URI or any other URI is
				// skipped. Trimming first lets a URI with leading spaces still match.
				boolean relativeToServletContext = StringUtils.startsWith(uri, "/");
				if (relativeToServletContext) {
					uri = removeLeadingSlash(uri);
					ret.add(uri);
				}
			}
		}
		return ret;
	}

	/**
	 * @return the bundle file names (group name plus .js and/or .css extension)
	 */
	public Collection<String> getBundles() {
		Collection<Group> groups = getGroups();
		Collection<String> ret=new ArrayList<>();
		for (Group group : groups) {
			String bundleName = group.getName();
			// A group with both types yields two names, such as "main.js" and "main.css". A group
			// with neither type yields none.
			if (group.hasResourcesOfType(ResourceType.JS)) {
				ret.add(bundleName+EXTENSION_JS);
			}
			if (group.hasResourcesOfType(ResourceType.CSS)) {
				ret.add(bundleName+EXTENSION_CSS);
			}
		}
		return ret;
	}

	protected Collection<Group> getGroups() {
		WroModel model= modelFactory.create();
		return model.getGroups();
	}

	protected String removeLeadingSlash(String string) {
		// stripStart removes every leading slash, not just one, so "//js/a.js" becomes "js/a.js".
		return StringUtils.stripStart(string, FORWARD_SLASH); 
	}

}
