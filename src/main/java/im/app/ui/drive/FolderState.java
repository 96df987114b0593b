/*
 * Compose snapshot state for one opened folder, with one delegate per property so each can change
 * and be observed on its own. A new instance reads as loading and not failed, with no node, an
 * empty path and item list, and an empty name and cursor.
 */
package im.app.ui.drive;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;

import im.core.protocol.DriveNode;
import java.util.Collections;
import java.util.List;

/** Observable state of one opened folder. */
public final class FolderState {
    public final MutableState path$delegate;
    public final MutableState spaceName$delegate;
    public final MutableState items$delegate;
    public final MutableState cursor$delegate;
    public final MutableState spaceKind$delegate;
    public final MutableState spaceStatus$delegate;
    public final MutableState role$delegate;
    public final MutableState loading$delegate;
    public final MutableState node$delegate;
    public final MutableState failed$delegate;

    public FolderState() {
        SnapshotMutationPolicy policy = SnapshotStateKt.neverEqualPolicy();
        this.node$delegate = SnapshotStateKt.mutableStateOf(null, policy);
        this.path$delegate = SnapshotStateKt.mutableStateOf(Collections.emptyList(), policy);
        this.items$delegate = SnapshotStateKt.mutableStateOf(Collections.emptyList(), policy);
        // role starts at 0 while spaceStatus and spaceKind both start at 1; code that tests these
        // against other values sees these defaults until a load writes real ones.
        this.role$delegate = SnapshotStateKt.mutableStateOf(0, policy);
        this.spaceStatus$delegate = SnapshotStateKt.mutableStateOf(1, policy);
        this.spaceKind$delegate = SnapshotStateKt.mutableStateOf(1, policy);
        this.spaceName$delegate = SnapshotStateKt.mutableStateOf("", policy);
        this.cursor$delegate = SnapshotStateKt.mutableStateOf("", policy);
        // loading starts true, so a new folder shows as loading before any fetch completes; failed
        // starts false.
        this.loading$delegate = SnapshotStateKt.mutableStateOf(Boolean.TRUE, policy);
        this.failed$delegate = SnapshotStateKt.mutableStateOf(Boolean.FALSE, policy);
    }

    public final DriveNode getNode() {
        return (DriveNode) node$delegate.getValue();
    }

    public final void setNode(DriveNode value) {
        node$delegate.setValue(value);
    }

    public final List<DriveNode> getPath() {
        return (List<DriveNode>) path$delegate.getValue();
    }

    public final void setPath(List<DriveNode> value) {
        path$delegate.setValue(value);
    }

    public final List<DriveNode> getItems() {
        return (List<DriveNode>) items$delegate.getValue();
    }

    public final void setItems(List<DriveNode> value) {
        items$delegate.setValue(value);
    }

    public final int getRole() {
        return (Integer) role$delegate.getValue();
    }

    public final void setRole(int value) {
        role$delegate.setValue(value);
    }

    public final int getSpaceStatus() {
        return (Integer) spaceStatus$delegate.getValue();
    }

    public final void setSpaceStatus(int value) {
        spaceStatus$delegate.setValue(value);
    }

    public final int getSpaceKind() {
        return (Integer) spaceKind$delegate.getValue();
    }

    public final void setSpaceKind(int value) {
        spaceKind$delegate.setValue(value);
    }

    public final String getSpaceName() {
        return (String) spaceName$delegate.getValue();
    }

    public final void setSpaceName(String value) {
        spaceName$delegate.setValue(value);
    }

    public final String getCursor() {
        return (String) cursor$delegate.getValue();
    }

    public final void setCursor(String value) {
        cursor$delegate.setValue(value);
    }

    public final boolean getLoading() {
        return (Boolean) loading$delegate.getValue();
    }

    public final void setLoading(boolean value) {
        loading$delegate.setValue(value);
    }

    public final boolean getFailed() {
        return (Boolean) failed$delegate.getValue();
    }

    public final void setFailed(boolean value) {
        failed$delegate.setValue(value);
    }
}
