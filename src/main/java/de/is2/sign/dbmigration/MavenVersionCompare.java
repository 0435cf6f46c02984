package de.is2.sign.dbmigration;

import java.math.BigInteger;

import org.springframework.stereotype.Component;

/**
 * Compares version strings the Maven way: parts split at '.', '-' and '_', numbers compared as
 * numbers, missing parts count as 0, and a qualifier (e.g. "SNAPSHOT", "rc1") is older than the
 * release without it. All methods read as "first argument is ... than the second".
 */
@Component("mavenVersionCompare")
public class MavenVersionCompare {

	public boolean isVersionGreater(String v1, String v2) {
		return compare(v1, v2) > 0;
	}

	public boolean isVersionGreaterOrEquals(String v1, String v2) {
		return compare(v1, v2) >= 0;
	}

	public boolean isVersionSmaller(String v1, String v2) {
		return compare(v1, v2) < 0;
	}

	public boolean isVersionEqual(String v1, String v2) {
		return compare(v1, v2) == 0;
	}

	public int compare(String v1, String v2) {
		String[] p1 = split(v1);
		String[] p2 = split(v2);
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			int c = comparePart(i < p1.length ? p1[i] : null, i < p2.length ? p2[i] : null);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String[] split(String v) {
		// Null or blank gives no parts, so it compares equal to "0". Lowercasing makes "SNAPSHOT"
		// and "snapshot" equal.
		return v == null || v.trim().isEmpty() ? new String[0] : v.trim().toLowerCase().split("[.\\-_]");
	}

	/**
	 * A missing part counts as 0 against a number but is newer than a qualifier: "1" equals "1.0",
	 * and "1.0" is greater than "1.0-rc1". Numbers beat qualifiers, and two qualifiers compare as
	 * text.
	 */
	private static int comparePart(String a, String b) {
		boolean na = a != null && a.matches("\\d+");
		boolean nb = b != null && b.matches("\\d+");
		if (a == null) {
			return nb ? comparePart("0", b) : 1;
		}
		if (b == null) {
			return -comparePart(b, a);
		}
		if (na && nb) {
			// BigInteger keeps very long numeric parts from overflowing.
			return new BigInteger(a).compareTo(new BigInteger(b));
		}
		if (na != nb) {
			return na ? 1 : -1;
		}
		return Integer.signum(a.compareTo(b));
	}
}
