/*
 * Holds one mTAN code together with its field, session and document IDs, expiry, send and use
 * times, and recipient. Lombok @Value generates getters, equals and hashCode, and @NonFinal leaves
 * the class open to subclassing.
 */
package de.is2.sign.service.model.mtan;

import java.beans.ConstructorProperties;
import java.util.Date;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Class to represent the data of MTAN Codes
 */
@Value
@NonFinal
public class MTAN {

  private final String code;
  private final String fieldid;
  private final String sessionID;
  private final String docID;
  /**
   * Boxed, so it may be null. This class fixes no unit for it.
   */
  private final Long validUntil;
  /**
   * The constructor stores the given Date references without copying them.
   */
  private final Date dateSent;
  private final Date dateUsed;
  private final String recipient;

  /**
   * Lets bean tools build the value from these eight named properties.
   */
  @ConstructorProperties({ "code", "fieldid", "sessionID", "docID", "validUntil", "dateSent", "dateUsed", "recipient" })
  public MTAN(final String code, final String fieldid, final String sessionID, final String docID,
      final Long validUntil, final Date dateSent, final Date dateUsed, final String recipient) {
    super();
    this.code = code;
    this.fieldid = fieldid;
    this.sessionID = sessionID;
    this.docID = docID;
    this.validUntil = validUntil;
    this.dateSent = dateSent;
    this.dateUsed = dateUsed;
    this.recipient = recipient;
  }
}
