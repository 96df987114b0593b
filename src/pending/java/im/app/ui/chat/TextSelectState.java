/*
 * Keeps one bubble's selection data in two kinds of storage. coords and layout are plain fields
 * that Compose does not observe. range, dragging and moved are snapshot states, so readers can
 * react to their writes.
 */
package im.app.ui.chat;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;
import androidx.compose.runtime.ParcelableSnapshotMutableState;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.text.TextLayoutResult;

import im.core.presentation.TextSelection$Range;

/** 单个气泡的文字选择状态。 */
public final class TextSelectState {
    /** 平台文字布局 + 容器坐标。 */
    public LayoutCoordinates coords;
    public TextLayoutResult layout;

    public final ParcelableSnapshotMutableState range$delegate;
    /** 是否拖拽中。 */
    public final ParcelableSnapshotMutableState dragging$delegate;
    public final ParcelableSnapshotMutableIntState moved$delegate;

    public TextSelectState() {
        NeverEqualPolicy policy = NeverEqualPolicy.INSTANCE$3;
        // range starts null, so getRange returns null until a selection is written.
        range$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
        dragging$delegate = AnchoredGroupPath.mutableStateOf(Boolean.FALSE, policy);
        // moved uses an int-specialised state starting at 0.
        moved$delegate = AnchoredGroupPath.mutableIntStateOf(0);
    }

    /**
     * Returns the plain field, which stays null until something assigns it.
     */
    public final TextLayoutResult getLayout() {
        return layout;
    }

    public final TextSelection$Range getRange() {
        return (TextSelection$Range) range$delegate.getValue();
    }
}
