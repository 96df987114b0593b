@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Holds two untyped values and one function. When invoked, it casts them to the parameter types of
 * one of fifteen composables, chosen by the variant, and calls it with the received composer. The
 * three secondary constructors let callers pass arguments in a natural order. Each one places its
 * values into first, second and callback so that the matching variant's casts succeed. If the
 * stored values do not match the variant, a cast throws when invoke runs, not at construction.
 */
package im.app.ui.chat

import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel

import im.app.AccountSession
import im.app.AppGraph
import im.app.meeting.MeetingManager
import im.app.meeting.ZoomableVideo
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.calendar.LocationPage
import im.app.ui.calendar.SheetBar
import im.app.ui.container.ShareConfirmRequest
import im.app.ui.conversations.ConversationRow
import im.app.ui.conversations.DeleteConversationSheet
import im.app.ui.meeting.BigButton
import im.app.ui.migrate.Message as MigrateMessage
import im.app.ui.container.ShareConfirmSheet
import im.app.ui.workbench.GridCell
import im.core.model.Favorite
import im.core.model.Message
import im.core.presentation.CardButton
import im.core.presentation.MentionCandidates
import im.core.presentation.Favorites.asMessage
import im.core.protocol.ChatRecordContent

import kotlin.Function
import kotlin.Unit

import kotlinx.coroutines.flow.StateFlow


/**
 * Recompose callback for composables taking two values and a callback; [variant] selects which one is called.
 */
