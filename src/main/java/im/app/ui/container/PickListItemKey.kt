/*
 * Builds a lazy-list key from a row index by looking up the item at that index and calling the
 * stored key function. The classId chooses how that function is called, so the function's arity
 * must match what its classId expects.
 */
package im.app.ui.container

class PickListItemKey(
    private val key: Function<Any?>,
    private val items: List<Any?>,
    private val classId: Int,
) : (Int) -> Any {
    // Some keys take (index, item), the others only the item.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = when (classId) {
        0,1,-> (key as (Any?) -> Any).invoke(items[index])
        9,20,21,-> (key as (Int, Any?) -> Any).invoke(index,items[index])
        2,3,4,5,6,7,8,10,11,12,13,14,15,16,17,18,19,22,-> (key as (Any?) -> Any).invoke(items[index])
        23,25,27,28,-> (key as (Any?) -> Any).invoke(items[index])
        26,-> (key as (Int, Any?) -> Any).invoke(index,items[index])
        24,-> (key as (Int, Any?) -> Any).invoke(index,items[index])
        else -> (key as (Any?) -> Any).invoke(items[index])
    }
}
