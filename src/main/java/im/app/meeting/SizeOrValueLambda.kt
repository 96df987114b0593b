/*
 * Lazy value supplier: classId 0 returns the size of a List, and any other value returns the
 * stored value unchanged.
 */
package im.app.meeting

class SizeOrValueLambda(
    private val value: Any?,
    private val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // A null or non-List value throws here instead of returning a size.
        0 -> (value as List<*>).size
        else -> value
    }
}
