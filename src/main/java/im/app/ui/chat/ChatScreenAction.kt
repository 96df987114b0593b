/*
 * Runs one of several click actions, picked by classId, when invoked with no arguments. The three
 * untyped slots are cast to different types in each branch, so each caller must pass exactly the
 * types its branch expects or invoke throws ClassCastException. The branches toggle message or
 * drive-file selection, pick an assistant task, pass a mention candidate through a sheet
 * dismissal, open a file preview, open a drive folder, cancel a transfer, or join or flag a
 * meeting.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import im.app.AccountSession
import im.app.meeting.MeetingBoard
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.Toasts
import im.app.ui.drive.DriveNav
import im.app.ui.drive.Level
import im.app.ui.drive.openDriveFile
import im.app.ui.media.FilePreviewArgs
import im.app.ui.meeting.MeetingEntry
import im.core.model.DriveTransfer
import im.core.presentation.MeetingSelfState
import im.core.presentation.MentionCandidates
import im.core.presentation.TimelineItem
import im.core.protocol.AssistantTask
import im.core.protocol.ChatRecordItem
import im.core.protocol.DriveNode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler shared by several screens; classId selects which action runs.
class ChatScreenAction(
    private val item: Any?,
    private val vm: Any?,
    private val selectedDelegate: Any?,
    private val classId: Int,
) : () -> Unit {

    /**
     * Passes state1 as vm and state as selectedDelegate, so branch 1 clears the flag in state and
     * stores the task in state1.
     */
    constructor(
        task: AssistantTask,
        state: MutableState<Boolean>,
        state1: MutableState<AssistantTask?>,
    ) : this(task, state1, state, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                val bubble = item as TimelineItem.Bubble
                val msg = bubble.message
                val narrowed = selectedDelegate as MutableState<List<Long>>
                val value = narrowed.value
                val selectedId = msg.localId
                // An id that is already selected is always removed, even at the cap; a new id is
                // refused once 100 are selected. For example, with 100 ids selected a new id only
                // sets the notice, and the unchanged list is assigned back.
                val updated = if (value.contains(selectedId)) {
                    narrowed.value - selectedId
                } else if (narrowed.value.size >= 100) {
                    (vm as ChatViewModel).notice.setValue("最多选择 100 条")
                    narrowed.value
                } else {
                    narrowed.value + selectedId
                }
                narrowed.value = updated
            }

            1 -> {
                (selectedDelegate as MutableState<Boolean>).value = false
                (vm as MutableState<AssistantTask?>).value = item as AssistantTask
            }

            2 -> {
                val candidate = selectedDelegate as MentionCandidates.Candidate
                // onPick is not called here; it is handed to dismiss as the callback.
                val onPick = vm as (MentionCandidates.Candidate) -> Unit
                (item as ImBottomSheetScope).dismiss { onPick(candidate) }
            }

            3 -> {
                val record = vm as ChatRecordItem
                // The preview carries only the sender, the timestamp, the content text and the
                // identity string; the ids and sizes are zero.
                val identity = selectedDelegate as String
                (item as (FilePreviewArgs) -> Unit).invoke(
                    FilePreviewArgs(
                        0L,
                        0L,
                        record.senderId,
                        record.ts,
                        record.content.toString(),
                        senderName = identity,
                        inRecord = true,
                    )
                )
            }

            4 -> {
                val node = item as DriveNode
                val nodeId = node.nodeId
                if (node.isFolder) {
                    (vm as SnapshotStateList<Level>).add(Level(nodeId, node.name))
                } else {
                    // A null selection makes taps on files do nothing.
                    val selection = selectedDelegate as MutableList<DriveNode>?
                    if (selection != null) {
                        val index = selection.indexOfFirst { t -> t.nodeId == nodeId }
                        // Deselection is checked first, so a file that is already chosen can
                        // always be dropped. 104_857_600 bytes is 100 × 1024 × 1024, and a tenth
                        // file is refused once 9 are chosen.
                        if (index >= 0) {
                            selection.removeAt(index)
                        } else if (node.size > 104_857_600L) {
                            Toasts.show("超过 100 MB 的文件不能发到聊天，请用分享")
                        } else if (selection.size >= 9) {
                            Toasts.show("最多选择 9 个文件")
                        } else {
                            selection.add(node)
                        }
                    }
                }
            }

            5 -> {
                // Seeds the selection with this node only when no set exists yet; an existing set
                // is left as it is.
                if (item as Set<Long>? == null) {
                    (selectedDelegate as MutableState<Set<Long>?>).value = setOf((vm as DriveNode).nodeId)
                }
            }

            6 -> {
                val node = item as DriveNode
                if (node.isFolder) {
                    (vm as DriveNav).openFolder(node)
                } else {
                    openDriveFile(selectedDelegate as (FilePreviewArgs) -> Unit, node)
                }
            }

            7 -> {
                val transfer = vm as DriveTransfer
                val session = selectedDelegate as AccountSession
                (item as CoroutineScope).launch {
                    session.drive.transfers.cancel(transfer.taskId)
                }
            }

            else -> {
                val active = item as MeetingBoard.ActiveItem
                val meetingId = active.meeting.meetingId
                // A removed participant is not rejoined; the meeting id is stored in the state
                // instead.
                if (active.self == MeetingSelfState.REMOVED) {
                    (selectedDelegate as MutableState<Long?>).value = meetingId
                } else {
                    (vm as MeetingEntry).joinById(meetingId)
                }
            }
        }
    }
}
