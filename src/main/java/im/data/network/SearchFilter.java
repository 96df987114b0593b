/*
 * Value object pairing a search category with a sender id; the time range is not stored and always
 * reads as zero.
 */
package im.data.network;

/** 搜索过滤条件；时间范围固定为 0。 */
public final class SearchFilter {
    public final String category;
    public final long senderId;

    public SearchFilter(String category, long senderId) {
        this.category = category;
        this.senderId = senderId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SearchFilter)) {
            return false;
        }
        SearchFilter searchFilter = (SearchFilter) other;
        // category must be non-null here and in hashCode, or a NullPointerException is thrown.
        return this.category.equals(searchFilter.category) && this.senderId == searchFilter.senderId;
    }

    @Override
    public final int hashCode() {
        // Folds category, senderId and a constant 0 in that order with multiplier 31, then adds
        // Long.hashCode(0), which is 0, so filters with equal fields hash alike.
        return Long.hashCode(0L) + (((this.category.hashCode() * 31) + Long.hashCode(this.senderId)) * 31 + Long.hashCode(0L)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SearchFilter(category=");
        sb.append(this.category);
        sb.append(", senderId=");
        sb.append(this.senderId);
        sb.append(", fromTs=0, toTs=0)");
        return sb.toString();
    }
}
