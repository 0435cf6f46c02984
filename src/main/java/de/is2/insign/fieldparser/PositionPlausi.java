/*
 * Checks and corrects a signature position given in page fractions, changing it in place. It
 * rejects x or y above 1 and negative width or height. It then clamps a negative x or y to 0 and
 * shrinks width or height so the box ends at the page edge. Clamping runs before trimming, so
 * width and height are cut against the corrected origin.
 */
package de.is2.insign.fieldparser;

import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.service.Log;

import org.springframework.stereotype.Component;

@Component
public class PositionPlausi {

	public void plausiPosition(String id, PagePosition position)
		throws InSignFieldTagsMissConfigurationException {

		if (position.getX0() > 1) {
			throw new InSignFieldTagsMissConfigurationException("Parsing Signature Tags: x for " + id + " > 1: Position is out of page.");
		}
		if (position.getY0() > 1) {
			throw new InSignFieldTagsMissConfigurationException("Parsing Signature Tags: y for " + id + " > 1: Position is out of page.");
		}
		if (position.getW() < 0) {
			throw new InSignFieldTagsMissConfigurationException("Parsing Signature Tags: w for " + id + " < 0: Position is out of page.");
		}
		if (position.getH() < 0) {
			throw new InSignFieldTagsMissConfigurationException("Parsing Signature Tags: h for " + id + " < 0: Position is out of page.");
		}
		if (position.getY0() > 1) {
			throw new InSignFieldTagsMissConfigurationException("Parsing Signature Tags: y for " + id + " > 1: Position is out of page.");
		}
		if (position.getX0() < 0) {
			Log.jlog.info("Parsing Signature Tags: x for " + id + " < 0. setting x to 0.");
			position.setX0(0.0);
		}
		if (position.getY0() < 0) {
			Log.jlog.info("Parsing Signature Tags: y for " + id + " < 0. setting y to 0.");
			position.setY0(0.0);
		}
		// Example: x0 0.8 and w 0.5 gives w 0.2, so the box ends exactly at the right edge.
		if ((position.getW() + position.getX0()) > 1) {
			Log.jlog.info("Parsing Signature Tags: w+x for " + id + " > 1. setting w to 1-x.");
			position.setW(1 - position.getX0());
		}
		if ((position.getH() + position.getY0()) > 1) {
			Log.jlog.info("Parsing Signature Tags: h+y for " + id + " > 1. setting h to 1-y.");
			position.setH(1 - position.getY0());
		}
	}

}
