package de.is2.sign.service;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats a date relative to a reference day in words for the session lists ("vor 5 Minuten",
 * "gestern 14:30"). Dates older than a week are written as date.
 */
public class ReadableDateFormatter {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	/** Start of the reference day. */
	private final Date today;

	/**
	 * The reference day starts at midnight in the JVM's default time zone and stays fixed, so a
	 * formatter kept past that day still counts days from the old one.
	 */
	public ReadableDateFormatter(Date reference) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(reference);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		this.today = cal.getTime();
	}

	/**
	 * @param date
	 *            the date to write
	 * @param now
	 *            the current time the distance is measured from
	 */
	public String format(Date date, Date now) {
		if (date == null) {
			return "";
		}
		// A date after now gives a negative difference and reads "gerade eben". Minutes are tested
		// before the day boundary: now 00:30 and date 23:50 the day before give "vor 40 Minuten",
		// not "gestern".
		long diff = now.getTime() - date.getTime();
		if (diff < MINUTE) {
			return "gerade eben";
		}
		if (diff < HOUR) {
			long min = diff / MINUTE;
			return min == 1 ? "vor einer Minute" : "vor " + min + " Minuten";
		}
		if (!date.before(today)) {
			long hours = diff / HOUR;
			return hours == 1 ? "vor einer Stunde" : "vor " + hours + " Stunden";
		}
		int days = daysBefore(date);
		if (days == 1) {
			// A new SimpleDateFormat on each call, because instances are not thread-safe and must
			// not be shared.
			return "gestern " + new SimpleDateFormat("HH:mm").format(date);
		}
		if (days < 7) {
			return "vor " + days + " Tagen";
		}
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/** Number of calendar days the date lies before the reference day (at least 1). */
	private int daysBefore(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(today);
		int days = 0;
		while (date.before(day.getTime())) {
			day.add(Calendar.DAY_OF_MONTH, -1);
			days++;
			// Stops after eight steps. Any older date returns 8, which only has to fail the days <
			// 7 test. Exactly 7 days also gets the full date.
			if (days > 7) {
				break;
			}
		}
		return days;
	}
}
