/*
 * Invokes one of three overlay composables, passing each the stored action and content lambdas
 * plus the ComposerImpl from the first argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package im.app.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl
import im.app.ui.container.SlideOverlay
import im.app.locshare.MapWindow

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
        val changed = updateChangedFlags(49)
        // classId 0 selects FloatInApp and 1 selects MapWindow; any other value, including a
        // negative one, selects SlideOverlay. All of them get updateChangedFlags(49).
        return when (classId) {
            0 -> (::FloatInApp as (() -> Unit, @Composable () -> Unit, Composer, Int) -> Unit)(action, content as @Composable () -> Unit, composer, changed)
            1 -> (::MapWindow as (() -> Unit, @Composable () -> Unit, Composer, Int) -> Unit)(action, content as @Composable () -> Unit, composer, changed)
            else -> (::SlideOverlay as (() -> Unit, @Composable () -> Unit, Composer, Int) -> Unit)(action, content as @Composable () -> Unit, composer, changed)
        }
    }
}
