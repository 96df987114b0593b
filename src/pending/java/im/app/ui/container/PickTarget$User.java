/*
 * Value type for a user target whose equality and hash depend only on userId; it never equals a
 * Conversation with the same number, because equals checks the class first.
 */
package im.app.ui.container;

import androidx.camera.view.PreviewView$$ExternalSyntheticOutline0;

/** A user as pick target. */
public final class PickTarget$User implements PickTarget {
    public final long userId;

    public PickTarget$User(long userId) {
        this.userId = userId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PickTarget$User)) {
            return false;
        }
        PickTarget$User user = (PickTarget$User) other;
        return userId == user.userId;
    }

    @Override
    public final int hashCode() {
        // A userId of 5 hashes to 5, while an id above 2^32 mixes its high half into the result.
        return Long.hashCode(userId);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("User(userId=");
        return PreviewView$$ExternalSyntheticOutline0.m(userId, ")", builder);
    }
}
