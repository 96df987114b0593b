/*
 * Implements ViewerVideoCallback, one function object that stands in for many unrelated
 * single-argument callbacks: video seeking, sending merged history, org member lists, card button
 * taps, permission refresh, assistant memory and cite handling, and a picked-media strip. Each
 * instance holds a classId and six untyped slots filled by one of its constructors. invoke
 * switches on classId, casts the argument and the slots that body needs, and runs it. Constructors
 * fill slots in their own orders and branches cast by position, so a mismatch only surfaces as a
 * ClassCastException when the callback fires.
 */
package im.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import im.app.AccountSession
import im.app.AppGraph
import im.app.media.MediaFiles
import im.app.media.MediaPermissions
import im.app.ui.assistant.AssistantMemoryCall
import im.app.ui.assistant.AssistantPageNav
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.Toasts
import im.app.ui.components.start
import im.app.ui.container.OrgMemberEmptyResult
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.container.OrgMemberPickerSheetTap
import im.app.ui.container.OrgNodeMemberRow
import im.app.ui.container.SelectionPickerUserRow
import im.app.ui.drive.DriveNav
import im.app.ui.drive.openDriveCard
import im.app.ui.favorite.FavoriteDetailCall
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.PickPreviewStripItem
import im.app.ui.theme.ImColors
import im.core.jsapi.OrgMemberChoice
import im.core.model.User
import im.core.presentation.AlbumImage
import im.core.presentation.CardButton
import im.core.presentation.InFlightKeys
import im.core.presentation.OrgPick
import im.core.presentation.PickSelection
import im.core.protocol.AssistantCite
import im.core.protocol.AssistantMemory
import im.core.protocol.ChatRecordContent
import im.core.protocol.FileContent
import im.core.sync.ExpiredFilesMark
import im.core.sync.SendChain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Single-argument callbacks shared by several screens; classId picks which body runs.
class ViewerVideoCallback private constructor(
    private val classId: Int,
    private val slot0: Any?,
    private val slot1: Any?,
    private val slot2: Any?,
    private val slot3: Any?,
    private val slot4: Any?,
    private val slot5: Any?
) : (Any?) -> Unit {
    /**
     * Every branch casts unchecked, so the argument and slots must match what that branch expects,
     * or the call throws.
     */
    override operator fun invoke(it: Any?) {
        when (classId) {
            0 -> {
                // The argument is a 0..1 fraction of the duration. For example, 0.25 of a 80000 ms
                // duration gives position 20000.
                val fraction = it as Float
                (slot1 as MutableState<Float?>).value = null
                val position = (fraction * (slot2 as MutableLongState).longValue).toLong()
                (slot3 as MutableLongState).longValue = position
                (slot4 as MutableState<ExoPlayer?>).value?.seekTo(position)
                val endedState = slot5 as MutableState<Boolean>
                // A seek moves away from the end, so a set ended flag is cleared; it is only
                // written when it is true.
                if (endedState.value) {
                    endedState.value = false
                }
                (slot0 as VideoControls).touch()
            }

            // The argument is the comment typed with the forward, and slot1 is reset to null
            // before sending.
            3 -> {
                val comment = it as String
                (slot1 as MutableState<String?>).value = null
                val session = slot0 as AccountSession
                val picked = slot4 as List<*>
                val toColleagues = slot3 as List<*>
                val onFinished = slot5 as () -> Unit
                val content = slot2 as ChatRecordContent
                // Main.immediate starts the send at once when already on the main thread, on the
                // session's scope rather than a screen's scope.
                session.scope.launch(Dispatchers.Main.immediate) {
                    ForwardFlow.sendMergedHistory(
                        picked,
                        onFinished,
                        content,
                        session,
                        toColleagues,
                        comment
                    )
                }
            }

            // Fills a lazy list with org nodes and then users. Keys must be unique across the
            // whole list, so "empty", node ids and user uids must not collide.
            4 -> {
                it as LazyListScope
                val nodes = slot0 as ArrayList<OrgNode>
                val users = slot1 as ArrayList<User>
                // The placeholder row is added only when both lists are empty; the two item groups
                // below then add nothing.
                if (nodes.isEmpty() && users.isEmpty()) {
                    it.item(key = "empty") { OrgMemberEmptyResult() }
                }
                val pick = slot4 as OrgPick
                val onNode = slot5 as (OrgNode) -> Unit
                it.items(
                    count = nodes.size, key = { index -> nodes[index].id },
                    itemContent = { index ->
                        OrgNodeMemberRow(nodes[index], pick, onNode)
                    })
                val colors = slot2 as ImColors
                val onUser = slot3 as (User) -> Unit
                it.items(
                    count = users.size, key = { index -> users[index].uid },
                    itemContent = { index ->
                        SelectionPickerUserRow(users[index], colors, onUser)
                    })
            }

            // Handles a tapped card button according to its tap kind.
            6 -> {
                val context = slot0 as Context
                val files = slot5 as MediaFiles
                val button = it as CardButton
                when (button.tap) {
                    // A missing handler activity and any other launch failure each get their own
                    // toast.
                    Tap.Url -> try {
                        start(context, files.browseIntent(button.url))
                    } catch (ignored: ActivityNotFoundException) {
                        Toasts.show("没有可以打开链接的应用")
                    } catch (e: Exception) {
                        Toasts.show("打开链接失败")
                    }

                    Tap.QuickSend -> {
                        val keys = slot1 as InFlightKeys
                        // The boolean from add gates the request: if the appId is not added, no
                        // second FavoriteDetailCall starts for it. The same keys object is passed
                        // into that call.
                        if (keys.keys.add(button.appId)) {
                            val session = slot2 as AccountSession
                            val onSent = slot3 as Function2<*, *, *>
                            (slot4 as CoroutineScope).launch {
                                FavoriteDetailCall(session, button, onSent, keys)
                            }
                        }
                    }

                    // Card and Open taps do nothing here.
                    Tap.Card -> Unit
                    Tap.Open -> Unit
                    Tap.Unknown -> Toasts.show("该操作需要升级客户端")
                }
            }

            // Re-reads media access and video readability from AppGraph, then flips slot5 on and
            // slot2 off.
            7 -> {
                val context = slot0 as Context
                (slot1 as MutableState<MediaPermissions.Access?>).value = AppGraph.access(context)
                (slot4 as MutableState<Boolean>).value = AppGraph.videoReadable(context)
                (slot5 as MutableState<Boolean>).value = true
                (slot2 as MutableState<Boolean>).value = false
                (slot3 as MutableIntState).intValue++
            }

            // Slots follow the constructor below that takes Options: choice state in slot1,
            // request in slot2, onDone in slot3, busy state in slot4 and sheet scope in slot5.
            5 -> {
                OrgMemberPickerSheetTap(
                    slot0 as OrgMemberChoice.Options,
                    slot5 as ImBottomSheetScope,
                    slot2 as OrgMemberPickRequest,
                    slot3 as () -> Unit,
                    slot1 as MutableState<OrgMemberChoice?>,
                    slot4 as MutableState<Boolean>,
                    it as User
                )
            }

            // The argument is the assistant memory acted on. It is wrapped with the chain, the
            // memory list and the long state from the SendChain constructor.
            1 -> {
                val mark = ExpiredFilesMark(
                    slot0 as SendChain,
                    it as AssistantMemory,
                    slot1 as SnapshotStateList<AssistantMemory>,
                    slot2 as MutableLongState
                )
                val onDone = slot5 as () -> Unit
                val busyState = slot3 as MutableIntState
                (slot4 as CoroutineScope).launch {
                    // The false flag and the busy counter are passed straight through, and the
                    // call runs in the scope held in slot4.
                    AssistantMemoryCall(mark, onDone, false, busyState)
                }
            }

            // Routes an assistant citation by its kind string; kinds other than the four listed do
            // nothing.
            2 -> {
                it as AssistantCite
                val msgSeq = it.msgSeq
                val kind = it.kind
                val url = it.url
                val cid = it.cid
                val onPreview = slot1 as (FilePreviewArgs) -> Unit
                // A message cite needs cid > 0 to open the chat; otherwise a toast is shown. A
                // file cite with an empty url falls back to the same message handling.
                when (kind) {
                    "message" -> if (cid > 0) (slot0 as AssistantPageNav).openChatAt(cid, msgSeq) else Toasts.show("原消息已不在")
                    "file" -> if (url.isNotEmpty()) {
                        // The preview receives a FileContent JSON string. Its name falls back to
                        // the cite title when the name is empty, and the third argument is fixed
                        // at 0L.
                        onPreview(
                            FilePreviewArgs(
                                cid,
                                msgSeq,
                                0L,
                                it.time,
                                FileContent(
                                    url,
                                    it.name.ifEmpty { it.title }
                                ).toJson().toString(),
                                convName = it.convName
                            )
                        )
                    } else if (cid > 0) (slot0 as AssistantPageNav).openChatAt(cid, msgSeq) else Toasts.show("原消息已不在")

                    "kb" -> {
                        val scope = slot3 as CoroutineScope
                        // The last argument lets openDriveCard run suspend work by launching each
                        // block in the scope from slot3.
                        openDriveCard(
                            slot4 as AccountSession,
                            slot5 as DriveNav,
                            onPreview,
                            it.nodeId,
                            slot2 as Set<String>,
                            { block -> scope.launch { block() } }
                        )
                    }

                    "web" -> if (url.isNotEmpty()) (slot0 as AssistantPageNav).openWeb(url)
                }
            }

            else -> {
                // The default branch handles every classId not listed above. It adds one strip
                // item per picked id, keyed by the id, so ids must be distinct.
                it as LazyListScope
                val ids = (slot0 as PickSelection).ids
                val image = slot4 as AlbumImage
                val pagerState = slot3 as PagerState
                val map = slot1 as Map<*, *>
                val list = slot5 as List<*>
                val scope = slot2 as CoroutineScope
                it.items(
                    count = ids.size, key = { index -> ids[index] },
                    itemContent = { index ->
                        PickPreviewStripItem(ids[index], map, image, list, scope, pagerState)
                    })
            }
        }
    }

    /**
     * Video seek callback (classId 0); the slots follow the parameter order.
     */
    constructor(
        state: VideoControls,
        progressState: MutableState<Float?>,
        durMsState: MutableLongState,
        positionMsState: MutableLongState,
        exoPlayerState: MutableState<ExoPlayer?>,
        endedState: MutableState<Boolean>

    ) :
            this(
                0,
                state,
                progressState,
                durMsState,
                positionMsState,
                exoPlayerState, endedState
            )

    /**
     * Org member pick callback (classId 5). The parameters are placed in the slot order that
     * branch 5 casts, not in declaration order.
     */
    constructor(
        options: OrgMemberChoice.Options,
        sheetScope: ImBottomSheetScope,
        request: OrgMemberPickRequest,
        onDone: () -> Unit,
        choiceState: MutableState<OrgMemberChoice?>,
        busyState: MutableState<Boolean>
    ) :
            this(5, options, choiceState, request, onDone, busyState, sheetScope)

    /**
     * Assistant memory callback (classId 1). busyState goes to slot3 and the scope to slot4, ahead
     * of onDone.
     */
    constructor(
        chain: SendChain,
        memories: SnapshotStateList<AssistantMemory>,
        longState: MutableLongState,
        coroutineScope1: CoroutineScope,
        onDone: () -> Unit,
        busyState: MutableIntState

    ) :
            this(1, chain, memories, longState, busyState, coroutineScope1, onDone)

    /**
     * General constructor taking any classId. The arguments are reordered into slots: arg1→0,
     * arg2→1, arg5→2, arg6→3, arg3→4, arg4→5.
     */
    constructor(
        arg1: Any?,
        arg2: Any?,
        arg3: Any?,
        arg4: Any?,
        arg5: Any?,
        arg6: Any?,
        classValue: Int

    ) :
            this(classValue, arg1, arg2, arg5, arg6, arg3, arg4)


}
