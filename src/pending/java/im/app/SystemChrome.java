/*
 * Keeps one process-wide snapshot state flag that starts false. getDark unboxes its current value,
 * so composables that read it follow later writes.
 */
package im.app;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

/** Holds whether the system bars should be drawn for a dark theme. */
public abstract class SystemChrome {
    public static final ParcelableSnapshotMutableState dark$delegate = AnchoredGroupPath.mutableStateOf(Boolean.FALSE, NeverEqualPolicy.INSTANCE$3);

    public static boolean getDark() {
        return (Boolean) dark$delegate.getValue();
    }
}
