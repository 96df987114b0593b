/*
 * Keeps one bubble's selection data in two kinds of storage. coords and layout are plain fields
 * that Compose does not observe. range, dragging and moved are snapshot states, so readers can
 * react to their writes.
 */
package im.app.ui.chat;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.text.TextLayoutResult;

import im.core.presentation.TextSelection;

/** 单个气泡的文字选择状态。 */
public final class TextSelectState {
    /** 平台文字布局 + 容器坐标。 */
    public LayoutCoordinates coords;
    public TextLayoutResult layout;

    public final MutableState range$delegate;
    /** 是否拖拽中。 */
    public final MutableState dragging$delegate;
    public final MutableIntState moved$delegate;

    public TextSelectState() {
        SnapshotMutationPolicy policy = SnapshotStateKt.structuralEqualityPolicy();
        // range starts null, so getRange returns null until a selection is written.
        range$delegate = SnapshotStateKt.mutableStateOf(null, policy);
        dragging$delegate = SnapshotStateKt.mutableStateOf(Boolean.FALSE, policy);
        // moved uses an int-specialised state starting at 0.
        moved$delegate = SnapshotIntStateKt.mutableIntStateOf(0);
    }

    /**
     * Returns the plain field, which stays null until something assigns it.
     */
    public final TextLayoutResult getLayout() {
        return layout;
    }

    public final TextSelection.Range getRange() {
        return (TextSelection.Range) range$delegate.getValue();
    }

    public final void setRange(TextSelection.Range value) {
        range$delegate.setValue(value);
    }

    public final boolean getDragging() {
        return (Boolean) dragging$delegate.getValue();
    }

    public final void setDragging(boolean value) {
        dragging$delegate.setValue(value);
    }

    public final int getMoved() {
        return moved$delegate.getIntValue();
    }

    public final void setMoved(int value) {
        moved$delegate.setIntValue(value);
    }
}
