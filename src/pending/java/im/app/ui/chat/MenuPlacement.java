/*
 * Holds two snapshot-backed states created through AnchoredGroupPath.mutableStateOf with one
 * shared NeverEqualPolicy instance.
 */
package im.app.ui.chat;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

/** 弹出菜单的摆放状态：是否在锚点下方，以及 caret 的横坐标。 */
public final class MenuPlacement {
    public final ParcelableSnapshotMutableState below$delegate;
    public final ParcelableSnapshotMutableState caretX$delegate;

    public MenuPlacement() {
        NeverEqualPolicy policy = NeverEqualPolicy.INSTANCE$3;
        // below starts false and caretX starts at -1 until a caller writes them through these
        // delegate fields.
        below$delegate = AnchoredGroupPath.mutableStateOf(Boolean.FALSE, policy);
        caretX$delegate = AnchoredGroupPath.mutableStateOf(-1, policy);
    }
}
