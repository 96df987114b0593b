/*
 * Coroutine context element that records one transaction's touched tables, message ids and org
 * ids, each in insertion order.
 */
package im.data.room

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class `RoomImDatabase$Tx` : AbstractCoroutineContextElement(Key) {
	companion object Key : CoroutineContext.Key<`RoomImDatabase$Tx`>
	
	val dirty = LinkedHashSet<`RoomImDatabase$Table`>()
	var msgCids = LinkedHashSet<Long>()
	var orgIds = LinkedHashSet<Long>()
}
