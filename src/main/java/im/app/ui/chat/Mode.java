/*
 * Lists six mutually exclusive modes, with NONE first so its ordinal is zero.
 */
package im.app.ui.chat;

public enum Mode { NONE, IGNORE, PINCH, PAN, PAGE, DISMISS }
