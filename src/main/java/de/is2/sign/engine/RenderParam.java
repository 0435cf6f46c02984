/*
 * Plain data holder that groups a document, its engine and watermark configuration, a transaction
 * number, a page number and two flags; Lombok @Data generates the accessors, equals, hashCode and
 * toString.
 */
package de.is2.sign.engine;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.WaterMarkConfig;

import lombok.Data;

@Data
public class RenderParam {

	private boolean stripformfields;

	private String transaktionsnummer;

	private Document document;

	private ISignEngineConfig signengineConfig;

	private WaterMarkConfig watermarkConfig;

	private boolean makeThumbnail;

	private int page;
}
