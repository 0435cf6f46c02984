/*
 * Parses phone numbers with libphonenumber, using a configured default region for numbers written
 * without an international prefix. It then either reformats the number in a configured style or
 * reports whether it is valid.
 */
package de.is2.sign.sms;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.is2.sign.service.Log;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * parse phone numbers and do validation with google's phone number api.
 */
@Component
public class PhoneNumberParser {
	private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

	@Value("${sms.number.regiondefault}")
    private String regiondefault;

	@Value("${sms.number.format}")
	private String format;

	public String convert (String number) {
		try {
			Phonenumber.PhoneNumber phonenumber = UTIL.parse(number, regiondefault);
			// format must name a PhoneNumberFormat constant such as "E164"; any other string makes
			// valueOf throw IllegalArgumentException.
			return  UTIL.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.valueOf(format));
		} catch (NumberParseException e) {
			// Parse failures are logged and rethrown unchecked, so callers get no result string.
			Log.jlog.error(e);
			throw new RuntimeException(e);
		}
	}

	public boolean isValid (String number) {
		try {
			Phonenumber.PhoneNumber phonenumber = UTIL.parse(number, regiondefault);
			return  UTIL.isValidNumber(phonenumber);
		} catch (NumberParseException e) {
			// Unlike convert, an unparseable number is reported as simply invalid.
			return false;
		}
	}

	public String getRegiondefault() {
		return regiondefault;
	}

	public void setRegiondefault(String regiondefault) {
		this.regiondefault = regiondefault;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}
