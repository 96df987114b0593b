/*
 * Passes a string to the controller: classId 0 shows it as a toast, and any other value sets
 * loadingShown.
 */
package im.app.ui.container

class ToastOrLoadingLambda(
    private val classId: Int,
    private val controller: ContainerController,
) : (String?) -> Unit {

    override fun invoke(s: String?) {
        when (classId) {
            0 -> {
                // Null throws here; only loadingShown takes null.
                controller.setToast(s!!)
            }
            else -> {
                controller.loadingShown = s
            }
        }
    }
}
