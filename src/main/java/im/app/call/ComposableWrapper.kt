/*
 * Packs many call targets into one two-argument function type. Each instance stores a subject, a
 * handler and a number, and invoke casts them to the types its classId expects and calls the
 * matching composable or pointer handler. For composables the first argument is the Composer; for
 * the pointer case it is a PointerInputChange; the second argument is never read. The general
 * constructor takes any classId, while the other two fix it to 4 and 5. Casts are unchecked until
 * invoke runs, so a mismatched subject or handler fails only then with a ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNode
import im.app.MainActivityLambda12
import im.app.meeting.MeetingManager
import im.app.meeting.TileVideo
import im.app.ui.assistant.AskList
import im.app.ui.assistant.BlockTitle
import im.app.ui.assistant.Steps
import im.app.ui.assistant.usageBarsPick
import im.app.ui.chat.CodeBlock
import im.app.ui.chat.HeadedCodeBlock
import im.app.ui.chat.ReactionPickRow
import im.app.ui.chat.ViewerPicture
import im.app.ui.container.AppAnnouncementBoard
import im.app.ui.container.AppAnnouncementList
import im.app.ui.container.FileChooseRequest
import im.app.ui.container.FileChooser
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.MediaPickResult
import im.app.ui.media.MediaPicker
import im.app.ui.verify.VerifyHost
import im.core.presentation.MdBlock
import im.core.presentation.VerifyFlow
import im.core.presentation.ViewerImage
import im.core.protocol.AssistantTurn

class ComposableWrapper : (Any?, Any?) -> Unit {
    /** Selects which call [invoke] makes. */
    private val classId: Int
    /**
     * subject is always the first and handler the second argument of the call made below, whatever
     * their real types.
     */
    private val subject: Any?
    private val handler: Any?

    /** Changed flags of the restarted composable, or the bar index for the pointer handler. */
    private val number: Int

    constructor(number: Int, classId: Int, subject: Any?, handler: Any?) {
        this.classId = classId
        this.subject = subject
        this.handler = handler
        this.number = number
    }

    /**
     * Fixes classId 4: title and subtitle become subject and handler, and number (BlockTitle's
     * default mask) is kept but not needed, since both arguments are passed; the first parameter
     * is discarded.
     */
    constructor(unused: Int, number: Int, title: String, subtitle: String) {
        this.classId = 4
        this.subject = title
        this.handler = subtitle
        this.number = number
    }

    /**
     * Fixes classId 5 for a pointer callback, keeping the node, bar index and int state for
     * usageBarsPick.
     */
    constructor(node: SuspendingPointerInputModifierNode, index: Int, state: MutableIntState) {
        this.classId = 5
        this.subject = node
        this.number = index
        this.handler = state
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?, extra: Any?) {
        when (classId) {
            // number or 1 sets bit 0 before updateChangedFlags; for example, number 6 gives 7 and
            // number 7 stays 7.
            0 -> (::StatusText as (CallManager.Ui, Modifier, Composer, Int) -> Unit)(
                subject as CallManager.Ui,
                handler as Modifier,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            1 -> (::TileVideo as (MeetingManager, MeetingManager.ViewSlot, Composer, Int) -> Unit)(
                subject as MeetingManager,
                handler as MeetingManager.ViewSlot,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            2 -> (::Steps as (AssistantTurn, MainActivityLambda12, Composer, Int) -> Unit)(
                subject as AssistantTurn,
                handler as MainActivityLambda12,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            3 -> (::AskList as (ArrayList<String>, (Any?) -> Unit, Composer, Int) -> Unit)(
                subject as ArrayList<String>,
                handler as (Any?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            4 -> (@androidx.compose.runtime.Composable { BlockTitle(subject as String,
                handler as String) } as (androidx.compose.runtime.Composer, Int) -> Unit)(input as Composer, updateChangedFlags(7))
            5 -> {
                val change = input as PointerInputChange
                // Only the x coordinate of the change position is used; the y coordinate is
                // dropped.
                val x = change.position.x
                usageBarsPick(
                    subject as PointerInputScope,
                    number,
                    handler as MutableIntState,
                    x,
                )
            }
            // handler here is a two-argument function, unlike the one-argument handlers of the
            // neighbouring branches.
            6 -> (::ViewerPicture as (ViewerImage, (Int, Int) -> Unit, Composer, Int) -> Unit)(
                subject as ViewerImage,
                handler as (Int, Int) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            7 -> (::HeadedCodeBlock as (MdBlock.Code, (String) -> Unit, Composer, Int) -> Unit)(
                subject as MdBlock.Code,
                handler as (String) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            8 -> (::CodeBlock as (String, (String) -> Unit, Composer, Int) -> Unit)(
                subject as String,
                handler as (String) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            9 -> (::ReactionPickRow as (Set<String>, (String) -> Unit, Composer, Int) -> Unit)(
                subject as Set<String>,
                handler as (String) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            10 -> (::AppAnnouncementList as (AppAnnouncementBoard, () -> Unit, Composer, Int) -> Unit)(
                subject as AppAnnouncementBoard,
                handler as () -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            11 -> (::FileChooser as (FileChooseRequest, () -> Unit, Composer, Int) -> Unit)(
                subject as FileChooseRequest,
                handler as () -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            12 -> (::MediaPicker as (MediaPickRequest, (MediaPickResult?) -> Unit, Composer, Int) -> Unit)(
                subject as MediaPickRequest,
                handler as (MediaPickResult?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            // Any classId outside 0 to 13 falls through to the confirm panel below. VerifyHost draws
            // the flow's current panel, which is the subject: the prove sheet (VerifyPanel.Prove)
            // here, the confirm dialog (VerifyPanel.Confirm) below.
            13 -> (::VerifyHost as (VerifyFlow, Composer, Int) -> Unit)(
                handler as VerifyFlow,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            else -> (::VerifyHost as (VerifyFlow, Composer, Int) -> Unit)(
                handler as VerifyFlow,
                input as Composer,
                updateChangedFlags(number or 1),
            )
        }
    }
}
