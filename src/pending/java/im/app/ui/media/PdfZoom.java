/*
 * Zoom and pan state for a PDF page, with scale and offset held as snapshot states. clamp keeps a
 * pan offset within the area by which the scaled page overflows box.
 */
package im.app.ui.media;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState;
import androidx.compose.runtime.ParcelableSnapshotMutableState;
import androidx.compose.ui.geometry.Offset;

import coil3.size.DimensionKt;

import kotlin.uuid.UuidKt;

/**
 * PDF 页缩放/平移。
 * clamp：平移不得滑出内容（缩放后各边不露底）；scale 为 1 时 offset 归零。
 */
public final class PdfZoom {
    public final ParcelableSnapshotMutableFloatState scale$delegate = AnchoredGroupPath.mutableFloatStateOf(1.0f);

    public final ParcelableSnapshotMutableState offset$delegate = AnchoredGroupPath.mutableStateOf(new Offset(0L), NeverEqualPolicy.INSTANCE$3);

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
        long bound = DimensionKt.Offset(mx, my);
        return DimensionKt.Offset(UuidKt.coerceIn(Offset.getX_impl(offset), -Offset.getX_impl(bound), Offset.getX_impl(bound)), UuidKt.coerceIn(Offset.getY_impl(offset), -Offset.getY_impl(bound), Offset.getY_impl(bound)));
    }
}
