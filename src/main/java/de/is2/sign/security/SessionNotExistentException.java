/*
 * AccessException thrown, after a two-second pause, when the requested session cannot be found.
 */
package de.is2.sign.security;

public class SessionNotExistentException extends AccessException {

    private static final long serialVersionUID = 1L;

    public SessionNotExistentException() {
        super("error.access.notexists");
    }
}
