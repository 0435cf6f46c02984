/*
 * Builds a signature configuration for one text-search hit in a PDF. The template config is mapped
 * into a new `SignatureConfig` with Dozer. Its position values, written in the configured default
 * unit, become page fractions that are offset from the found text's coordinates. The result is
 * then checked and clamped by `PositionPlausi`. Any failure is logged and yields null, so callers
 * must expect null.
 */
package de.is2.insign.fieldparser;

import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;

import org.apache.pdfbox.util.ExtractResult;
import org.dozer.DozerBeanMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SignatureFieldFactory {

	@Qualifier("dozerBeanMapper")
	@Autowired
	private DozerBeanMapper dozerBeanMapper;

	@Autowired
	private PositionPlausi positionPlausi;

	@Autowired
	private PDFUnitsConverter unitsConverter;

	@Value("${sigtags.textsearch.defaultunit}")
	private String defaultUnit;

	public SignatureConfig createFromSearchHit(SignatureConfig config, ExtractResult field) {

		try {
			SignatureConfig signatureConfig = dozerBeanMapper.map(config, SignatureConfig.class);
			signatureConfig.setPosindex(config.getPosindex());
			float pageWidth = field.getPageSize().getWidth();
			float pageHeight = field.getPageSize().getHeight();

			PagePosition position = new PagePosition();
			PagePosition pos = config.getPosition().deepcopy();
			position.setPage(field.getPage());
			// A negative template width means the box takes the width of the found text itself.
			if (pos.getW() < 0) {
				position.setW((double) field.getW() / pageWidth);
			} else {
				position.setW(unitsConverter.toPercentile(pos.getW() + defaultUnit, pageWidth));
			}
			position.setH(unitsConverter.toPercentile(pos.getH() + defaultUnit, pageHeight));
			// Adds the template offset to the hit's own x as a page fraction; for example 1 cm on
			// a 595 pt page with x 100 gives ≈ 0.048 + 0.168 ≈ 0.216.
			position.setX0(unitsConverter.toPercentile(pos.getX0() + defaultUnit, pageWidth) + (field.getX() / pageWidth));
			// das y kommt von oben rechnen
			position.setY0(unitsConverter.toPercentile(pos.getY0() - pos.getH() + defaultUnit, pageHeight) + field.getY() / pageHeight);
			signatureConfig.setPosition(position);
			positionPlausi.plausiPosition(signatureConfig.getId(), position);
			Log.jlog.debug("found textsearch tag: " + signatureConfig);
			return signatureConfig;
		} catch (Exception e) {
			Log.jlog.error("Unparseable Signature-Textsearch in PDF", e);
		}

		return null;
	}

	/**
	 * @param defaultUnit the defaultUnit to set
	 */
	public void setDefaultUnit(String defaultUnit) {
		this.defaultUnit = defaultUnit;
	}

	/**
	 * @return the defaultUnit
	 */
	public String getDefaultUnit() {
		return defaultUnit;
	}

}
