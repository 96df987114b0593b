/*
 * Plain mutable holder whose anchors, delta and line height start at zero and whose three
 * rectangles start null until filled.
 */
package im.app.ui.chat;

import androidx.compose.ui.geometry.Rect;

/** 选区覆盖层一次取到的全部测量。 */
public final class OverlayHits {
    public long startAnchor;
    public long endAnchor;
    public long delta;
    public float lineHeight;
    public Rect menu;
    public Rect start;
    public Rect end;
}
