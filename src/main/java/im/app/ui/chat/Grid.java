/*
 * Holds width and height int arrays that start empty rather than null.
 */
package im.app.ui.chat;

public final class Grid {
    public int[] widths = new int[0];
    public int[] heights = new int[0];
}
