/*
 * Checked exception with the fixed message "not connected" and no other state.
 */
package im.core.network;

public final class DisconnectedException extends Exception {
    public DisconnectedException() {
        super("not connected");
    }
}
