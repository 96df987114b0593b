/*
 * Cuts one conversation's stored gaps at a floor seq: what lies at or below it is removed and the
 * upper part of any crossing gap is stored again.
 */
package im.data.room

/**
 * Trims the gaps of [cid] to [floor]: gaps up to [floor] are deleted, and a gap straddling
 * [floor] keeps its part above it, from `floor + 1` on.
 */
internal suspend fun RoomImDatabase.trimUpTo(cid: Long, floor: Long) {
    val gaps = gapDao.of(cid)
    // Gaps that cross the floor are read before the delete. For example, 5..20 with floor 10
    // becomes 11..20.
    val straddling = gaps.filter { it.fromSeq <= floor && it.toSeq > floor }
    gapDao.deleteUpTo(cid, floor)
    straddling.forEach { gap ->
        gapDao.delete(cid, gap.fromSeq)
        gapDao.upsert(
            GapEntity(
                gap.cid,
                floor + 1,
                gap.canFill,
                gap.toSeq,
            ),
        )
    }
}
