/*
 * Lazily interleaves two album image iterators that are each already sorted by
 * CardUi.NEWEST_FIRST.
 */
package im.core.presentation

object MediaAlbums {
    /** Merges two newest-first image streams into one newest-first stream; on a tie the
        image from [a] leads. Both inputs are already sorted, so this streams them. */
    internal fun merge(
        a: Iterator<AlbumImage>, b: Iterator<AlbumImage>,
    ): Sequence<AlbumImage> = sequence {
        var x = if (a.hasNext()) a.next() else null
        var y = if (b.hasNext()) b.next() else null
        while (x != null || y != null) {
            // y is taken only when a is used up or x sorts strictly after y. When the compare
            // gives 0, x is kept, so a wins ties.
            val takeY = y != null && (x == null || CardUi.NEWEST_FIRST.compare(x, y) > 0)
            // Each iterator is advanced only after its current element has been yielded, so
            // reading happens as the sequence is consumed.
            if (takeY) { yield(y!!); y = if (b.hasNext()) b.next() else null }
            else { yield(x!!); x = if (a.hasNext()) a.next() else null }
        }
    }
}
