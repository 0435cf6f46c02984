/*
 * AccessException thrown when an unfinished session has expired, carrying a fixed message key.
 */
package de.is2.sign.security;

public class SessionExpiredException extends AccessException {

    private static final long serialVersionUID = 1L;

    public SessionExpiredException() {
        super("error.access.expired");
    }
}
