/*
 * Immutable value for one seq gap running from `from` to `to`, with a flag saying whether it can
 * be filled. Two spans are equal only when all three fields match.
 */
package im.core.sync.migrate;

/** 一段 seq 缺口区间，canFill 表示能否补齐。 */
public final class GapSpan {
    public final long from;
    public final long to;
    public final boolean canFill;

    /**
     * Values are stored as given; nothing checks that from is at most to.
     */
    public GapSpan(long from, long to, boolean canFill) {
        this.from = from;
        this.to = to;
        this.canFill = canFill;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GapSpan)) {
            return false;
        }
        GapSpan gapSpan = (GapSpan) other;
        return this.from == gapSpan.from && this.to == gapSpan.to && this.canFill == gapSpan.canFill;
    }

    @Override
    public final int hashCode() {
        // from's hash times 31 plus to's hash, times 31, plus canFill's Boolean hash, which is 1231
        // for true and 1237 for false.
        return Boolean.hashCode(this.canFill) + (Long.hashCode(this.from) * 31 + Long.hashCode(this.to)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("GapSpan(from=");
        sb.append(this.from);
        sb.append(", to=");
        sb.append(this.to);
        sb.append(", canFill=");
        sb.append(this.canFill);
        sb.append(")");
        return sb.toString();
    }
}
