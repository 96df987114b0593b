/*
 * Acts as a click handler that writes one fixed zoom, captured at construction, into the crop zoom
 * state.
 */
package im.app.ui.avatar

internal class SquareCropZoomLambda(
    private val zoom: Float,
    private val zoomState: androidx.compose.runtime.MutableFloatState,
) : () -> kotlin.Unit {
    override fun invoke() {
        zoomState.floatValue = zoom
    }
}
