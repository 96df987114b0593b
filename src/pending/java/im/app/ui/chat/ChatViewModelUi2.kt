/*
 * Packs two lists, a map and two longs into an Extra, keeping the argument order.
 */
package im.app.ui.chat

internal fun <A, K, V, B> toExtra(list: List<A>, map: Map<K, V>, list1: List<B>, first: Long, second: Long): Extra =
    Extra(list, map, list1, first, second)
