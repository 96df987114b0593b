@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Packs three untyped arguments, a Boolean and a classId into one restart callback that replays
 * one of six composables. Each branch casts first, second and third back to the types its callee
 * expects, so a caller must build it with the matching classId and argument kinds. The secondary
 * constructor builds the ReminderSheet case: it puts canWrite in flag and the list in first.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import im.app.ui.calendar.ReminderSheet
import im.app.ui.components.NetImageState
import im.app.ui.location.PlaceRow
import im.core.model.Message
import im.core.presentation.PageBlockContent
import im.core.presentation.Place

/**
 * 重组用的 lambda，按 classId 重新调用对应组件：
 *  - 0：`ImageBubble`；1：`Suggestions`；2：`ConfirmAllSheet`；
 *  - 3：`ReminderSheet`；4：`Im.PlaceRow`；其它：`BannerBlock`。
 */
@Suppress("UNCHECKED_CAST")
internal class ChatBlockLambda(
    private val first: Any?,
    private val flag: Boolean,
    private val second: Any?,
    private val third: Any?,
    unused: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {

    // classId=3：ReminderSheet 的全部参数
    constructor(
        canWrite: Boolean,
        crosshairs: List<*>,
        taskCreateSheet: Function0<Any>,
        pick: Function1<Any?, Any?>,
        changed: Int,
    ) : this(crosshairs, canWrite, taskCreateSheet, pick, changed, 3)

    /**
     * The composer's own flag argument i is ignored. Every branch builds its flags from a
     * constant.
     */
    override fun invoke(composer: ComposerImpl, i: Int) {
        when (classId) {
            // The image bubble and the suggestions branch both expect a Modifier in second, but
            // their third field differs: an image state here, a one-argument callback below.
            0 -> (::ImageBubble as (Message, Boolean, Modifier, NetImageState, Composer, Int) -> Unit)(first as Message, flag, second as Modifier, third as NetImageState, composer, updateChangedFlags(1))
            1 -> (::Suggestions as (List<*>, Boolean, Modifier, (Any?) -> Any?, Composer, Int) -> Unit)(
                first as List<*>,
                flag,
                second as Modifier,
                third as Function1<Any?, Any?>,
                composer,
                updateChangedFlags(1),
            )
            // ConfirmAllSheet and ReminderSheet use the constant 385, while the other branches use
            // 1.
            2 -> (::ConfirmAllSheet as (List<*>, Boolean, () -> Any, () -> Any, Composer, Int) -> Unit)(
                first as List<*>,
                flag,
                second as Function0<Any>,
                third as Function0<Any>,
                composer,
                updateChangedFlags(385),
            )
            // ReminderSheet takes flag before the list, the reverse of the field order. This
            // matches the secondary constructor, which moved canWrite into flag.
            3 -> (::ReminderSheet as (Boolean, List<*>, () -> Any, (Any?) -> Any?, Composer, Int) -> Unit)(
                flag,
                first as List<*>,
                second as Function0<Any>,
                third as Function1<Any?, Any?>,
                composer,
                updateChangedFlags(385),
            )
            // For PlaceRow, second holds a String rather than a callback. What each field means
            // depends only on classId.
            4 -> (::PlaceRow as (Place, Boolean, String?, () -> Any, Composer, Int) -> Unit)(first as Place, flag, second as String, third as Function0<Any>, composer, updateChangedFlags(1))
            else -> (::BannerBlock as (PageBlockContent.Banner, Boolean, (Any?) -> Any?, () -> Any, Composer, Int) -> Unit)(
                first as PageBlockContent.Banner,
                flag,
                second as Function1<Any?, Any?>,
                third as Function0<Any>,
                composer,
                updateChangedFlags(1),
            )
        }
    }
}
