/*
 * Writes gap rows keyed by conversation id and starting seq. putGap widens a stored row and
 * fillGap replaces only a row that exists. Both store canFill as 1 or 0 in GapEntity.
 */
package im.data.room

import im.core.model.MessageGap

/**
 * Records a known-missing run, merged with the stored gap that starts at the same seq.
 * Never regresses [MessageGap.toSeq].
 */
suspend fun RoomImDatabase.putGap(gap: MessageGap) {
    // A reversed range, such as fromSeq 10 with toSeq 5, is dropped without a write.
    if (gap.toSeq < gap.fromSeq) return
    val existing = gapDao.get(gap.cid, gap.fromSeq)
    val merged = if (existing != null) {
        // Only toSeq is merged, while canFill comes from the new gap. Stored 5..20 with new 5..12
        // keeps 20.
        gap.copy(
            toSeq = maxOf(existing.toSeq, gap.toSeq),
        )
    } else {
        gap
    }
    gapDao.upsert(
        GapEntity(merged.cid, merged.fromSeq, if (merged.canFill) 1 else 0, merged.toSeq),
    )
}

/**
 * Overwrites the stored gap that starts at [gap]'s [MessageGap.fromSeq] with [gap].
 * Returns whether such a row existed; nothing is written if it didn't.
 */
suspend fun RoomImDatabase.fillGap(gap: MessageGap): Boolean {
    val row = gapDao.get(gap.cid, gap.fromSeq)
    if (row == null) return false
    gapDao.upsert(
        GapEntity(gap.cid, gap.fromSeq, if (gap.canFill) 1 else 0, gap.toSeq),
    )
    return true
}
