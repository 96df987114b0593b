/*
 * Holds two snapshot-backed states created through SnapshotStateKt.mutableStateOf with one
 * shared structural-equality policy.
 */
package im.app.ui.chat;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.MutableState;

/** 弹出菜单的摆放状态：是否在锚点下方，以及 caret 的横坐标。 */
public final class MenuPlacement {
    public final MutableState below$delegate;
    public final MutableState caretX$delegate;

    public MenuPlacement() {
        SnapshotMutationPolicy policy = SnapshotStateKt.structuralEqualityPolicy();
        // below starts false and caretX starts at -1 until a caller writes them through these
        // delegate fields.
        below$delegate = SnapshotStateKt.mutableStateOf(Boolean.FALSE, policy);
        caretX$delegate = SnapshotStateKt.mutableStateOf(-1, policy);
    }

    public final boolean getBelow() {
        return (Boolean) below$delegate.getValue();
    }

    public final void setBelow(boolean value) {
        below$delegate.setValue(value);
    }

    public final int getCaretX() {
        return (Integer) caretX$delegate.getValue();
    }

    public final void setCaretX(int value) {
        caretX$delegate.setValue(value);
    }
}
