/*
 * Returns a closure that completes the request's result with true for classId 0 and false
 * otherwise, then runs closePending in both cases.
 */
package im.app.ui.container

/** Completes [request] with true for classId 0 and false otherwise, then runs [closePending]. */
fun ModalRequestAction(
    request: ModalRequest,
    closePending: () -> Unit,
    classId: Int,
): () -> Unit = {
    when (classId) {
        0 -> {
            request.result.complete(true)
            closePending()
        }
        else -> {
            request.result.complete(false)
            closePending()
        }
    }
}
