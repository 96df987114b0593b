/*
 * Compose state for a drive item's actions sheet; all five slots start null, so a new menu shows
 * no open sheet and no running action.
 */
package im.app.ui.drive;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;
import im.core.model.Message;
import im.core.protocol.DriveNode;
import java.util.List;

/** Which item has an open actions sheet, and which action on it is in progress. */
public final class DriveItemMenu {
    /**
     * Holds the item whose sheet is open; null means no sheet is open.
     */
    public final MutableState target$delegate;
    /**
     * renaming, deleting, sharing and forwarding each start null, which means that action is idle;
     * each is separate state, so clearing one leaves the others unchanged.
     */
    public final MutableState renaming$delegate;
    public final MutableState deleting$delegate;
    public final MutableState sharing$delegate;
    public final MutableState forwarding$delegate;

    public DriveItemMenu() {
        SnapshotMutationPolicy policy = SnapshotStateKt.neverEqualPolicy();
        this.target$delegate = SnapshotStateKt.mutableStateOf(null, policy);
        this.renaming$delegate = SnapshotStateKt.mutableStateOf(null, policy);
        this.deleting$delegate = SnapshotStateKt.mutableStateOf(null, policy);
        this.sharing$delegate = SnapshotStateKt.mutableStateOf(null, policy);
        this.forwarding$delegate = SnapshotStateKt.mutableStateOf(null, policy);
    }

    public final DriveNode getTarget() {
        return (DriveNode) target$delegate.getValue();
    }

    public final void setTarget(DriveNode value) {
        target$delegate.setValue(value);
    }

    public final DriveNode getRenaming() {
        return (DriveNode) renaming$delegate.getValue();
    }

    public final void setRenaming(DriveNode value) {
        renaming$delegate.setValue(value);
    }

    public final DriveNode getDeleting() {
        return (DriveNode) deleting$delegate.getValue();
    }

    public final void setDeleting(DriveNode value) {
        deleting$delegate.setValue(value);
    }

    public final DriveNode getSharing() {
        return (DriveNode) sharing$delegate.getValue();
    }

    public final void setSharing(DriveNode value) {
        sharing$delegate.setValue(value);
    }

    public final List<Message> getForwarding() {
        return (List<Message>) forwarding$delegate.getValue();
    }

    public final void setForwarding(List<Message> value) {
        forwarding$delegate.setValue(value);
    }
}
