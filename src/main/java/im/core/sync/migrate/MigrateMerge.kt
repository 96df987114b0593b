/*
 * Holds the records of a migration merge: a receiver's sequence bounds and gaps, a sender's
 * visible and retained bounds with a lo..hi span and gaps, and the merged result.
 */
package im.core.sync.migrate

internal object MigrateMerge {

    internal data class Recv(
        val minSeq: Long,
        val syncedSeq: Long,
        val minVisibleSeq: Long,
        val retainedFromSeq: Long,
        val remoteMaxSeq: Long,
        val gaps: List<LongRange>,
    )

    internal data class Send(
        val minVisibleSeq: Long,
        val retainedFromSeq: Long,
        val lo: Long,
        val hi: Long,
        val gaps: ArrayList<LongRange>,
    )

    /**
     * readSeq is the only nullable field, so a result can carry no read position at all.
     */
    internal data class Result(
        val minSeq: Long,
        val syncedSeq: Long,
        val remoteMaxSeq: Long,
        val retainedFromSeq: Long,
        val hasMoreHistory: Boolean,
        val gaps: ArrayList<LongRange>,
        val readSeq: Long?,
    )
}
