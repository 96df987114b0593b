/*
 * Value type for a conversation target: equality and hashing depend only on cid, so two instances
 * with the same cid are interchangeable as map or set keys.
 */
package im.app.ui.container;

import androidx.camera.view.PreviewView$$ExternalSyntheticOutline0;

/** A conversation as pick target. */
public final class PickTarget$Conversation implements PickTarget {
    public final long cid;

    public PickTarget$Conversation(long cid) {
        this.cid = cid;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PickTarget$Conversation)) {
            return false;
        }
        PickTarget$Conversation conversation = (PickTarget$Conversation) other;
        return cid == conversation.cid;
    }

    @Override
    public final int hashCode() {
        // For cid 42, Long.hashCode folds the high and low 32 bits together and gives 42, which
        // matches every equal instance.
        return Long.hashCode(cid);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Conversation(cid=");
        return PreviewView$$ExternalSyntheticOutline0.m(cid, ")", builder);
    }
}
