/*
 * Adapts a captured no-argument callback to a one-argument function. Every id except 0 just runs
 * the callback and ignores p1; id 0 also runs p1, which must be a Function0, and since the cast
 * comes first a wrong argument throws before the callback runs.
 */
package im.app.ui.me

class MeDrawerSyntheticLambda2(
    @JvmField val classId: Int,
    @JvmField val callback: () -> Unit,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                // Runs the captured callback first, then the action passed in.
                val action = p1 as Function0<*>
                callback.invoke()
                action.invoke()
            }
            1 -> callback.invoke()
            2 -> callback.invoke()
            3 -> callback.invoke()
            4 -> callback.invoke()
            5 -> callback.invoke()
            6 -> callback.invoke()
            7 -> callback.invoke()
            8 -> callback.invoke()
            9 -> callback.invoke()
            10 -> callback.invoke()
            else -> callback.invoke()
        }
        return Unit
    }
}
