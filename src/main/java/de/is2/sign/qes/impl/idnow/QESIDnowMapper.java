/*
 * Maps the session's stored QES identity data onto the IDnow create-identification request body,
 * field by field, with the birthday formatted as year-month-day and the gender upper-cased.
 */
package de.is2.sign.qes.impl.idnow;

import de.is2.sign.qes.impl.QESMapper;
import de.is2.sign.qes.impl.idnow.data.QESIDnowCreateRequestBody;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.QESAccessor;
import de.is2.sign.service.model.nonpersist.QESDataContainer;

import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class QESIDnowMapper extends QESMapper {

	@Override
	protected SimpleDateFormat getDateFormat() {
		// Produces dates such as 1980-03-05; unlike the Bundesdruckerei format, no time zone is
		// set, so the JVM default zone applies.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat;
	}

	@Override
	protected String getGender(String qesgender) {
		// Null, empty or whitespace-only values map to an empty string; anything else is
		// upper-cased, so "f" becomes "F".
		return StringUtils.isBlank(qesgender) ? "" : qesgender.toUpperCase();
	}

	@Override
	protected Object mapIdentityInternal(Session session) {
		// This reads the same container that startQES loads, and formatDate comes from QESMapper.
		QESDataContainer identity = QESAccessor.loadContainer(session);
		QESIDnowCreateRequestBody body = new QESIDnowCreateRequestBody();
		body.setBirthday(formatDate(identity.getBirthday()));
		body.setEmail(identity.getEmail());
		body.setGender(getGender(identity.getGender()));
		body.setFirstname(identity.getFirstNames());
		body.setLastname(identity.getLastNames());
		body.setMobilephone(identity.getMobilePhone());
		body.setNationality(identity.getNationality());
		body.setBirthplace(identity.getPlaceOfBirth());
		body.setStreet(identity.getStreet());
		body.setStreetnumber(identity.getStreetNumber());
		body.setZipcode(identity.getZipCode());
		body.setCity(identity.getCity());
		body.setCountry(identity.getCountry());
		
		return body;
	}

}
