/*
 * Column content with two forms chosen by kind. Kind 0 draws the chat-scope choice as two check
 * rows: all chats, or a picked set. Any other kind draws the date and time rows of an assistant
 * task draft. Each click callback is remembered in its own replace group, so it is built once and
 * reused on later recompositions. The rows read state values directly, so writes made by those
 * callbacks trigger recomposition.
 */
package im.app.ui.migrate

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import im.app.ui.avatar.AvatarScreensLambda2
import im.app.ui.chat.ChatScreenLambda49
import im.app.ui.components.MenuRow
import im.app.ui.org.OrgTreeScreenLambda9
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.CalendarTime

/**
 * The three states are cast on each read, and what they hold depends on kind. For kind 0 the first
 * holds a Boolean and the second a Set. For the other kind the first holds an AssistantTaskDraft.
 */
class ConfirmPageLambda(
    private val selectAllState: MutableState<*>,
    private val pickedState: MutableState<*>,
    private val pickingState: MutableState<*>,
    private val kind: Int,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // The body is skipped, keeping the previous output, when the changed bits masked
                // by 0x11 equal 16 and the composer allows skipping.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val selectAll = selectAllState.value as Boolean
                    composer.startReplaceGroup(5004770)
                    var onSelectAll = composer.rememberedValue()
                    if (onSelectAll === Composer.Empty) {
                        // Built only when the slot is still Empty, so every recomposition hands
                        // CheckRow the same callback instance over selectAllState.
                        onSelectAll = OrgTreeScreenLambda9(selectAllState as MutableState<Any?>, 2)
                        composer.updateRememberedValue(onSelectAll)
                    }
                    composer.endReplaceGroup()
                    (::CheckRow as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)("全部聊天", selectAll, true, onSelectAll as Function0<Unit>, composer, 3462)
                    // The count is shown only while picking specific chats. With selectAll false
                    // and three chats picked, the label includes 3. With selectAll true, or with
                    // an empty set, it shows the plain label.
                    val label = if (!(selectAllState.value as Boolean) && (pickedState.value as Set<*>).isNotEmpty()) {
                        "选择聊天（已选 ${(pickedState.value as Set<*>).size} 个）"
                    } else {
                        "选择聊天"
                    }
                    // The two rows are mutually exclusive: this row is checked exactly when the
                    // all-chats row is not.
                    val pickChecked = !(selectAllState.value as Boolean)
                    composer.startReplaceGroup(-1633490746)
                    var onPickChats = composer.rememberedValue()
                    if (onPickChats === Composer.Empty) {
                        onPickChats = ChatScreenLambda49(selectAllState as MutableState<Any?>, pickingState as MutableState<Any?>, 26)
                        composer.updateRememberedValue(onPickChats)
                    }
                    composer.endReplaceGroup()
                    (::CheckRow as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(label, pickChecked, false, onPickChats as Function0<Unit>, composer, 3456)
                }
            }
            else -> {
                // In this variant the first state holds the task draft
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The optional date row sits in its own replace group, so adding or removing
                    // it keeps the slots of the time row that follows aligned.
                    composer.startReplaceGroup(-2125017914)
                    // The date row appears only for drafts whose kind is "once". Its label is
                    // computed from the draft date against the current clock time.
                    if ((selectAllState.value as AssistantTaskDraft).kind == "once") {
                        val dateLabel = CalendarTime.dateLabel(
                            (selectAllState.value as AssistantTaskDraft).date,
                            System.currentTimeMillis(),
                        )
                        composer.startReplaceGroup(5004770)
                        var onDateClick = composer.rememberedValue()
                        if (onDateClick === Composer.Empty) {
                            onDateClick = AvatarScreensLambda2(pickedState as MutableState<Any?>, 20)
                            composer.updateRememberedValue(onDateClick)
                        }
                        composer.endReplaceGroup()
                        (@androidx.compose.runtime.Composable { MenuRow(null, "日期", dateLabel, true, false, onDateClick as Function0<Unit>) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 199734)
                    }
                    composer.endReplaceGroup()
                    // Hour and minute are zero-padded to two digits, so 9 and 5 give "09:05".
                    val timeLabel = String.format(
                        "%02d:%02d",
                        (selectAllState.value as AssistantTaskDraft).time.hour,
                        (selectAllState.value as AssistantTaskDraft).time.minute,
                    )
                    composer.startReplaceGroup(5004770)
                    var onTimeClick = composer.rememberedValue()
                    if (onTimeClick === Composer.Empty) {
                        onTimeClick = AvatarScreensLambda2(pickingState as MutableState<Any?>, 21)
                        composer.updateRememberedValue(onTimeClick)
                    }
                    composer.endReplaceGroup()
                    (@androidx.compose.runtime.Composable { MenuRow(null, "时刻", timeLabel, false, false, onTimeClick as Function0<Unit>) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 199734)
                }
            }
        }
    }
}
