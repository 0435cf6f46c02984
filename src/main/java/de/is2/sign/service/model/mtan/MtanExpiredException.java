/*
 * A checked exception with no message, cause or extra state. Callers must declare or catch it.
 */
package de.is2.sign.service.model.mtan;

public class MtanExpiredException extends Exception {

  private static final long serialVersionUID = 1L;

}
