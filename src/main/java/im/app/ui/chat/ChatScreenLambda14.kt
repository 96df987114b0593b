@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Passes the bubble's display flags, text values, flows and callbacks captured at construction
 * into MessageRow. When the stored slot is invoked with the ComposerImpl, it renders a single
 * timeline message row. The class holds no logic of its own, so the argument order here must match
 * MessageRow's parameter order exactly.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import im.core.model.ReactionCount
import im.core.model.WorkbenchApp
import im.core.presentation.CardButton
import im.core.presentation.MenuAction
import im.core.presentation.TimelineItem

import kotlinx.coroutines.flow.StateFlow

@Suppress("UNCHECKED_CAST")
internal class ChatScreenLambda14(
    val bubble: TimelineItem.Bubble,
    val isGroup: Boolean,
    val mine: Boolean,
    val showSender: Boolean,
    val showTime: Boolean,
    val hasAvatar: Boolean,
    val sending: Boolean,
    val isSelecting: Boolean,
    val app: WorkbenchApp,
    val isSelected: Boolean,
    val translate: Boolean,
    val onAction: Function1<Any?, Unit>,
    val timestamp: Long,
    val text: String,
    val name: String,
    val extra: String,
    val showReadAvatars: Boolean,
    val content: Function3<Any?, Any?, Any?, Unit>,
    val granted: Boolean,
    val cardAdded: Boolean,
    val flow: StateFlow<*>,
    val onLongPress: Function0<Unit>,
    val onSelect: Function0<Unit>,
    val onAvatar: Function0<Unit>,
    val onAck: Function0<Unit>,
    val onOpenFileCard: Function1<Any?, Unit>,
    val onSaveToDrive: Function1<Any?, Unit>,
    val onAddCardToDrive: Function1<Any?, Unit>,
    val onMentionAt: Function2<Any?, Any?, Unit>,
    val list: List<*>,
    val onTranslate: Function1<Any?, Unit>,
    val onShowOriginal: Function2<Any?, Any?, Unit>,
    i: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // obj is the composer and obj2 is ignored; every call passes the same captured values, so
        // what differs between runs is decided inside MessageRow.
        val row: @Composable () -> Unit = { MessageRow(
            bubble,
            isGroup,
            mine,
            showSender,
            showTime,
            hasAvatar,
            sending,
            isSelecting,
            app,
            isSelected,
            translate,
            onAction as (String) -> Boolean,
            timestamp,
            text,
            name,
            extra,
            showReadAvatars,
            content as (Boolean, Int, Int) -> Unit,
            granted,
            cardAdded,
            flow as StateFlow<Map<Long, Float>>,
            onLongPress,
            onSelect,
            onAvatar,
            onAck,
            onOpenFileCard as (CardButton) -> Unit,
            onSaveToDrive as (String) -> Unit,
            onAddCardToDrive as (MenuAction) -> Unit,
            onMentionAt as (MenuAction, String) -> Unit,
            list as List<ReactionCount>,
            onTranslate as (String) -> Unit) }
        // MessageRow takes no onShowOriginal any more.
        (row as (Composer, Int) -> Unit)(obj as ComposerImpl, updateChangedFlags(1))
        return Unit
    }
}
