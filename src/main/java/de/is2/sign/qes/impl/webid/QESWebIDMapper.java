/*
 * Builds the WebID create-request body from the session's stored QES data. It also supplies the
 * date format and gender wording that the base mapper uses for this provider.
 */
package de.is2.sign.qes.impl.webid;

import de.is2.sign.qes.impl.QESMapper;
import de.is2.sign.qes.impl.webid.data.QESWebIDCreateRequestBody;
import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.QESAccessor;
import de.is2.sign.service.model.nonpersist.QESDataContainer;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class QESWebIDMapper extends QESMapper {

	@Override
	protected SimpleDateFormat getDateFormat() {
	    // A new formatter is made on every call, so this singleton never shares one
	    // SimpleDateFormat across threads. With UTC, 5 March 1980 formats as "05.03.1980".
	    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	    df.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return df;
	}

	@Override
	protected String getGender(final String qesgender) {
		if (QESData.QES_GENDER_FEMALE.equals(qesgender)) {
			return "Frau";
		} else {
			return "Herr";
		}
	}

	@Override
	protected Object mapIdentityInternal(final Session session) {
		final QESDataContainer container = QESAccessor.loadContainer(session);
		final QESWebIDCreateRequestBody body = new QESWebIDCreateRequestBody();
		body.setDob(this.formatDate(container.getBirthday()));
		body.setEmail(container.getEmail());
		body.setGender(this.getGender(container.getGender()));
		body.setFirstname(container.getFirstNames());
		body.setLastname(container.getLastNames());
		body.setCell(container.getMobilePhone());
		body.setUser_ip("127.0.0.1");
		body.setStreet(container.getStreet());
		body.setStreet_nr(container.getStreetNumber());
		body.setZip(container.getZipCode());
		body.setCity(container.getCity());
		body.setCountry(container.getCountry());
		body.setCustomer_nr(this.getCompanyID());
		body.setCustomer_passwd(this.getCompanyKey());
		body.setTransaction_id(session.getTransaktionsnummer());
		body.setForm_controller_action("qa");
		body.setAgb_confirm("1");
		// Only the ident and QES types set user_action_type, so any other type leaves it unset in
		// the body.
		if (container.getType().equals(QESData.QES_TYPE_IDENT)) {
			body.setUser_action_type("pass");
		} else if (container.getType().equals(QESData.QES_TYPE_QES)) {
			body.setUser_action_type("sig");
		}
		return body;
	}

}
