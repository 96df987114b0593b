/*
 * Immutable tally of a finished migration: conversation count, message count and file count,
 * compared field by field.
 */
package im.core.sync.migrate;

/** 迁移完成摘要。 */
public final class MigrateDone {
    public final int convs;
    public final long msgs;
    public final int files;

    /**
     * Arguments run convs, files, msgs, which is not the field order, so positional callers must
     * pass the long message total last.
     */
    public MigrateDone(int convs, int files, long msgs) {
        this.convs = convs;
        this.msgs = msgs;
        this.files = files;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MigrateDone)) {
            return false;
        }
        MigrateDone migrateDone = (MigrateDone) other;
        return this.convs == migrateDone.convs && this.msgs == migrateDone.msgs && this.files == migrateDone.files;
    }

    @Override
    public final int hashCode() {
        // Starts from convs' hash times 31 combined with msgs, then adds files' hash.
        return Integer.hashCode(this.files) + (Integer.hashCode(this.convs) * 31 + Long.hashCode(this.msgs)) * 31;
    }

    @Override
    public final String toString() {
        return "MigrateDone(convs=" + this.convs + ", msgs=" + this.msgs + ", files=" + this.files + ")";
    }
}
