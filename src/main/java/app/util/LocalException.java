/*
 * A separate unchecked exception type that carries only a message.
 */
package app.util;

public final class LocalException extends RuntimeException {
    public LocalException(final String message) {
        super(message);
    }
}
