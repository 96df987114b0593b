/*
 * Immutable value pairing a user id with the time that user last spoke; equality, hash and text
 * form all use both fields, so two records for the same user at different times are not equal.
 */
package im.core.presentation;

public final class ActiveSpeaker
{
    public final long userId;

    public final long lastSpokeAt;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof ActiveSpeaker)) {
            return false;
        } else {
            ActiveSpeaker that = (ActiveSpeaker) obj;
            if (this.userId != that.userId) {
                return false;
            } else if (this.lastSpokeAt != that.lastSpokeAt) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode()
    {
        // Hash is 31 times the userId hash plus the lastSpokeAt hash; for example, userId 1 and
        // lastSpokeAt 2 give 31 + 2 = 33.
        return Long.hashCode(this.lastSpokeAt)
                       + ((Long.hashCode(this.userId) * 31) + 0);
    }

    public final String toString()
    {
        return "ActiveSpeaker(userId=" + this.userId
               + ", lastSpokeAt=" + this.lastSpokeAt + ")";
    }

    public ActiveSpeaker(long userId, long lastSpokeAt)
    {
        this.userId = userId;
        this.lastSpokeAt = lastSpokeAt;
    }
}
