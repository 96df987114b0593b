/*
 * Plain mutable holder whose line height starts at zero and whose anchors, delta and three
 * rectangles start null until filled.
 */
package im.app.ui.chat;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.Rect;

/** 选区覆盖层一次取到的全部测量。 */
public final class OverlayHits {
    public Offset startAnchor;
    public Offset endAnchor;
    public Offset delta;
    public float lineHeight;
    public Rect menu;
    public Rect start;
    public Rect end;
}
