/*
 * Looks up DemoSession beans in the Spring application context, either one by bean name or all of
 * them. The full listing can be filtered by a view and is ordered by each session's order value.
 * Each listed entry is a map holding the bean name under "id" and the bean under "obj".
 */
package de.is2.sign.service;

import de.is2.sign.aufrufer.model.demosessions.DemoSession;
import de.is2.sign.util.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * unterstützt die Methoden für Demosession Beans
 *
 */
@Component
@Scope("singleton")
public class DemoSessionFactory {

	@Autowired
	private ApplicationContextProvider applicationContextProvider;

	/**
	 * Lade eine Demosession Bean
	 * 
	 * @param name
	 *            SpringBean Name
	 */
	public DemoSession createDemoSession(String name) {
		// Spring throws when no bean has that name or the bean is not a DemoSession.
		DemoSession bean = applicationContextProvider.getApplicationContext().getBean(name, DemoSession.class);
		return bean;
	}

	/**
	 * Liefert alle verfügbaren DemoSessions zurück, nach Reihenfolge sortiert.
	 * 
	 * @return Liste von Maps mit Bean-Name ("id") und DemoSession ("obj")
	 */
	public ArrayList<Map<String, Object>> getAvailable(DemoSession.Views views) {
		ArrayList<Map<String, Object>> sessionslist = new ArrayList<Map<String, Object>>();

		String beans[] = applicationContextProvider.getApplicationContext().getBeanNamesForType(DemoSession.class);
		for (String bean : beans) {
			DemoSession demosessionobj = (DemoSession) applicationContextProvider.getApplicationContext().getBean(bean);
			// A null views argument keeps every session; otherwise a session whose views array is
			// null counts as having none and is dropped.
			if ((views == null) || Arrays.asList(ArrayUtils.nullToEmpty(demosessionobj.getViews())).contains(views)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", bean);
				map.put("obj", demosessionobj);
				sessionslist.add(map);
			}
		}

		// Sorts ascending by getOrder; Collections.sort is stable, so sessions with equal order
		// keep the order in which the context returned their names.
		Collections.sort(sessionslist, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				DemoSession d1 = (DemoSession) o1.get("obj");
				DemoSession d2 = (DemoSession) o2.get("obj");

				return Integer.compare(d1.getOrder(), d2.getOrder());
			}
		});

		return sessionslist;
	}

}
