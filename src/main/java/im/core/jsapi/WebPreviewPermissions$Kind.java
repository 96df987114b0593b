/*
 * Enumerates three permission kinds, LOCATION, CAMERA and MIC, in declaration order.
 */
package im.core.jsapi;

public enum WebPreviewPermissions$Kind {
    LOCATION,
    CAMERA,
    MIC
}
