/*
 * Sums two Long values, e.g. (2, 3) gives 5, overflow wraps.
 */
package im.data.room

object LongPlus : Function2<Long, Long, Long> by { aLong: Long, bLong: Long -> bLong + aLong }
