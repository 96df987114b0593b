/*
 * Computes the key for a list item at an index by reading items[index] and passing it to the
 * captured key function. Kinds 1, 4, 5, 19, 22 and 23 call the two-argument form with the index
 * first and then the item. Every other kind, including any kind above 28, passes only the item.
 */
package im.app.ui.chat

/**
 * key must have the arity its kind expects, and items must be the same list the index positions
 * refer to.
 */
class StickerPageItemKey(
    private val key: Function<*>,
    private val items: List<Any?>,
    private val kind: Int,
) : (Int) -> Any {

    /**
     * An index outside items throws IndexOutOfBoundsException before the key function runs. The
     * key function must return a non-null value. For example, kind 4 at index 2 calls key(2,
     * items[2]), while kind 0 calls key(items[2]).
     */
    override fun invoke(index: Int): Any = when (kind) {
        0 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        // A two-argument function here must take the Int index first, or the cast call fails when
        // invoked.
        1 -> { val item = items[index]; (key as (Int, Any?) -> Any)(index, item) }
        2 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        3 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        4 -> { val item = items[index]; (key as (Int, Any?) -> Any)(index, item) }
        5 -> { val item = items[index]; (key as (Int, Any?) -> Any)(index, item) }
        6 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        7 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        8 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        9 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        10 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        11 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        12 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        13 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        14 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        15 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        16 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        17 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        18 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        19 -> { val item = items[index]; (key as (Int, Any?) -> Any)(index, item) }
        20 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        21 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        22 -> { val item = items[index]; (key as (Int, Any?) -> Any)(index, item) }
        23 -> { val item = items[index]; (key as (Int, Any?) -> Any)(index, item) }
        24 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        25 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        26 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        27 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        28 -> { val item = items[index]; (key as (Any?) -> Any)(item) }
        else -> { val item = items[index]; (key as (Any?) -> Any)(item) }
    }
}
