/*
 * Holds fixed bubble measurements and scales a width by the font scale read from LocalDensity.
 */
package im.app.ui.chat;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.unit.Density;

/** Tail and size geometry for the chat bubble. */
public abstract class BubbleShapeKt {
    public static final float BUBBLE_FILE_WIDTH = 240;
    public static final float BUBBLE_RADIUS = 4;
    public static final float BUBBLE_TAIL_WIDTH = 6;
    public static final float BUBBLE_TEXT_MAX_WIDTH = 232;
    public static final float TAIL_AT_AVATAR_BOTTOM = 17;
    public static final float TAIL_AT_AVATAR_CENTER = 18;
    public static final float TAIL_HEIGHT = 10;

    // Widens the bubble with the font scale, but never shrinks it below the given width.
    public static final float bubbleWidth_8Feqmps(float width, ComposerImpl composer) {
        // Opened here and closed by end(false) below; the two calls must stay paired.
        composer.startReplaceGroup(1212789314);
        float fontScale = ((Density) composer.consume(CompositionLocalsKt.LocalDensity)).getFontScale();
        // Example: 232 at font scale 1.3 gives 301.6, while at 0.85 the factor is clamped to 1,
        // giving 232.
        float value = width * (fontScale < 1.0f ? 1.0f : fontScale);
        composer.end(false);
        return value;
    }
}
