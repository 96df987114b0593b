/*
 * A row's click handler in a lazy list: hands the row's item to the list's open callback. The
 * class id names the list it was made for.
 */
package im.app.ui.media

class MeetingItemClickLambda(private val classId: Int, private val onOpen: Function1<*, *>, private val item: Any?) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (onOpen as (Any?) -> Any?).invoke(item)
    }
}
