/*
 * Holds width and height int arrays that start empty rather than null.
 */
package im.app.ui.chat;

public final class Grid {
    public int[] widths = new int[0];
    public int[] heights = new int[0];
    /** Column and row offsets of a table laid out by TableBlock: 0, then the running sums. */
    public java.util.List<Integer> colX = java.util.Collections.emptyList();
    public java.util.List<Integer> rowY = java.util.Collections.emptyList();
}
