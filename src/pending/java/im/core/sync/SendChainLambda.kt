/*
 * Bundles several unrelated one-argument callbacks into one function object, and an integer
 * selector chooses which body runs. The bodies release a send-chain tail, start a group call, fill
 * lazy list rows for a day list or an album, and build a login screen holder. The three captured
 * values and the Long are stored untyped and cast back inside each branch, so a caller must pair
 * the selector with matching value types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.core.sync

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.lifecycle.viewmodel.CreationExtras
import im.app.AccountSession
import im.app.call.CallActivity
import im.app.call.CallManager
import im.app.call.startGroupCall
import im.app.ui.calendar.driveChangeRowItem
import im.app.ui.calendar.eventRowItem
import im.app.ui.chat.StickerPageContentItems
import im.app.ui.chat.StickerPageKeyItems
import im.app.ui.media.AlbumListContentItems
import im.app.ui.scan.ScanLeaveHolder
import im.app.ui.scan.WebLoginScreenLambda
import im.app.ui.theme.ImColors
import im.core.model.CalendarEvent
import im.core.protocol.DriveChange
import im.core.protocol.CallParticipant
import im.data.network.AppApi
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/** Merged single-argument lambdas; [classId] picks which body [invoke] runs. */
class SendChainLambda private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val id: Long,
) : (Any?) -> Any? {

    /**
     * Always selects the group-call branch, with the session, media string and invited ids placed
     * in the slots that branch reads.
     */
    constructor(session: AccountSession, id: Long, s: String, list: List<*>) : this(
        1,
        session,
        s,
        list,
        id,
    )

    /**
     * Differs from the next constructor only in where id sits among the arguments; both orders
     * fill the same fields.
     */
    constructor(first: Any?, second: Any?, id: Long, third: Any?, classId: Int) : this(
        classId,
        first,
        second,
        third,
        id,
    )

    constructor(first: Any?, second: Any?, third: Any?, id: Long, classId: Int) : this(
        classId,
        first,
        second,
        third,
        id,
    )

    /**
     * Nothing checks classId against the stored values, so a mismatched pairing throws
     * ClassCastException at call time.
     */
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> {
                val done = second as CompletableDeferred<Unit>
                val u = Unit
                val prevTail = first as Deferred<*>?
                val self = third as SendChain
                val k = id
                // With no earlier tail the slot is finished at once; otherwise finishing and
                // cleanup are deferred until the earlier deferred completes.
                when (prevTail) {
                    null -> {
                        done.complete(u)
                        // The two-argument remove drops entry k only while it still maps to this
                        // deferred, so a newer tail stored under the same key survives.
                        (self.tails as ConcurrentHashMap<Long, Any>).remove(k, done)
                    }
                    else -> {
                        val cleanup = { _: Throwable? -> done.complete(u); (self.tails as ConcurrentHashMap<Long, Any>).remove(k, done); Unit }
                        prevTail.invokeOnCompletion(cleanup)
                    }
                }
                u
            }

            1 -> {
                val flag = p1 as Boolean
                val calls = (first as AccountSession).calls
                val media = second as String
                val userIds = third as List<Number>
                val inflightCid = id
                when {
                    // Branches are checked in order, so a blocking meeting silently wins over the
                    // busy toast.
                    calls.blockedByMeeting() -> {}
                    calls.active->{
                        im.app.ui.components.Toasts.show("你正在通话中")
                    }
                        else -> {
                        // Any pending closer is cancelled and the state is reset before the epoch
                        // is bumped, so the new attempt starts fresh.
                        calls.closer?.cancel()
                        calls.fresh()
                        // The pre-incremented epoch is captured as token; for example, epoch 4
                        // becomes 5 and the request carries 5.
                        val token = ++calls.epoch
                        val selfId = calls.selfId
                        val selfpeer = CallParticipant(userId = selfId, state = "joined")
                        // Every invited user starts ringing, invited by the local user.
                        val uids = userIds.map { uid -> CallParticipant(userId = uid.toLong(), state = "ringing", inviterId = calls.selfId) }
                        // The local user comes first, as joined; with ids [7, 9] the list is self,
                        // 7, 9, with 7 and 9 ringing.
                        val initialParticipants = listOf(selfpeer) + uids

                        // The camera is on unless the media is video and flag is false: audio
                        // gives true either way, and video with flag true also gives true.
                        val p = CallManager.Ui(
                            0L,
                            inflightCid,
                            0L,
                            "",
                            media,
                            true,
                            CallManager.Phase.STARTING,
                            true,
                            cameraOff = !(flag || media != "video"),
                            group = true,
                            participants = initialParticipants,
                        )
                        calls._state.value = p
                        CallActivity.open(calls.context)
                        calls.startService(p, connected = false)
                        // The request is tagged with this attempt's epoch so stale replies can be ignored.
                        calls.inflightRequest = calls.scope.launch{
                            calls.startGroupCall(inflightCid, media, userIds.map { it.toLong() }, token)
                        }
                    }
                }
                Unit
            }

            2 -> {
                val content = p1 as LazyListIntervalContent
                val key = { e: Any? -> (e as CalendarEvent).eventId }
                val list = first as List<*>
                val size = list.size
                val keys = StickerPageKeyItems(key, list, 8)
                val contentTypes = StickerPageContentItems(list, 8)
                val date = second as LocalDate
                val function = third as (Any?) -> Any?
                val k = id
                // The row count equals the list size, keys and content types come from helpers
                // over the same list, and each row renders through eventRowItem with the date, id
                // and callback.
                content.items(size, keys, contentTypes) { i -> eventRowItem(i, list as List<CalendarEvent>, date, k, function as (Long?) -> Unit) }
                Unit
            }

            3 -> {
                val content = p1 as LazyListIntervalContent
                val list = first as List<*>
                val size = list.size
                val contentTypes = AlbumListContentItems(list, 4)
                val colors = second as ImColors
                val function = third as (Any?) -> Any?
                val k = id
                val lambda: @Composable LazyItemScope.(Int) -> Unit = { i -> driveChangeRowItem(i, list as List<DriveChange>, colors, function as (Long) -> CharSequence, k) }
                // Unlike the day list, no key function is passed, so rows fall back to the lazy
                // list's default position-based keys.
                content.items(size, null, contentTypes, lambda)
                Unit
            }
            else -> {
                // The cast only checks the argument type; the extras are not used any further.
                p1 as CreationExtras
                val session = first as AccountSession
                val s = third as String
                val api = second as AppApi
                val l = id
                val providerFactory = WebLoginScreenLambda(session, api, l, s)
                // Returns a holder wrapping the factory built from the session, api, id and
                // string.
                ScanLeaveHolder(false, providerFactory)
            }
        }
    }
}
