/*
 * Packs many call targets into one two-argument function type. Each instance stores a subject, a
 * handler and a number, and invoke casts them to the types its classId expects and calls the
 * matching composable or pointer handler. For composables the first argument is the Composer; for
 * the pointer case it is a PointerInputChange; the second argument is never read. The general
 * constructor takes any classId, while the other two fix it to 4 and 5. Casts are unchecked until
 * invoke runs, so a mismatched subject or handler fails only then with a ClassCastException.
 */
package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNode
import coil3.size.AskList
import coil3.size.Steps
import coil3.util.AppAnnouncementList
import im.app.AppProcess
import im.app.MainActivityLambda12
import im.app.meeting.MeetingManager
import im.app.meeting.TileVideo
import im.app.ui.assistant.BlockTitle
import im.app.ui.assistant.UsageBarsPick
import im.app.ui.chat.CodeBlock
import im.app.ui.chat.HeadedCodeBlock
import im.app.ui.chat.ViewerPicture
import im.app.ui.container.AppAnnouncementBoard
import im.app.ui.container.FileChooseRequest
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.MediaPicker
import im.core.presentation.MdBlock
import im.core.presentation.VerifyFlow
import im.core.presentation.VerifyPanel
import im.core.presentation.ViewerImage
import im.core.protocol.AssistantTurn
import im.core.sync.ConfirmSheet
import im.core.sync.ProveSheet
import kotlin.math.FileChooser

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
     * Fixes classId 4: title and subtitle become subject and handler, and number is passed to
     * BlockTitle as its own argument rather than merged into the flags; the first parameter is
     * discarded.
     */
    constructor(unused: Int, number: Int, title: String, subtitle: String) {
        this.classId = 4
        this.subject = title
        this.handler = subtitle
        this.number = number
    }

    /**
     * Fixes classId 5 for a pointer callback, keeping the node, bar index and int state for
     * UsageBarsPick.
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
            0 -> StatusText(
                subject as CallManager.Ui,
                handler as Modifier,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            1 -> TileVideo(
                subject as MeetingManager,
                handler as MeetingManager.ViewSlot,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            2 -> Steps(
                subject as AssistantTurn,
                handler as MainActivityLambda12,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            3 -> AskList(
                subject as ArrayList<String>,
                handler as (Any?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            4 -> BlockTitle(
                subject as String,
                handler as String,
                input as Composer,
                updateChangedFlags(7),
                number,
            )
            5 -> {
                val change = input as PointerInputChange
                // Only the x coordinate of the change position is used; the y coordinate is
                // dropped.
                val x = change.position.x
                UsageBarsPick(
                    subject as SuspendingPointerInputModifierNode,
                    number,
                    handler as MutableIntState,
                    x,
                )
            }
            // handler here is a two-argument function, unlike the one-argument handlers of the
            // neighbouring branches.
            6 -> ViewerPicture(
                subject as ViewerImage,
                handler as (Any?, Any?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            7 -> HeadedCodeBlock(
                subject as MdBlock.Code,
                handler as (Any?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            8 -> CodeBlock(
                subject as String,
                handler as (Any?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            9 -> AppProcess.ReactionPickRow(
                subject as Set<String>,
                handler as (Any?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            10 -> AppAnnouncementList(
                subject as AppAnnouncementBoard,
                handler as () -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            11 -> FileChooser(
                subject as FileChooseRequest,
                handler as () -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            12 -> MediaPicker(
                subject as MediaPickRequest,
                handler as (Any?) -> Unit,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            // Any classId outside 0 to 13 falls through to ConfirmSheet below, which needs a
            // VerifyPanel.Confirm subject.
            13 -> ProveSheet(
                subject as VerifyPanel.Prove,
                handler as VerifyFlow,
                input as Composer,
                updateChangedFlags(number or 1),
            )
            else -> ConfirmSheet(
                subject as VerifyPanel.Confirm,
                handler as VerifyFlow,
                input as Composer,
                updateChangedFlags(number or 1),
            )
        }
    }
}
