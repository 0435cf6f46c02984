/*
 * Takes the text of the named group from a matcher when a non-blank group name is set, and
 * otherwise group 1.
 */
package de.is2.insign.fieldparser;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class RegExpGroupMatchConverter {

	private String groupname;

	public RegExpGroupMatchConverter(String groupname) {
		this.groupname = groupname;
	}

	public String convert(Matcher matcher) {

		try {
			if (StringUtils.isNotBlank(groupname)) {
				return matcher.group(groupname);
			}
		} catch (IllegalArgumentException ignored) {
		}
		// Reached when the name is blank or the pattern has no group of that name, which throws
		// `IllegalArgumentException`.
		return matcher.group(1);
	}

}
