/*
 * Compose snapshot state for one opened folder, with one delegate per property so each can change
 * and be observed on its own. A new instance reads as loading and not failed, with no node, an
 * empty path and item list, and an empty name and cursor.
 */
package im.app.ui.drive;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

import kotlin.collections.EmptyList;

/** Observable state of one opened folder. */
public final class FolderState {
    public final ParcelableSnapshotMutableState path$delegate;
    public final ParcelableSnapshotMutableState spaceName$delegate;
    public final ParcelableSnapshotMutableState items$delegate;
    public final ParcelableSnapshotMutableState cursor$delegate;
    public final ParcelableSnapshotMutableState spaceKind$delegate;
    public final ParcelableSnapshotMutableState spaceStatus$delegate;
    public final ParcelableSnapshotMutableState role$delegate;
    public final ParcelableSnapshotMutableState loading$delegate;
    public final ParcelableSnapshotMutableState node$delegate;
    public final ParcelableSnapshotMutableState failed$delegate;

    public FolderState() {
        NeverEqualPolicy policy = NeverEqualPolicy.INSTANCE$3;
        this.node$delegate = AnchoredGroupPath.mutableStateOf(null, policy);
        this.path$delegate = AnchoredGroupPath.mutableStateOf(EmptyList.INSTANCE, policy);
        this.items$delegate = AnchoredGroupPath.mutableStateOf(EmptyList.INSTANCE, policy);
        // role starts at 0 while spaceStatus and spaceKind both start at 1; code that tests these
        // against other values sees these defaults until a load writes real ones.
        this.role$delegate = AnchoredGroupPath.mutableStateOf(0, policy);
        this.spaceStatus$delegate = AnchoredGroupPath.mutableStateOf(1, policy);
        this.spaceKind$delegate = AnchoredGroupPath.mutableStateOf(1, policy);
        this.spaceName$delegate = AnchoredGroupPath.mutableStateOf("", policy);
        this.cursor$delegate = AnchoredGroupPath.mutableStateOf("", policy);
        // loading starts true, so a new folder shows as loading before any fetch completes; failed
        // starts false.
        this.loading$delegate = AnchoredGroupPath.mutableStateOf(Boolean.TRUE, policy);
        this.failed$delegate = AnchoredGroupPath.mutableStateOf(Boolean.FALSE, policy);
    }
}
