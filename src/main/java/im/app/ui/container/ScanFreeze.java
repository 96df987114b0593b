/*
 * Immutable snapshot of one frozen frame and its size; the codes list is stored as passed, not
 * copied, so later changes to that list show through here.
 */
package im.app.ui.container;

import androidx.compose.ui.graphics.ImageBitmap;
import im.core.presentation.ScanGeometry;

import java.util.ArrayList;

/** A frozen capture: the frame, its size, and the codes found in it. */
public final class ScanFreeze {
    public final ImageBitmap image;
    public final int imageW;
    public final int imageH;
    public final ArrayList<ScanGeometry.Code> codes;
    public final boolean fit;

    public ScanFreeze(ImageBitmap image, int imageW, int imageH, ArrayList<ScanGeometry.Code> codes, boolean fit) {
        this.image = image;
        this.imageW = imageW;
        this.imageH = imageH;
        this.codes = codes;
        this.fit = fit;
    }
}
