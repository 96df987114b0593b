/*
 * Reads items at the index given as a Number, then always returns null.
 */
package im.app.ui.org

class ItemAt(
    private val items: List<Any?>,
    private val classId: Int,
) : (Any?) -> Any? {

    public override fun invoke(i: Any?): Any? {
        items[(i as Number).toInt()]
        return null
    }

}
