/*
 * A checked exception that only wraps a cause throwable.
 */
package im.app.ui.chat;

public final class FileHelperOpenFailed extends Exception {
    public FileHelperOpenFailed(Throwable cause) {
        super(cause);
    }
}
