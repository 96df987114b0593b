/*
 * Immutable set of nine permission flags plus selfRole, compared, hashed and printed over all ten
 * fields. The seven-argument constructor fills in the transfer, dissolve and admin rights as false
 * and derives canMute and selfRole from a bitmask. It then delegates to the ten-argument
 * constructor, which only assigns fields, so every instance ends up built through that one path.
 */
package im.core.presentation;

/**
 * What you may do in a group.
 */
public final class GroupPermissions
{
    public final boolean canRename;

    public final boolean canEditNotice;

    public final boolean canInvite;

    public final boolean canRemove;

    public final boolean canTransfer;

    public final boolean canDissolve;

    public final boolean canLeave;

    public final boolean canSetAdmins;

    public final boolean canMute;

    /**
     * Stored as a plain int; the shorter constructor may replace the caller's value with 0.
     */
    public final int selfRole;

    public final boolean equals(Object obj)
    {
        if (this == obj) {
        } else if (!(obj instanceof GroupPermissions)) {
            return false;
        } else {
            GroupPermissions that = (GroupPermissions) obj;
            // Fields are compared in declaration order, and the first mismatch returns false.
            if (this.canRename != that.canRename) {
                return false;
            } else if (this.canEditNotice != that.canEditNotice) {
                return false;
            } else if (this.canInvite != that.canInvite) {
                return false;
            } else if (this.canRemove != that.canRemove) {
                return false;
            } else if (this.canTransfer != that.canTransfer) {
                return false;
            } else if (this.canDissolve != that.canDissolve) {
                return false;
            } else if (this.canLeave != that.canLeave) {
                return false;
            } else if (this.canSetAdmins != that.canSetAdmins) {
                return false;
            } else if (this.canMute != that.canMute) {
                return false;
            } else if (this.selfRole != that.selfRole) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode()
    {
        // Uses the usual 31 multiplier across the fields in declaration order, with canRename
        // nested deepest; each flag adds 1231 or 1237 and selfRole adds its own value.
        return Integer.hashCode(this.selfRole)
               + (Boolean.hashCode(this.canMute)
                  + (Boolean.hashCode(this.canSetAdmins)
                     + (Boolean.hashCode(this.canLeave)
                        + (Boolean.hashCode(this.canDissolve)
                           + (Boolean.hashCode(this.canTransfer)
                              + (Boolean.hashCode(this.canRemove)
                                 + (Boolean.hashCode(this.canInvite)
                                    + (Boolean.hashCode(this.canEditNotice)
                                       + Boolean.hashCode(this.canRename) * 31)
                                    * 31)
                                 * 31)
                              * 31)
                           * 31)
                        * 31)
                     * 31)
                  * 31)
               * 31;
    }

    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Lists all ten fields in declaration order as name=value pairs.
        return builder
            .append("GroupPermissions(canRename=")
            .append(this.canRename)
            .append(", canEditNotice=")
            .append(this.canEditNotice)
            .append(", canInvite=")
            .append(this.canInvite)
            .append(", canRemove=")
            .append(this.canRemove)
            .append(", canTransfer=")
            .append(this.canTransfer)
            .append(", canDissolve=")
            .append(this.canDissolve)
            .append(", canLeave=")
            .append(this.canLeave)
            .append(", canSetAdmins=")
            .append(this.canSetAdmins)
            .append(", canMute=")
            .append(this.canMute)
            .append(", selfRole=")
            .append(this.selfRole)
            .append(")")
            .toString();
    }

    // Transfer, dissolve and admin rights default to false; bits of
    // defaultsMask decide canMute and whether selfRole falls back to 0.
    public GroupPermissions(
        boolean canRename,
        boolean canEditNotice,
        boolean canInvite,
        boolean canRemove,
        boolean canLeave,
        int selfRole,
        int defaultsMask)
    {
        // With defaultsMask 0, canMute becomes true and selfRole is kept; with 0x100 set, canMute
        // becomes false; with 0x200 set, selfRole becomes 0 whatever was passed, so 0x300 gives
        // canMute false and selfRole 0. Other bits are ignored.
        this(
            canRename,
            canEditNotice,
            canInvite,
            canRemove,
            false,
            false,
            canLeave,
            false,
            (defaultsMask & 0x100) == 0,
            (defaultsMask & 0x200) != 0 ? 0 : selfRole);
    }

    /**
     * Assigns each argument to the matching field, with no checks or derived values.
     */
    public GroupPermissions(
        boolean canRename,
        boolean canEditNotice,
        boolean canInvite,
        boolean canRemove,
        boolean canTransfer,
        boolean canDissolve,
        boolean canLeave,
        boolean canSetAdmins,
        boolean canMute,
        int selfRole)
    {
        this.canRename = canRename;
        this.canEditNotice = canEditNotice;
        this.canInvite = canInvite;
        this.canRemove = canRemove;
        this.canTransfer = canTransfer;
        this.canDissolve = canDissolve;
        this.canLeave = canLeave;
        this.canSetAdmins = canSetAdmins;
        this.canMute = canMute;
        this.selfRole = selfRole;
    }
}
