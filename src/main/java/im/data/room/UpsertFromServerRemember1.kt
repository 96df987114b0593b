/*
 * Returns the smaller of two Longs, for example (5, 3) gives 3; equal inputs return that value.
 */
package im.data.room

object UpsertFromServerRemember1 : (Long, Long) -> Long {
  override fun invoke(p1: Long, p2: Long): Long = if (p1 < p2) p1 else p2
}
