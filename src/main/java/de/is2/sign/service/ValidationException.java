package de.is2.sign.service;

/*
 * Exception to be thrown if input validation fails
 */
public class ValidationException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message; no cause is chained.
   */
  public ValidationException(String s) {
    super(s);
  }

}
