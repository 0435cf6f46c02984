/*
 * Static helpers that read and write a session's QES data container; a session without QES data
 * loads null, reports false for both checks, and a save is skipped.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.nonpersist.QESDataContainer;

public class QESAccessor {

	public static boolean isQESEnabled(Session session) {

		QESDataContainer container = loadContainer(session);
		if (container != null && container.getType() != null) {
			// Enabled only for the exact, case-sensitive type "qes".
			return "qes".equals(container.getType());
		}
		return false;

	}

	public static boolean isInQes(Session session) {
		QESDataContainer container = loadContainer(session);
		if (container != null && container.getInQes() != null) {
			// A stored null flag is treated as false.
			return container.getInQes();
		}
		return false;
	}

	public static QESDataContainer loadContainer(Session session) {
		QESData qesdata = session.getQesdata();
		if (qesdata != null) {
			return qesdata.load();
		}
		return null;
	}

	public static void saveContainer(Session session, QESDataContainer container) {
		QESData qesdata = session.getQesdata();
		if (qesdata != null) {
			qesdata.save(container);
		}
	}

}
