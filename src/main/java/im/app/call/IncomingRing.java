/*
 * What an incoming ring does when the app goes to the background or comes back.
 */
package im.app.call;

public final class IncomingRing {
    private IncomingRing() {}

    /*
     * Three constants whose ordinals are NONE 0, NOTIFY 1 and SILENCE 2.
     */
    public enum Background {
        NONE,
        NOTIFY,
        SILENCE
    }

    /*
     * Three constants whose ordinals are NONE 0, OPEN 1 and RING 2.
     */
    public enum Foreground {
        NONE,
        OPEN,
        RING
    }
}
