/*
 * Three constants whose ordinals are NONE 0, OPEN 1 and RING 2.
 */
package im.app.call;

public enum IncomingRing$Foreground {
    NONE,
    OPEN,
    RING
}
