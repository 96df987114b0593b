/*
 * Serves as a two-argument callback that picks one of five UI functions by classId and calls it
 * with the stored target and flag. The first argument must be the ComposerImpl and the second an
 * Int. Each branch casts target to its own type, so a target that does not match its classId
 * throws ClassCastException.
 */
package im.app.call

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import coil3.util.AppAnnouncementLayers
import coil3.util.PickerTabs
import im.app.meeting.SelfShareBar
import im.app.ui.assistant.TaskLineRow
import im.app.ui.container.AppAnnouncementBoard
import im.core.presentation.AssistantUi.TaskLine
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// Re-runs the selected composable with its captured target and flag on recomposition.
class FloatComposeHost(
    i: Int,
    private val classId: Int,
    private val target: Any,
    private val flag: Boolean,
) : Function2<Any?, Any?, Any> {
    /**
     * Reorders the arguments so that the function value becomes target and i stays in place.
     */
    constructor(flag: Boolean, function: Function<*>, i: Int, classId: Int) : this(i, classId, function, flag)

    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        // Only the type of p2 is checked; its value is not used.
        p2 as Int
        return when (classId) {
            0 -> FloatVideo(target as CallManager, flag, composer, AnchoredGroupPath.updateChangedFlags(1))
            1 -> SelfShareBar(flag, target as Function0<Unit>, composer, AnchoredGroupPath.updateChangedFlags(1))
            // This branch and the else branch pass 49 to updateChangedFlags, while the others pass
            // 1.
            2 -> TaskLineRow(target as TaskLine, flag, composer, AnchoredGroupPath.updateChangedFlags(49))
            3 -> AppAnnouncementLayers(target as AppAnnouncementBoard, flag, composer, AnchoredGroupPath.updateChangedFlags(1))
            else -> PickerTabs(flag, target as Function1<Any?, Unit>, composer, AnchoredGroupPath.updateChangedFlags(49))
        }
    }
}
