/*
 * Two section styles: FLAT first at ordinal zero, then BAND.
 */
package im.app.ui.components;

public enum SectionStyle {
    FLAT,
    BAND
}
