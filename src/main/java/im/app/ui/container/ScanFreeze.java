/*
 * Immutable snapshot of one frozen frame and its size; the codes list is stored as passed, not
 * copied, so later changes to that list show through here.
 */
package im.app.ui.container;

import androidx.compose.ui.graphics.AndroidImageBitmap;

import java.util.ArrayList;

/** A frozen capture: the frame, its size, and the codes found in it. */
public final class ScanFreeze {
    public final AndroidImageBitmap image;
    public final float imageW;
    public final float imageH;
    public final ArrayList codes;
    public final boolean fit;

    public ScanFreeze(AndroidImageBitmap image, float imageW, float imageH, ArrayList codes, boolean fit) {
        this.image = image;
        this.imageW = imageW;
        this.imageH = imageH;
        this.codes = codes;
        this.fit = fit;
    }
}
