/*
 * Returns the list's size for classId 0 or 1 and an iterator over the list otherwise. The
 * one-argument constructor picks the iterator.
 */
package im.app.ui.media

class PickPreviewKtExternalSyntheticLambda8(
    val list: List<*>,
    val classId: Int,
) : () -> Any {

    constructor(list: List<*>) : this(list, 2)

    override fun invoke(): Any {
        return when (classId) {
            0 -> list.size
            1 -> list.size
            else -> list.iterator()
        }
    }
}
