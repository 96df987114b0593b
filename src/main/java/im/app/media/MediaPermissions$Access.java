/*
 * Three constants whose ordinals are FULL 0, PARTIAL 1 and DENIED 2.
 */
package im.app.media;

public enum MediaPermissions$Access {
    FULL,
    PARTIAL,
    DENIED
}
