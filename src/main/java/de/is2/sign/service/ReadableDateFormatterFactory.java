package de.is2.sign.service;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Creates a {@link ReadableDateFormatter} for a reference date (usually now).
 */
@Component("readableDateFormatterFactory")
public class ReadableDateFormatterFactory {

	/**
	 * Each call builds a new formatter whose reference day is fixed at creation.
	 */
	public ReadableDateFormatter create(Date reference) {
		return new ReadableDateFormatter(reference);
	}
}
