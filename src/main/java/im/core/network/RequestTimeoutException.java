/*
 * Checked exception whose message comes entirely from the caller.
 */
package im.core.network;

public final class RequestTimeoutException extends Exception {
    public RequestTimeoutException(String str) {
        super(str);
    }
}
