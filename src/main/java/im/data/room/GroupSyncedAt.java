/*
 * Pairs a group id with the time its members were last synced, with equality and hashing over both
 * values.
 */
package im.data.room;

public final class GroupSyncedAt {
    public final long groupId;
    public final long membersSyncedAt;

    public GroupSyncedAt(long groupId, long membersSyncedAt) {
        this.groupId = groupId;
        this.membersSyncedAt = membersSyncedAt;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GroupSyncedAt)) {
            return false;
        }
        GroupSyncedAt groupSyncedAt = (GroupSyncedAt) other;
        return this.groupId == groupSyncedAt.groupId && this.membersSyncedAt == groupSyncedAt.membersSyncedAt;
    }

    public final int hashCode() {
        int m = Long.hashCode(this.groupId) * 31;
        long j = this.membersSyncedAt;
        // The shift-xor gives the same value as Long.hashCode; for groupId 1 and membersSyncedAt 2
        // the hash is 1*31 + 2 = 33.
        return ((int) (j ^ (j >>> 32))) + m;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("GroupSyncedAt(groupId=");
        sb.append(this.groupId);
        sb.append(", membersSyncedAt=");
        sb.append(this.membersSyncedAt);
        sb.append(")");
        return sb.toString();
    }
}
