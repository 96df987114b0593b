/*
 * Runs one of many small callbacks, picked by the classId fixed at construction, each casting the
 * single captured object and the call argument to the types that branch expects. Some branches
 * compute and return a new value from the argument, such as a filtered list, a key or an id match.
 * Others change state on the captured object and return Unit. A classId that does not fit the
 * captured type fails with a ClassCastException on the first invoke, and any id not listed falls
 * through to drawing the captured ContentDrawScope's content.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app

import android.media.AudioManager
import android.webkit.WebView
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.room.RoomConnectionManager
import androidx.sqlite.db.SupportSQLiteDatabase
import coil3.disk.DiskLruCache
import im.app.media.AudioPlayer
import im.app.media.StorageSpace
import im.app.notify.MessageNotifier
import im.app.ui.assistant.AttachmentDraft
import im.app.ui.chat.DismissDrag
import im.app.ui.chat.LinkHit
import im.app.ui.chat.OverlayHits
import im.app.ui.chat.QuickPhraseRepo
import im.app.ui.chat.TextSelectState
import im.app.ui.chat.VideoControls
import im.app.ui.container.ContainerController
import im.app.ui.container.Phase
import im.app.ui.drive.DriveNav
import im.core.model.ReactionCount
import im.core.presentation.Calendars
import im.core.presentation.ConversationOrder
import im.core.presentation.DownloadRecord
import im.core.presentation.MessageReminder
import im.core.presentation.NameResolver
import im.core.presentation.OrgTree
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantTask
import im.data.network.AccountSessionStore
import im.data.network.ImHttp
import im.data.network.SavedAccount
import im.data.network.SavedAccounts
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared body for several small lambdas; [classId] selects which one runs on [captured]. */
class AppGraphExternalSyntheticLambda0(
    @JvmField val captured: Any?,
    @JvmField val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> return withoutAccount(o as SavedAccounts)
            1 -> return attachDatabase(o as SupportSQLiteDatabase)
            // The argument is ignored here; only the captured cache is changed.
            2 -> return markJournalErrors()
            3 -> return pushDownload(o as List<*>)
            4 -> return createHttp(o as AccountSessionStore)
            5 -> return setEarpiece(o as Boolean)
            6 -> return (captured as StorageSpace).keepInCache(o as File)
            // Looks up a title by the Long argument in failTitles and falls back to a fixed title
            // when no entry exists.
            7 -> return (captured as MessageNotifier).failTitles[o as Long] ?: "聊天"
            8 -> {
                // The clock is read once, so every reminder is compared against the same instant.
                val now = System.currentTimeMillis()
                val saved = captured as MessageReminder
                val kept = ArrayList<MessageReminder>()
                for (element in o as List<*>) {
                    val it = element as MessageReminder
                    // Any reminder with the same cid and seq as the saved one is dropped, so
                    // saving replaces rather than duplicates it; of the rest only future ones
                    // survive, e.g. with now=1000 a reminder at 900 goes and one at 1500 stays.
                    if (it.cid != saved.cid || it.seq != saved.seq) {
                        if (it.at > now) {
                            kept.add(it)
                        }
                    }
                }
                // The saved reminder is added even if its own time has passed; the cap of 100 is
                // applied after sorting, so entries sorted last are lost.
                return (kept + saved).sortedWith(ConversationOrder(26)).take(100)
            }
            // Matches by id only; the other fields of the two memories are not compared.
            9 -> return (o as AssistantMemory).id == (captured as AssistantMemory).id
            10 -> return (o as AssistantSession).id == (captured as AssistantSession).id
            11 -> return replaceTask(o as AssistantTask)
            12 -> {
                @Suppress("UNCHECKED_CAST")
                val block = o as suspend () -> Unit
                (captured as CoroutineScope).launch { block() }
                return Unit
            }
            13 -> return (o as AttachmentDraft).key == (captured as AttachmentDraft).key
            // Builds a key from the group title and the Long argument, e.g. title "A" and 7 give
            // "A-7".
            14 -> return (captured as Calendars.AttendeeGroup).title + "-" + (o as Long)
            15 -> return (captured as NameResolver).name(o as Long)
            16 -> {
                setTextCoords(o as LayoutCoordinates)
                return Unit
            }
            17 -> {
                setSelectCoords(o as LayoutCoordinates)
                return Unit
            }
            18 -> {
                setDismissHeight(o as IntSize)
                return Unit
            }
            19 -> {
                toggleControls()
                return Unit
            }
            20 -> {
                updatePhrases(o as String)
                return Unit
            }
            21 -> {
                val semantics = o as SemanticsConfiguration
                val count = captured as ReactionCount
                val emoji = count.emoji
                val label = OrgTree.label(emoji)
                // When the emoji's label is empty its glyph is used instead, followed by the count
                // and a fixed suffix.
                semantics.contentDescription =
                    (if (label.length == 0) OrgTree.glyph(emoji) else label) + " " + count.count + " \u4eba"
                return Unit
            }
            22 -> {
                setMenuRect(o as Rect)
                return Unit
            }
            23 -> {
                val offset = o as Offset
                rememberOffset(offset)
                // Stores the offset in the shared ref and returns it unchanged, so the value
                // passes straight through.
                return offset
            }
            24 -> {
                val view = o as WebView
                // Per android.view.View, 4 is INVISIBLE and 0 is VISIBLE, so the WebView keeps its
                // layout space but stays hidden until the phase is Loaded.
                view.visibility =
                    if ((captured as Phase) != Phase.Loaded) 4 else 0
                return Unit
            }
            25 -> {
                // The argument is only type-checked; the result is always the captured value,
                // which may be null.
                o as Long
                return captured as Long?
            }
            26 -> return captured as PreviewView
            27 -> {
                val canvas = o as DrawScope
                // The line travels from 18% to 62% of the height: start is the top and end is the
                // distance, so for height 1000 start is 180, end is 440 and progress 0.5 gives
                // y=400.
                val start = canvas.size.height * 0.18f
                val end = canvas.size.height * 0.62f - start
                val progress = captured as InfiniteTransition.TransitionAnimationState<*, *>
                val y = (progress.value as Number).toFloat() * end + start
                // Alpha fades in over the first 15% of progress and out over the last 15%, e.g.
                // 0.075 gives 0.5 and 0.95 gives about 0.33.
                val alpha = if ((progress.value as Number).toFloat() < 0.15f) {
                    (progress.value as Number).toFloat() / 0.15f
                } else if ((progress.value as Number).toFloat() > 0.85f) {
                    (1.0f - (progress.value as Number).toFloat()) / 0.15f
                } else {
                    1.0f
                }
                // Transparent at both ends with a white middle whose opacity is at most 0.85; the
                // infinite end x stretches the gradient across the drawn width.
                val brush = Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = alpha * 0.85f), Color.Transparent),
                    start = Offset(0.0f, 0.0f),
                    end = Offset(Float.POSITIVE_INFINITY, 0.0f),
                )
                // The line is 2dp tall and 76% wide, starting 12% from the left, so it is centred
                // horizontally.
                canvas.drawRect(
                    brush,
                    topLeft = Offset(canvas.size.width * 0.12f, y),
                    size = Size(canvas.size.width * 0.76f, with(canvas) { 2.dp.toPx() }),
                )
                return Unit
            }
            28 -> {
                openAncestor(o as Long)
                return Unit
            }
            else -> {
                (captured as ContentDrawScope).drawContent()
                return Unit
            }
        }
    }

    /**
     * Returns whatever SavedAccounts.without gives for the captured account's id.
     */
    private fun withoutAccount(s: SavedAccounts): Any {
        return s.without((captured as SavedAccount).accountId)
    }

    private fun attachDatabase(db: SupportSQLiteDatabase): Any {
        (captured as RoomConnectionManager).supportDatabase = db
        return Unit
    }

    private fun markJournalErrors(): Any {
        (captured as DiskLruCache).hasJournalErrors = true
        return Unit
    }

    /**
     * Moves the tapped record to the front: any record with the same id is removed, the tapped one
     * is prepended and the list is capped at 500, e.g. [B, A, C] with A tapped becomes [A, B, C].
     */
    private fun pushDownload(all: List<*>): Any {
        val tapped = captured as DownloadRecord
        val rest = ArrayList<DownloadRecord>()
        for (element in all) {
            val it = element as DownloadRecord
            if (it.id != tapped.id) {
                rest.add(it)
            }
        }
        return (listOf(tapped) + rest).take(500)
    }

    private fun createHttp(store: AccountSessionStore): Any {
        // The client takes its okHttp, server and device from the captured object and only the
        // session store from the argument.
        val accounts = captured as OtherAccounts
        return ImHttp(accounts.okHttp, accounts.server, accounts.device, store)
    }

    private fun setEarpiece(on: Boolean): Any {
        val player = captured as AudioPlayer
        // A request for the route already in use does nothing.
        if (on != player.earpiece) {
            if (on) {
                val am = player.context.getSystemService(AudioManager::class.java)
                if (am != null) {
                    // Keep the current route while a headset is plugged in.
                    for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        if (AudioPlayer.HEADSETS.contains(d.type)) {
                            // Returning here leaves earpiece unchanged, so a later request is
                            // checked again.
                            return Unit
                        }
                    }
                }
            }
            // The flag, audio route and proximity screen-off change together, before any restart,
            // so playback resumes on the new route.
            player.earpiece = on
            player.route(on)
            player.proximity.screenOff(on)
            val mp = player.player
            if (mp != null) {
                val id = player._playing.value
                if (id != null) {
                    val src = player.source
                    if (src != null) {
                        // If the position cannot be read, playback restarts from 0 instead of
                        // failing.
                        val pos = try {
                            mp.currentPosition
                        } catch (th: Throwable) {
                            0
                        }
                        // The restart needs a player, a playing id and a source; if start reports
                        // failure, the player is released.
                        player.stopPlayer()
                        if (!player.start(pos, id, src)) {
                            player.release()
                        }
                    }
                }
            }
        }
        return Unit
    }

    /**
     * Overwrites the first task with the same id in place; an unknown id leaves the list
     * unchanged, so tasks are never added.
     */
    private fun replaceTask(task: AssistantTask): Any {
        @Suppress("UNCHECKED_CAST")
        val list = captured as SnapshotStateList<AssistantTask>
        val it = list.iterator()
        var i = 0
        while (true) {
            if (!it.hasNext()) {
                i = -1
                break
            }
            if (it.next().id == task.id) {
                break
            }
            i++
        }
        val idx = i
        if (idx >= 0) {
            list[idx] = task
        }
        return Unit
    }

    private fun setTextCoords(at: LayoutCoordinates): Any {
        (captured as LinkHit).textCoords = at
        return Unit
    }

    private fun setSelectCoords(at: LayoutCoordinates): Any {
        val state = captured as TextSelectState
        state.coords = at
        // moved is bumped only while a range is set; with no range the new coordinates are stored
        // silently.
        if (state.range != null) {
            state.moved++
        }
        return Unit
    }

    private fun setDismissHeight(size: IntSize): Any {
        (captured as DismissDrag).height = size.height.toFloat()
        return Unit
    }

    private fun toggleControls(): Any {
        val controls = captured as VideoControls
        controls.visible = !controls.visible
        // touch is called both when the controls are shown and when they are hidden.
        controls.touch()
        return Unit
    }

    private fun updatePhrases(p: String): Any {
        (captured as QuickPhraseRepo).update(DownloadLogLambda(p, 5) as (List<String>) -> List<String>)
        return Unit
    }

    private fun setMenuRect(it: Rect): Any {
        (captured as OverlayHits).menu = it
        return Unit
    }

    private fun rememberOffset(offset: Offset): Any {
        val longRef = captured as Ref.LongRef
        // packedValue holds both coordinates in one Long, so the ref keeps the whole last offset.
        longRef.element = offset.packedValue
        return Unit
    }

    private fun openAncestor(it: Long): Any {
        (captured as DriveNav).openAncestor(it)
        return Unit
    }
}
