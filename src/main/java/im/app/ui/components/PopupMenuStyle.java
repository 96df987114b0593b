/*
 * Lists four popup menu styles, with LIGHT first at ordinal zero.
 */
package im.app.ui.components;

public enum PopupMenuStyle { LIGHT, BELOW, BELOW_CARET, ABOVE }
