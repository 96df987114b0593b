/*
 * Immutable value for one seq gap running from `from` to `to`, with a flag saying whether it can
 * be filled. Two spans are equal only when all three fields match.
 */
package im.core.sync.migrate;

import androidx.camera.camera2.internal.Camera2CameraImpl$$ExternalSyntheticOutline0;
import androidx.compose.animation.Scale$$ExternalSyntheticOutline0;

/** 一段 seq 缺口区间，canFill 表示能否补齐。 */
public final class GapSpan {
    public final long from;
    public final long to;
    public final boolean canFill;

    /**
     * Values are stored as given; nothing checks that from is at most to.
     */
    public GapSpan(long from, long to, boolean canFill) {
        this.from = from;
        this.to = to;
        this.canFill = canFill;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GapSpan)) {
            return false;
        }
        GapSpan gapSpan = (GapSpan) other;
        return this.from == gapSpan.from && this.to == gapSpan.to && this.canFill == gapSpan.canFill;
    }

    @Override
    public final int hashCode() {
        // Passes from's hash times 31, the multiplier 31 and to into the helper, then adds
        // canFill's Boolean hash, which is 1231 for true and 1237 for false.
        return Boolean.hashCode(this.canFill) + Scale$$ExternalSyntheticOutline0.m(Long.hashCode(this.from) * 31, 31, this.to);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("GapSpan(from=");
        sb.append(this.from);
        sb.append(", to=");
        sb.append(this.to);
        sb.append(", canFill=");
        return Camera2CameraImpl$$ExternalSyntheticOutline0.m(")", sb, this.canFill);
    }
}
