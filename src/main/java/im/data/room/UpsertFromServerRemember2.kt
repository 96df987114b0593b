/*
 * Picks the minimum of two Longs: (2, 9) gives 2, and ties yield p2.
 */
package im.data.room

object UpsertFromServerRemember2 : (Long, Long) -> Long {
  override fun invoke(p1: Long, p2: Long): Long = if (p1 < p2) p1 else p2
}
