/*
 * Per-conversation gap row holding cid, the seq range fromSeq to toSeq, and canFill as an int;
 * equality and hashing cover all four fields.
 */
package im.data.room;

public final class GapEntity {
    public final long cid;
    public final long fromSeq;
    public final long toSeq;
    public final int canFill;

    /**
     * Parameters run cid, fromSeq, canFill, toSeq, which is not the field order, so positional
     * callers must put the int flag third and toSeq last.
     */
    public GapEntity(long cid, long fromSeq, int canFill, long toSeq) {
        this.cid = cid;
        this.fromSeq = fromSeq;
        this.toSeq = toSeq;
        this.canFill = canFill;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GapEntity)) {
            return false;
        }
        GapEntity gapEntity = (GapEntity) other;
        return this.cid == gapEntity.cid && this.fromSeq == gapEntity.fromSeq && this.toSeq == gapEntity.toSeq && this.canFill == gapEntity.canFill;
    }

    public final int hashCode() {
        // Feeds cid's hash times 31 with fromSeq, then that result with toSeq, through the helper
        // at multiplier 31, and adds Integer.hashCode(canFill), which equals canFill itself.
        return Integer.hashCode(this.canFill) + (((Long.hashCode(this.cid) * 31) + Long.hashCode(this.fromSeq)) * 31 + Long.hashCode(this.toSeq)) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("GapEntity(cid=");
        sb.append(this.cid);
        sb.append(", fromSeq=");
        sb.append(this.fromSeq);
        sb.append(", toSeq=");
        sb.append(this.toSeq);
        sb.append(", canFill=");
        sb.append(this.canFill);
        sb.append(")");
        return sb.toString();
    }
}
