package de.is2.sign.qes.impl;

/**
 * Rückgabe beim Erzeugen eines Identifikationsvorgangs
 *
 */
public interface IQESCreateResponse {

  /**
   *
   * @return true, if is success
   */
  public boolean isSuccess();

  /**
   *
   * @return die Nachricht
   */
  public String getMessage();

}
