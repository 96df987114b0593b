/*
 * Zoom and pan state for a PDF page, with scale and offset held as snapshot states. clamp keeps a
 * pan offset within the area by which the scaled page overflows box.
 */
package im.app.ui.media;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.PrimitiveSnapshotStateKt;
import androidx.compose.runtime.SnapshotLongStateKt;
import androidx.compose.ui.geometry.OffsetKt;

import kotlin.ranges.RangesKt;

/**
 * PDF 页缩放/平移。
 * clamp：平移不得滑出内容（缩放后各边不露底）；scale 为 1 时 offset 归零。
 */
public final class PdfZoom {
    public final MutableFloatState scale$delegate = PrimitiveSnapshotStateKt.mutableFloatStateOf(1.0f);

    /** The pan offset, packed like an Offset (x in the high 32 bits, y in the low 32 bits). */
    public final MutableLongState offset$delegate = SnapshotLongStateKt.mutableLongStateOf(0L);

    /**
     * Packed size, with the width in the high 32 bits and the height in the low 32 bits, both read
     * as ints; while it is 0, every offset clamps to zero.
     */
    public long box = 0;

    public final long clamp_8S9VItk(long offset, float scale) {
        // Half the overflow per axis: width 1000 at scale 2 gives (2-1)*1000/2 = 500, so x stays
        // in [-500, 500]; at scale 1 the bound is 0.
        float mx = (scale - 1.0f) * (int) (this.box >> 32) / 2.0f;
        float my = (scale - 1.0f) * ((int) (this.box & 0xffffffffL)) / 2.0f;
        float x = Float.intBitsToFloat((int) (offset >> 32));
        float y = Float.intBitsToFloat((int) offset);
        return OffsetKt.Offset(RangesKt.coerceIn(x, -mx, mx), RangesKt.coerceIn(y, -my, my));
    }
}
