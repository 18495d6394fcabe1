/*
 * Stand-in for socialauth-android's SocialAuthError, which no registry serves: the error a
 * SocialAuthAdapter reports to its listeners, with the exception behind it (may be null).
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Throwable {

    private static final long serialVersionUID = 1L;

    private final Exception innerException;

    public SocialAuthError(String message, Exception innerException) {
        super(message);
        this.innerException = innerException;
    }

    public Exception getInnerException() {
        return innerException;
    }
}
