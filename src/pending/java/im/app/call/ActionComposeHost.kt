/*
 * Invokes one of three overlay composables, passing each the stored action and content lambdas
 * plus the ComposerImpl from the first argument.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import coil3.util.SlideOverlay
import im.app.locshare.MapWindow
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

// Re-runs the selected overlay composable with its action and content on recomposition.
class ActionComposeHost(
    private val action: Function0<Unit>,
    private val content: ComposableLambdaImpl,
    i: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        val changed = AnchoredGroupPath.updateChangedFlags(49)
        // classId 0 selects FloatInApp and 1 selects MapWindow; any other value, including a
        // negative one, selects SlideOverlay. All of them get updateChangedFlags(49).
        return when (classId) {
            0 -> FloatInApp(action, content, composer, changed)
            1 -> MapWindow(action, content, composer, changed)
            else -> SlideOverlay(action, content, composer, changed)
        }
    }
}
