/*
 * Completes a source request with true for kind 0, false for kind 1, or null for any other kind,
 * then calls function.
 */
package im.app.ui.container

class VideoSourceCallback(private val request: VideoSourceRequest, private val function: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
            request.result.complete(true)
            function()
        }
            1 -> {
            request.result.complete(false)
            function()
        }
            else -> { request.result.complete(null); function() }
        }
    }
}
