/*
 * Spring singleton whose createData returns a freshly constructed QESData on each call, so callers
 * never share an instance.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.QESData;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
public class QESDataFactory {

	public QESData createData(ISessionConfigImmutable sessionConfig) {
		QESData data = new QESData();
		return data;
	}

}