@Suppress("UNCHECKED_CAST")
class CardBubbleLambda4(
    val first: Any?,
    val second: Any?,
    val callback: Function<*>,
    val changed: Int,
    val variant: Int,
) : Function2<Any?, Any?, Any> {

    /**
     * Always builds variant 12, with label in first, modifier in second and onClick in callback to
     * match the casts in that branch. The leading changed parameter becomes the stored mask.
     */
    constructor(
        changed: Int,
        label: String,
        modifier: Modifier,
        onClick: Function0<*>,
        unusedChanged: Int,
    ) : this(label, modifier, onClick, changed, 12)

    /**
     * Stores onResult as second and onDismiss as callback. Variants 2 and 4 read this layout,
     * casting second to Function1 and callback to Function0.
     */
    constructor(
        model: ViewModel,
        onDismiss: Function0<*>,
        onResult: Function1<*, *>,
        changed: Int,
        variant: Int,
    ) : this(model, onResult, onDismiss, changed, variant)

    /**
     * Fixes variant 7 and stores the message list in first and the session in second. This is the
     * reverse of variant 6, so branch 7 reads the roles swapped.
     */
    constructor(
        session: AccountSession,
        messages: List<*>,
        onDismiss: Function0<*>,
        changed: Int,
    ) : this(messages, session, onDismiss, changed, 7)

    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        p2 as Int
        when (variant) {
            0 -> {
                // Most branches OR 0x1 into the stored mask before updateChangedFlags, so changed
                // 6 becomes 7; only variant 12 does otherwise.
                val flags = updateChangedFlags(changed or 0x1)
                (::CardButtons as (List<CardButton>, (Any?) -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(
                    first as List<CardButton>,
                    second as Function1<Any?, Unit>,
                    callback as Function1<Any?, Unit>,
                    composer,
                    flags
                )
            }
            1 -> {
                val flags = updateChangedFlags(changed or 0x1)
                val slot = second as MeetingManager.ViewSlot
                // The callback field is typed only as Function<*>, so any function is accepted at
                // construction. This cast is where a zero-argument function is actually required.
                val onClose = callback as Function0<Unit>
                (::ZoomableVideo as (MeetingManager, MeetingManager.ViewSlot, () -> Unit, Composer, Int) -> Unit)(first as MeetingManager, slot, onClose, composer, flags)
            }
            2 -> {
                val flags = updateChangedFlags(changed or 0x1)
                (::LocationPage as (CalendarEditViewModel, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(
                    first as CalendarEditViewModel,
                    callback as Function0<Unit>,
                    second as Function1<Any?, Unit>,
                    composer,
                    flags
                )
            }
            3 -> {
                val flags = updateChangedFlags(changed or 0x1)
                (::SheetBar as (String, () -> Unit, () -> Unit, Composer, Int) -> Unit)(first as String, second as Function0<Unit>, callback as Function0<Unit>, composer, flags)
            }
            4 -> {
                val flags = updateChangedFlags(changed or 0x1)
                (::MentionPickerSheet as (ChatViewModel, () -> Unit, (MentionCandidates.Candidate) -> Unit, Composer, Int) -> Unit)(
                    first as ChatViewModel,
                    callback as Function0<Unit>,
                    second as Function1<Any?, Unit>,
                    composer,
                    flags
                )
            }
            5 -> {
                val flags = updateChangedFlags(changed or 0x1)
                (::RecordForwardFlow as (AccountSession, ChatRecordContent, () -> Unit, Composer, Int) -> Unit)(
                    first as AccountSession,
                    second as ChatRecordContent,
                    callback as Function0<Unit>,
                    composer,
                    flags
                )
            }
            6 -> {
                val flags = updateChangedFlags(changed or 0x1)
                val flow: @Composable () -> Unit = { ForwardFlow(first as AccountSession, second as Message, callback as Function0<Unit>) }
                (flow as (Composer, Int) -> Unit)(composer, flags)
            }
            7 -> {
                val flags = updateChangedFlags(changed or 0x1)
                // Variants 6 and 7 both call ForwardFlow, one with a single Message and one with a
                // list of them. The variant therefore decides which overload runs.
                val flow: @Composable () -> Unit = { ForwardFlow(
                    second as AccountSession,
                    first as List<Message>,
                    callback as Function0<Unit>,
                ) }
                (flow as (Composer, Int) -> Unit)(composer, flags)
            }
            8 -> {
                val flags = updateChangedFlags(changed or 0x1)
                (::SendingOverlay as (Message, StateFlow<*>, () -> Unit, Composer, Int) -> Unit)(
                    first as Message,
                    second as StateFlow<*>,
                    callback as Function0<Unit>,
                    composer,
                    flags
                )
            }
            9 -> {
                val flags = updateChangedFlags(changed or 0x1)
                // The sheet takes the request and the dismiss only.
                (::ShareConfirmSheet as (ShareConfirmRequest, () -> Unit, Composer, Int) -> Unit)(
                    second as ShareConfirmRequest,
                    callback as Function0<Unit>,
                    composer,
                    flags
                )
            }
            10 -> {
                val flags = updateChangedFlags(changed or 0x1)
                (::DeleteConversationSheet as (AccountSession, ConversationRow, () -> Unit, Composer, Int) -> Unit)(
                    first as AccountSession,
                    second as ConversationRow,
                    callback as Function0<Unit>,
                    composer,
                    flags
                )
            }
            11 -> {
                val flags = updateChangedFlags(changed or 0x1)
                // Forwarding a favorite forwards it as the message it was saved from.
                val flow: @Composable () -> Unit = { ForwardFlow(
                    first as AccountSession,
                    (second as Favorite).asMessage(),
                    callback as Function0<Unit>,
                ) }
                (flow as (Composer, Int) -> Unit)(composer, flags)
            }
            12 -> {
                // Unlike the other branches, this one passes the constant 49 to
                // updateChangedFlags. It hands the raw stored mask to BigButton as a separate
                // leading argument, and puts modifier and label after the composer.
                val flags = updateChangedFlags(49)
                val label = first as String
                val modifier = second as Modifier
                val onClick = callback as Function0<Unit>
                (::BigButton as (Int, String, Modifier, () -> Unit, Composer, Int) -> Unit)(changed, label, modifier, onClick, composer, flags)
            }
            13 -> {
                val flags = updateChangedFlags(changed or 0x1)
                val text = second as String
                val onClick = callback as Function0<Unit>
                // Both first and second are cast to String, so this variant needs two strings plus
                // a zero-argument callback.
                (::MigrateMessage as (String, String, () -> Unit, Composer, Int) -> Unit)(first as String, text, onClick, composer, flags)
            }
            else -> {
                // Every variant from 14 upward, and any negative one, reaches GridCell. For these,
                // callback must hold a ComposableLambdaImpl used as the icon.
                val flags = updateChangedFlags(changed or 0x1)
                val icon = callback as ComposableLambdaImpl
                val cell: @Composable () -> Unit = { RowScopeInstance.GridCell(first as String, second as Function0<Unit>) { icon.invoke(currentComposer, 0) } }
                (cell as (Composer, Int) -> Unit)(composer, flags)
            }
        }
        return Unit
    }
}
