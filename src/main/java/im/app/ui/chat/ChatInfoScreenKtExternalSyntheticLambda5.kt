/*
 * Runs one of ten no-argument actions that share a captured id and two objects, argument and
 * target, whose types depend on classId. The actions launch a history clear, centre a map on a
 * shared spot, clear a state before forwarding the id, open a file preview for an assistant
 * attachment or artifact, confirm a batch of assistant actions, find a message's list position,
 * seek playback, join a meeting, or change a member's role. Each branch casts argument and target
 * to the types it expects. A classId paired with the wrong objects therefore fails with a
 * ClassCastException only when the action runs.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import im.app.AccountSession
import im.app.locshare.Spot
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.assistant.confirmAllBatches
import im.app.ui.components.Toasts
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.Playback
import im.app.ui.meeting.MeetingEntry
import im.app.ui.orgadmin.OrgAdminNav
import im.core.presentation.TimelineItem
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantArtifact
import im.core.protocol.AssistantAttachment
import im.core.protocol.FileContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers that capture two objects and an id; classId picks the handler.
class ChatInfoScreenKtExternalSyntheticLambda5 : Function0<Any?> {
    val classId: Int
    val id: Long
    val argument: Any?
    val target: Any?

    constructor(id: Long, session: AccountSession, nav: OrgAdminNav) {
        // This constructor always selects the role branch, which is the else case.
        this.classId = 9
        this.id = id
        this.argument = session
        this.target = nav
    }

    /**
     * The two general constructors differ only in parameter order, and both store the given
     * classId unchanged.
     */
    constructor(target: Any?, id: Long, argument: Any?, classId: Int) {
        this.classId = classId
        this.target = target
        this.id = id
        this.argument = argument
    }

    constructor(target: Any?, argument: Any?, id: Long, classId: Int) {
        this.classId = classId
        this.target = target
        this.argument = argument
        this.id = id
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // The clear runs in the captured scope, so it is cancelled together with that
                // scope. clearHistory reports success or failure itself with a toast.
                val session = argument as AccountSession
                (target as CoroutineScope).launch { clearHistory(session, id) }
                return Unit
            }
            1 -> {
                // The id is looked up in the spot map. A missing entry or a null value shows the
                // location toast instead of moving the camera.
                val spot = (target as Map<*, *>)[id] as Spot?
                if (spot == null) {
                    Toasts.show("暂时无法获取你的位置，请稍后再试")
                } else {
                    val update = CameraUpdateFactory.newLatLng(LatLng(spot.latitude, spot.longitude))
                    (argument as AMap).animateCamera(update)
                }
                return Unit
            }
            // The state is reset before the handler runs, so the handler already sees it as null.
            2 -> {
                (argument as MutableState<Any?>).value = null
                (target as Function1<Long, Any?>).invoke(id)
                return Unit
            }
            // The attachment's url, name and size are serialised as FileContent JSON. That JSON
            // and the id go into the last two slots of FilePreviewArgs, and the first three fields
            // are always 0. Branch 4 does the same for an artifact.
            3 -> {
                val attach = argument as AssistantAttachment
                val json = FileContent(attach.url, attach.name, attach.size).toJson().toString()
                (target as Function1<FilePreviewArgs, Any?>).invoke(FilePreviewArgs(0L, 0L, 0L, id, json))
                return Unit
            }
            4 -> {
                val artifact = argument as AssistantArtifact
                val json = FileContent(artifact.url, artifact.name, artifact.size).toJson().toString()
                (target as Function1<FilePreviewArgs, Any?>).invoke(FilePreviewArgs(0L, 0L, 0L, id, json))
                return Unit
            }
            5 -> {
                val model = target as AssistantViewModel
                val listed = argument as List<AssistantAction>
                val batching = model.batching
                // A card id that is already in batching means a confirm is in flight, so repeated
                // taps do nothing.
                if (!batching.contains(id)) {
                    val turn = model.turns.firstOrNull { it.id == id }
                    // Pending, non-dangerous actions of the turn that were listed on the card
                    val matching = if (turn != null) {
                        val ids = listed.map { it.id }.toSet()
                        turn.actions.filter { ids.contains(it.id) && it.state == "pending" && !it.danger }
                    } else {
                        null
                    }
                    // Actions already being acted on are dropped. Example: the card lists a, b and
                    // c; in the turn, a is pending, b is done and c is pending but dangerous. With
                    // acting empty this leaves only a. If the turn is not found the list is empty
                    // and the toast shows.
                    val pending = (matching ?: emptyList()).filter { !model.acting.contains(it.id) }
                    if (pending.isEmpty()) {
                        Toasts.show("这张卡片已经失效")
                        return Unit
                    }
                    // The id is marked before the launch, so a second tap during confirmAllBatches hits
                    // the check above.
                    batching.add(id)
                    model.viewModelScope.launch { model.confirmAllBatches(ArrayList(pending), id) }
                    return Unit
                }
                return Unit
            }
            6 -> {
                val items = (argument as MutableState<ChatUi>).value.items
                val iterator = items.asReversed().iterator()
                // Position of the message with this sequence number, counted from the newest item
                var i = 0
                while (true) {
                    if (!iterator.hasNext()) {
                        i = -1
                        break
                    }
                    val item = iterator.next()
                    // Only a Bubble or a Notice whose message has this msgSeq stops the scan; any
                    // other item just advances i.
                    if (if (item is TimelineItem.Bubble) item.message.msgSeq != id else item !is TimelineItem.Notice || item.message.msgSeq != id) {
                        i++
                    } else {
                        break
                    }
                }
                // The index is returned only when the list currently lays out more items than it;
                // otherwise, or when nothing matched, the result is -1. Example: items with seq 1,
                // 2 and 3 and id 2 give i = 1, which is returned if totalItemsCount is at least 2.
                return if (i >= 0 && (target as LazyListState).layoutInfo.totalItemsCount > i) i else -1
            }
            7 -> {
                val state = target as MutableState<Float?>
                val fraction = state.value
                if (fraction != null) {
                    // id scales the fraction into a position. Example: fraction 0.25 with id
                    // 200000 seeks to 50000. A non-positive id skips the seek, but the state is
                    // still cleared.
                    if (id > 0L) {
                        (argument as Playback).seekTo((fraction * id).toLong())
                    }
                }
                state.value = null
                return Unit
            }
            8 -> {
                (argument as MutableState<Any?>).value = null
                (target as MeetingEntry).joinById(id)
                return Unit
            }
            else -> {
                // Nothing happens when the id is the session user's own, so the role action is
                // never triggered for oneself.
                if (id != (argument as AccountSession).userId) {
                    (target as OrgAdminNav).role(id)
                }
                return Unit
            }
        }
    }
}
