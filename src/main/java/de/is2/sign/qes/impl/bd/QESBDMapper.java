/*
 * Supplies the Bundesdruckerei variants of the QESMapper hooks: a compact UTC date format, a
 * one-letter gender code and a current XML timestamp; its identity mapping hook returns null.
 */
package de.is2.sign.qes.impl.bd;

import de.is2.sign.qes.impl.QESMapper;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.QESData;
import de.is2.sign.service.model.Session;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class QESBDMapper extends QESMapper {

	@Override
	protected SimpleDateFormat getDateFormat() {
		// Dates render as eight digits with no separators, so 5 March 1980 becomes 19800305;
		// pinning UTC keeps the day from shifting with the server's default zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}

	@Override
	protected String getGender(String qesgender) {
		// Only the female constant yields "f"; null, blank or any other value falls through to
		// "m".
		if (QESData.QES_GENDER_FEMALE.equals(qesgender)) {
			return "f";
		} else {
			return "m";
		}
	}

	@Override
	protected Object mapIdentityInternal(Session session) {

		return null;
	}

	protected XMLGregorianCalendar getTimeStamp() {

		try {
			DatatypeFactory calFactory = DatatypeFactory.newInstance();
			// The cast assumes the default calendar is Gregorian; the calendar is set to the
			// current moment and converted together with its zone offset.
			GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
			calendar.setTime(new Date());
			return calFactory.newXMLGregorianCalendar(calendar);
		} catch (DatatypeConfigurationException ex) {
			// On a factory configuration failure the error is only logged and null is returned, so
			// callers must handle null.
			Log.jlog.error(ex);
		}

		return null;
	}

}
