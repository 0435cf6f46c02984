/*
 * Writes values into an XLS workbook in place: custom document properties, and numbers, strings
 * and dates into cells found by defined name. Each setter loops over its map and resolves the cell
 * through getNamedCell. getNamedCell maps a name to the first cell of its area, creates a missing
 * row or cell, and logs and returns null for an unknown name or sheet. So a missing name skips
 * only that entry and never aborts the rest of the map. Nothing here saves the workbook.
 */
package de.is2.sign.util;

import java.util.Date;
import java.util.Map;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.springframework.stereotype.Component;

import de.is2.sign.service.Log;

/**
 * Fills values into an XLS workbook (template): cells addressed by their defined names and custom
 * document properties. A name the workbook does not define is logged and skipped.
 */
@Component("workbookUtils")
public class WorkbookUtils {

	/**
	 * A workbook without summary streams returns null here, so they are created first and fetched
	 * again.
	 */
	public void setCustomProperties(HSSFWorkbook wb, Map<String, String> properties) {
		DocumentSummaryInformation dsi = wb.getDocumentSummaryInformation();
		if (dsi == null) {
			wb.createInformationProperties();
			dsi = wb.getDocumentSummaryInformation();
		}
		CustomProperties custom = dsi.getCustomProperties();
		if (custom == null) {
			custom = new CustomProperties();
		}
		// Existing custom properties are kept; an entry with the same key overwrites the old
		// value.
		for (Map.Entry<String, String> e : properties.entrySet()) {
			custom.put(e.getKey(), e.getValue());
		}
		// Needed because a newly made CustomProperties is not yet attached to dsi.
		dsi.setCustomProperties(custom);
	}

	/**
	 * A null value is skipped and leaves the cell as it was. The Long is stored as a double, so
	 * values above 2^53 can lose their last digits.
	 */
	public void setNamedCellNumericValues(HSSFWorkbook wb, Map<String, Long> values) {
		for (Map.Entry<String, Long> e : values.entrySet()) {
			HSSFCell cell = getNamedCell(wb, e.getKey());
			if (cell != null && e.getValue() != null) {
				cell.setCellValue(e.getValue().doubleValue());
			}
		}
	}

	/**
	 * Unlike the numeric and date setters, a null value is not skipped but passed on to
	 * setCellValue.
	 */
	public void setNamedCellStringValues(HSSFWorkbook wb, Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			HSSFCell cell = getNamedCell(wb, e.getKey());
			if (cell != null) {
				cell.setCellValue(e.getValue());
			}
		}
	}

	/**
	 * Cells store dates as numbers, so a date format in style is what makes them show as dates; it
	 * is applied only to cells that got a value.
	 */
	public void setNamedCellDateValues(HSSFWorkbook wb, Map<String, Date> values, CellStyle style) {
		for (Map.Entry<String, Date> e : values.entrySet()) {
			HSSFCell cell = getNamedCell(wb, e.getKey());
			if (cell != null && e.getValue() != null) {
				cell.setCellValue(e.getValue());
				if (style != null) {
					cell.setCellStyle(style);
				}
			}
		}
	}

	/**
	 * @return the first cell of the area the name refers to, created if missing; null if the
	 *         workbook has no such name
	 */
	protected HSSFCell getNamedCell(HSSFWorkbook wb, String name) {
		HSSFName named = wb.getName(name);
		if (named == null || named.getRefersToFormula() == null) {
			Log.jlog.warn("Workbook has no cell named " + name);
			return null;
		}
		// A name may refer to one cell or a range; for Sheet1!$B$3:$D$5 the first cell is B3, with
		// row index 2 and column index 1.
		CellReference ref = new AreaReference(named.getRefersToFormula(), SpreadsheetVersion.EXCEL97).getFirstCell();
		// A reference without a sheet name falls back to the first sheet.
		HSSFSheet sheet = ref.getSheetName() != null ? wb.getSheet(ref.getSheetName()) : wb.getSheetAt(0);
		if (sheet == null) {
			Log.jlog.warn("Workbook has no sheet for the cell named " + name);
			return null;
		}
		// Rows and cells that don't exist yet are created, so any cell returned can be written.
		HSSFRow row = sheet.getRow(ref.getRow());
		if (row == null) {
			row = sheet.createRow(ref.getRow());
		}
		HSSFCell cell = row.getCell(ref.getCol());
		return cell != null ? cell : row.createCell(ref.getCol());
	}
}
