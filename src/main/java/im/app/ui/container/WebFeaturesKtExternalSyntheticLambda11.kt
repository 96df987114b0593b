/*
 * Chains two callbacks into one no-argument function that calls first and then second.
 */
package im.app.ui.container

/**
 * Runs [first], then [second].
 */
internal class WebFeaturesKtExternalSyntheticLambda11(
    val first: () -> Unit,
    val second: () -> Unit,
    val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Every classId runs the same sequence, so first always runs before second.
        when (classId) {
            0 -> {
                first()
                second()
            }
            1 -> {
                first()
                second()
            }
            else -> {
                first()
                second()
            }
        }
    }
}
