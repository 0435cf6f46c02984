/*
 * Holds four evaluation counters and adds another instance into them field by field, so one
 * accumulator can total many results through repeated add calls. Lombok generates the accessors,
 * equals, hashCode and toString.
 */
package de.is2.sign.service.model.auswertung;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class AuswertungDetails {

  private long numVorgaenge;

  private long numDocuments;

  private long numSignatures;

  private long numUsers;

  /**
   * Changes only this instance and needs a non-null argument. Each long sum wraps silently on
   * overflow. Example: 2 plus 3 documents gives 5.
   */
  public void add(final AuswertungDetails auswertungDetails) {
    numVorgaenge += auswertungDetails.getNumVorgaenge();
    numDocuments += auswertungDetails.getNumDocuments();
    numSignatures += auswertungDetails.getNumSignatures();
    numUsers += auswertungDetails.getNumUsers();
  }

  /**
   * Lets bean tools map the four named properties to these parameters in this order.
   */
  @ConstructorProperties({ "numVorgaenge", "numDocuments", "numSignatures", "numUsers" })
  public AuswertungDetails(final long numVorgaenge, final long numDocuments, final long numSignatures,
      final long numUsers) {
    super();
    this.numVorgaenge = numVorgaenge;
    this.numDocuments = numDocuments;
    this.numSignatures = numSignatures;
    this.numUsers = numUsers;
  }

}
