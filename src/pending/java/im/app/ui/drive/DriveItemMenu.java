/*
 * Compose state for a drive item's actions sheet; all five slots start null, so a new menu shows
 * no open sheet and no running action.
 */
package im.app.ui.drive;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

/** Which item has an open actions sheet, and which action on it is in progress. */
public final class DriveItemMenu {
    /**
     * Holds the item whose sheet is open; null means no sheet is open.
     */
    public final ParcelableSnapshotMutableState target$delegate;
    /**
     * renaming, deleting, sharing and forwarding each start null, which means that action is idle;
     * each is separate state, so clearing one leaves the others unchanged.
     */
    public final ParcelableSnapshotMutableState renaming$delegate;
    public final ParcelableSnapshotMutableState deleting$delegate;
    public final ParcelableSnapshotMutableState sharing$delegate;
    public final ParcelableSnapshotMutableState forwarding$delegate;

    public DriveItemMenu() {
        NeverEqualPolicy policy = NeverEqualPolicy.INSTANCE$3;
        this.target$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
        this.renaming$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
        this.deleting$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
        this.sharing$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
        this.forwarding$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
    }
}
