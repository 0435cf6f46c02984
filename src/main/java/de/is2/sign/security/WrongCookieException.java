/*
 * AccessException thrown when the request's spring session id differs from the one the session
 * stores.
 */
package de.is2.sign.security;

public class WrongCookieException extends AccessException {

    private static final long serialVersionUID = 1L;

    public WrongCookieException() {
        super("error.access.wrongcookie");
    }
}
