/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.security;

/** Thrown when the current user lacks a permission (unchecked: assertAccess is called from methods that declare nothing). */
public class AccessException extends RuntimeException {

    public AccessException() {
        super("Access denied");
    }

    public AccessException(String message) {
        super(message);
    }
}
