/*
 * Runs an optional zero-argument block; classId only decides how the result and a null block are
 * handled. Every case except 6 calls block with !!, so a null block throws NullPointerException.
 * Case 6 skips a null block, and case 7 returns the block's numeric result as a Float.
 */
package im.app.ui.chat

internal class ChatScreenLambda75(private val classId: Int, private val block: (() -> Any?)?) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> { block!!.invoke() }
            1 -> { block!!.invoke() }
            2 -> { block!!.invoke() }
            3 -> { block!!.invoke() }
            4 -> { block!!.invoke() }
            5 -> { block!!.invoke() }
            6 -> { if (block != null) { block.invoke() } }
            // An Int 3 becomes 3.0f; a non-numeric result throws ClassCastException.
            7 -> return (block!!.invoke() as Number).toFloat()
            8 -> { block!!.invoke() }
            9 -> { block!!.invoke() }
            10 -> { block!!.invoke() }
            11 -> { block!!.invoke() }
            12 -> { block!!.invoke() }
            13 -> { block!!.invoke() }
            14 -> { block!!.invoke() }
            15 -> { block!!.invoke() }
            16 -> { block!!.invoke() }
            17 -> { block!!.invoke() }
            18 -> { block!!.invoke() }
            19 -> { block!!.invoke() }
            20 -> { block!!.invoke() }
            21 -> { block!!.invoke() }
            22 -> { block!!.invoke() }
            23 -> { block!!.invoke() }
            24 -> { block!!.invoke() }
            25 -> { block!!.invoke() }
            26 -> { block!!.invoke() }
            27 -> { block!!.invoke() }
            28 -> { block!!.invoke() }
            else -> { block!!.invoke() }
        }
        return Unit
    }
}
