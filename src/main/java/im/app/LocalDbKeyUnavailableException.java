/*
 * An unchecked exception that carries a message and its underlying cause.
 */
package im.app;

public final class LocalDbKeyUnavailableException extends IllegalStateException {
    public LocalDbKeyUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
