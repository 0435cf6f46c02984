/*
 * Converts a length given as text with a unit suffix into a fraction of a page dimension. `init`
 * builds an ordered list of suffix rules. `toPercentile` strips the first suffix that matches,
 * parses the rest as a number and scales it. Centimetres, millimetres and inches are turned into
 * points and divided by the page size. Percent and bare numbers are taken as page fractions
 * already.
 */
package de.is2.insign.fieldparser;

import com.lowagie.text.Utilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PDFUnitsConverter {

	/**
	 * Ordered suffix rules, filled by `init` after construction; the empty suffix matches every
	 * string, so it must stay last.
	 */
	private List<Conversion> commonUnits;

	@PostConstruct
	public void init() {
		commonUnits = new ArrayList<>();
		commonUnits.add(new Conversion(true, "cm", Utilities.millimetersToPoints(10)));
		commonUnits.add(new Conversion(true, "mm", Utilities.millimetersToPoints(1)));
		commonUnits.add(new Conversion(true, "in", Utilities.inchesToPoints(1)));
		// Percent and bare values are not divided by page size; "50%" yields 0.5 and a bare value
		// is taken as-is.
		commonUnits.add(new Conversion(false, "%", 0.01f));
		commonUnits.add(new Conversion(false, "", 1));
	}

	/**
	 * A null value falls back to `defaultvalue`, and a Number is read as centimetres. Any other
	 * type is rejected with the configuration exception.
	 */
	protected double toPercentile(Object v, String defaultvalue, double pagesize)
		throws InSignFieldTagsMissConfigurationException {
		if (v == null) {
			return toPercentile(defaultvalue, pagesize);
		} else if (v instanceof Number) {
			return toPercentile(((Number) v).toString() + "cm", pagesize);
		} else if (v instanceof String) {
			return toPercentile(((String) v), pagesize);
		} else {
			throw new InSignFieldTagsMissConfigurationException("[" + v + "] is not a valid value with unit. Allowed units are [cm,mm,in,%].");
		}
	}

	public double cmtoPercentile(double value, double pagesize) throws InSignFieldTagsMissConfigurationException {
		// Centimetres times points per centimetre, divided by the page size in points; for example
		// 2 cm on a 595 pt page gives 2 * 28.35 / 595 ≈ 0.095.
		return (value * Utilities.millimetersToPoints(10)) / pagesize;
	}

	/**
	 * The first matching suffix wins, compared case-insensitively. For example "5mm" skips "cm"
	 * and matches "mm", and "abc" falls through to the empty suffix and then fails parsing.
	 */
	public double toPercentile(String value, double pagesize) throws InSignFieldTagsMissConfigurationException {
		value = value.trim();
		for (Conversion conversion : commonUnits) {
			if (value.toLowerCase().endsWith(conversion.getName().toLowerCase().trim())) {
				String numval = StringUtils.removeEndIgnoreCase(value, conversion.getName()).trim();
				double dval = parseDoubleThrowError(numval);
				return dval * conversion.getFactor() * (conversion.isPerPageSize() ? (1. / pagesize) : 1.);
			}
		}
		throw new InSignFieldTagsMissConfigurationException("[" + value + "] is not a valid value with unit. Allowed units are [cm,mm,in,%].");
	}

	@Data
	@AllArgsConstructor
	public class Conversion {
		private final boolean perPageSize;
		private final String name;
		private final float factor;
	}

	/**
	 * Wraps `NumberFormatException` so that callers see only the configuration exception; an empty
	 * number, as in "cm" alone, fails here too.
	 */
	protected double parseDoubleThrowError(String strval) throws InSignFieldTagsMissConfigurationException {
		try {
			double d = Double.parseDouble(strval);
			return d;
		} catch (NumberFormatException exp) {
			throw new InSignFieldTagsMissConfigurationException("[" + strval + "] is not a numeric value");
		}
	}

}
