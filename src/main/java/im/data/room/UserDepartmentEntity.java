/*
 * Links a user id to a department id, with equality and hashing over both values.
 */
package im.data.room;

public final class UserDepartmentEntity {
    public final long deptId;
    public final long userId;

    /**
     * Takes userId first even though deptId is declared first; swapping the arguments silently
     * produces a different link.
     */
    public UserDepartmentEntity(long userId, long deptId) {
        this.userId = userId;
        this.deptId = deptId;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserDepartmentEntity)) {
            return false;
        }
        UserDepartmentEntity userDepartmentEntity = (UserDepartmentEntity) other;
        return this.userId == userDepartmentEntity.userId && this.deptId == userDepartmentEntity.deptId;
    }

    public final int hashCode() {
        int m = Long.hashCode(this.userId) * 31;
        long j = this.deptId;
        // The shift-xor equals Long.hashCode; userId 3 with deptId 5 hashes to 3*31 + 5 = 98.
        return ((int) (j ^ (j >>> 32))) + m;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("UserDepartmentEntity(userId=");
        sb.append(this.userId);
        sb.append(", deptId=");
        sb.append(this.deptId);
        sb.append(")");
        return sb.toString();
    }
}
