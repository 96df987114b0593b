/*
 * Three constants whose ordinals are NONE 0, NOTIFY 1 and SILENCE 2.
 */
package im.app.call;

public enum IncomingRing$Background {
    NONE,
    NOTIFY,
    SILENCE
}
