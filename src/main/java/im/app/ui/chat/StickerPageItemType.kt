/*
 * Gives the content type of the list item at an index. Kind 1 returns the item itself as a Long,
 * and every other kind returns null.
 */
package im.app.ui.chat

class StickerPageItemType(
    private val items: List<Any?>,
    private val kind: Int,
) : (Int) -> Any? {

    /**
     * The key argument is not stored, and this constructor always builds kind 1.
     */
    constructor(key: Function<*>, items: List<Any?>) :
        this(items, 1)

    override fun invoke(index: Int): Any? =
        when (kind) {
            // items[index] is still read, so a bad index throws IndexOutOfBoundsException even
            // though null is returned.
            0 -> { items[index]; null }
            // Every item must be a Long; any other item, null included, throws ClassCastException.
            1 -> items[index] as Long
            2 -> { items[index]; null }
            3 -> { items[index]; null }
            4 -> { items[index]; null }
            5 -> { items[index]; null }
            6 -> { items[index]; null }
            7 -> { items[index]; null }
            8 -> { items[index]; null }
            9 -> { items[index]; null }
            10 -> { items[index]; null }
            11 -> { items[index]; null }
            12 -> { items[index]; null }
            13 -> { items[index]; null }
            14 -> { items[index]; null }
            15 -> { items[index]; null }
            16 -> { items[index]; null }
            17 -> { items[index]; null }
            18 -> { items[index]; null }
            19 -> { items[index]; null }
            20 -> { items[index]; null }
            21 -> { items[index]; null }
            22 -> { items[index]; null }
            23 -> { items[index]; null }
            24 -> { items[index]; null }
            25 -> { items[index]; null }
            26 -> { items[index]; null }
            27 -> { items[index]; null }
            28 -> { items[index]; null }
            else -> { items[index]; null }
        }
}
