/*
 * Serves as a two-argument callback that picks one of five UI functions by classId and calls it
 * with the stored target and flag. The first argument must be the ComposerImpl and the second an
 * Int. Each branch casts target to its own type, so a target that does not match its classId
 * throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.meeting.SelfShareBar
import im.app.ui.assistant.TaskLineRow
import im.app.ui.container.AppAnnouncementBoard
import im.app.ui.container.AppAnnouncementLayers
import im.app.ui.container.PickerTabs
import im.core.presentation.AssistantUi.TaskLine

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
            0 -> (::FloatVideo as (CallManager, Boolean, Composer, Int) -> Unit)(target as CallManager, flag, composer, updateChangedFlags(1))
            1 -> (::SelfShareBar as (Boolean, () -> Unit, Composer, Int) -> Unit)(flag, target as () -> Unit, composer, updateChangedFlags(1))
            // This branch and the else branch pass 49 to updateChangedFlags, while the others pass
            // 1.
            2 -> (::TaskLineRow as (TaskLine, Boolean, Composer, Int) -> Unit)(target as TaskLine, flag, composer, updateChangedFlags(49))
            3 -> (::AppAnnouncementLayers as (AppAnnouncementBoard, Boolean, Composer, Int) -> Unit)(target as AppAnnouncementBoard, flag, composer, updateChangedFlags(1))
            else -> (::PickerTabs as (Boolean, (Boolean) -> Unit, Composer, Int) -> Unit)(flag, target as (Boolean) -> Unit, composer, updateChangedFlags(49))
        }
    }
}
