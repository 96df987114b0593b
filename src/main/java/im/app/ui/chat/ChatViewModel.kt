/*
 * Drives one conversation screen. It reads the message window, gaps, conversation, group, members,
 * users and friend state from the account database and merges them into a single ChatUi state. Its
 * methods send text, files and media, load older history, locate a message by seq, favorite
 * messages, play voice messages and resolve mentions. The visible window grows through limit:
 * loadOlder and ensureLoaded raise it, and the window flow requeries with the new size. The init
 * blocks start sync, reaction watching and read marking on entry, and onCleared undoes the
 * active-chat and watcher registration.
 */
package im.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.flow.update
import im.app.ui.media.MediaPickRequest
import im.core.model.WorkbenchApp
import im.core.presentation.UnreadJump
import im.core.protocol.TextContent
import im.core.presentation.SummaryFormatter
import im.core.protocol.ServerSticker
import im.core.presentation.Place
import im.core.presentation.MessageReminder
import im.core.model.MessageGap
import im.core.model.ReactionCount
import im.core.presentation.MergePlan
import im.core.presentation.MenuAction
import im.app.ui.meeting.MeetingEntry
import im.app.ui.media.MediaPickResult
import im.core.presentation.LocateRetry
import im.core.model.GroupInfo
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.FilePickResult
import im.app.ui.drive.DriveNav
import im.core.presentation.ConversationOrder
import im.core.presentation.ChatRecords
import im.core.protocol.ChatRecordUser
import im.core.protocol.ChatRecordSource
import im.core.protocol.ChatRecordItem
import im.core.protocol.ChatRecordContent
import im.core.presentation.CardUi
import im.core.presentation.CardButton
import im.core.presentation.CalendarPrefill
import im.app.ui.assistant.AssistantNav
import im.core.model.AppMenuItem
import im.core.presentation.AddFriendAction
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import im.app.AccountSession
import im.app.media.AudioPlayer
import im.app.media.MediaException
import im.app.media.MediaFiles
import im.app.media.discardCameraSource
import im.app.media.prepareFile
import im.app.media.prepareImage
import im.app.ui.components.start
import im.core.model.ApiException
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.FavoriteInput
import im.core.model.GroupMember
import im.core.model.ImLog
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.Reactions
import im.core.model.User
import im.core.presentation.ChatInput
import im.core.presentation.Favorites
import im.core.presentation.GroupDisplayName
import im.core.presentation.GroupQr
import im.core.presentation.ImageAttachment
import im.core.presentation.Stickers
import im.core.presentation.InFlightKeys
import im.core.presentation.Locate
import im.core.presentation.LocateStep
import im.core.presentation.MentionCandidates
import im.core.presentation.MentionSpan
import im.core.presentation.MentionText
import im.core.presentation.MessageMenu
import im.core.presentation.NameResolver
import im.core.presentation.OrgTree
import im.core.presentation.TimeFormatter
import im.core.presentation.TimelineItem
import im.core.protocol.AudioContent
import im.core.protocol.ImageContent
import im.core.protocol.Mention
import im.core.protocol.ProtocolJson
import im.core.sync.FillGapResult
import im.core.sync.GroupResult
import im.core.sync.LoadOlderResult
import im.core.sync.SyncState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds the state of one conversation, cid, for the signed-in account. Property initializers and
 * init blocks run in declaration order, so window, members and ui exist before the second init
 * block starts sync work.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel internal constructor(
    val account: AccountSession,
    val media: MediaFiles,
    internal val player: AudioPlayer,
    val cid: Long,
) : ViewModel() {

    /**
     * Holds the last items list seen by bySeq and the map built from it. The map is reused only
     * while ui.value.items is that very same list instance.
     */
    private var bySeqCache: Pair<List<TimelineItem>, Map<Long, Message>>? = null

    /** 当前播放的未读语音（播完后可接着播下一条）；不满足条件时为 null。 */
    private var chaining: Long? = null

    /** 进入时 read_seq。 */
    private var entryReadSeq: Long = 0L

    /**
     * Set the first time mentionTokens finds an empty member list, so the background member load
     * starts at most once per view model.
     */
    private var membersRequested = false

    /**
     * The running loadOlder coroutine; while it is active, further loadOlder calls return early.
     */
    private var olderJob: Job? = null

    /** 播放请求序号：下载完成时只响应最新一次请求。 */
    internal var playRequest: Long = 0L

    /**
     * Holds a member list and the resolver built from it. memberResolver reuses the resolver while
     * ui.value.members is the same instance.
     */
    private var resolverCache: Pair<List<GroupMember>, NameResolver>? = null

    /** 当前登录用户（用于区分自己/对方发送）。 */
    val selfId: Long = account.userId

    /** 会话内消息时间格式。 */
    val time = TimeFormatter(ZoneId.systemDefault())

    /** 已拉入窗口的消息上限（条）；初始仅最新 50 条，加载更早消息或定位时调大。 */
    internal val limit = MutableStateFlow(50)

    /** 进入时读取的会话快照。 */
    internal val entryConv: Deferred<Conversation?> = viewModelScope.async { account.db.conversations.get(cid) }

    /** 进入时的跳转未读目标；null 表示无。 */
    val unreadJump = MutableStateFlow<UnreadJump.Pill?>(null)

    /**
     * Written by loadOlder, and by ensureLoaded when it pages older history.
     */
    internal val _olderState = MutableStateFlow<LoadOlderResult?>(null)

    /** 上一轮 loadOlder 的结果（用于显示错误消息）。 */
    val olderState: StateFlow<LoadOlderResult?> = _olderState.asStateFlow()

    /**
     * True only inside the loadOlder coroutine, and reset in finally, including on cancellation.
     */
    internal val _olderLoading = MutableStateFlow(false)

    /** 是否正在加载更多历史消息。 */
    val olderLoading: StateFlow<Boolean> = _olderLoading.asStateFlow()

    /** 一次性提示。 */
    val notice: ToastSink = ToastSink

    val refill = MutableStateFlow<MentionText?>(null)

    /** @ 成员选择请求。 */
    val mentionRequest = MutableStateFlow<MentionCandidates.Candidate?>(null)

    /** 当前引用的消息；发送后清空。 */
    val quote = MutableStateFlow<Quote?>(null)

    /** 按 [limit] 截取的最新消息窗口，订阅者间共享。 */
    internal val window: SharedFlow<Window>

    /** 当前窗口内的消息流。 */
    val messages: Flow<List<Message>>

    /** 群成员（供发送者昵称解析）；非群会话恒空。 */
    val members: Flow<List<GroupMember>>

    /** 聊天界面状态：由会话、消息窗口与断档、昵称、群信息、成员与输入状态合并而成。 */
    val ui: StateFlow<ChatUi>

    /**
     * Each new limit cancels the previous query through flatMapLatest and subscribes to the latest
     * n messages. shareIn with replay 1 lets messages, ui and growWindow share one query.
     * WhileSubscribed(5_000) keeps that query alive for five seconds after the last collector
     * leaves.
     */
    init {
        window = limit.flatMapLatest { n -> special<Window>(0, n) }
            .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), replay = 1)
        // Unwraps the shared window, so each collector gets the replayed latest list and then
        // live updates.
        messages = window.map { it.messages }
        val db = account.db
        @Suppress("UNCHECKED_CAST")
        val gaps = db.gaps.observe(cid) as Flow<List<MessageGap>>
        // Maps the conversation to its groupId, using 0 for non-group chats. distinctUntilChanged
        // stops ordinary conversation updates, such as a new title, from resubscribing to the
        // group row.
        val group = db.conversations.observe(cid)
            .map { conv -> conv?.takeIf { it.type == ConvType.GROUP }?.groupId ?: 0L }
            .distinctUntilChanged()
            .flatMapLatest { groupId -> special<GroupInfo?>(1, groupId) }
        // Reduces the user map to the directory ChatUi reads: users, id-to-name pairs and bots.
        val directory = account.users.map { users ->
            Directory(users, users.mapValuesTo(LinkedHashMap()) { it.value.name }, users.values.filter { it.isBot }.mapTo(HashSet()) { it.userId })
        }
        // Uses the same groupId derivation as group; a non-group conversation emits a single empty
        // list.
        members = db.conversations.observe(cid)
            .map { conv -> if (conv?.type == ConvType.GROUP) conv.groupId else 0L }
            .distinctUntilChanged()
            .flatMapLatest { groupId -> special<List<GroupMember>>(2, groupId) }
        // Ticks at midnight and when self's mute ends, so the mute text and its deadline stay
        // current.
        val now = flow<Long> { members.collect(ChatScreenCollector(this, this@ChatViewModel)) }
            .distinctUntilChanged()
            .flatMapLatest { until -> special<Long>(3, until) }
        // Emits null until the friend list reports synced, so ChatUiCombiner never receives a
        // partial map.
        val friends = combine(account.friendMap, account.friends.synced) { friendMap, synced ->
            if (synced) friendMap else null
        }
        // Pairs window and gaps so the five-source combine below can take them as one destructured
        // value.
        val timeline = combine(window, gaps) { w, gapList -> w to gapList }
        val extras = combine(
            members,
            friends,
            db.friends.observeRequests(),
            account.selfTenantId,
            now,
            ::toExtra,
        )
        // Any of the five sources re-emitting rebuilds the whole ChatUi, including the timeline
        // build, which is why flowOn moves the work to Dispatchers.Default. Until the first
        // emission, subscribers see the placeholder initialValue with ChatInput.Enabled.
        val combiner = ChatUiCombiner(this)
        ui = combine(
            db.conversations.observe(cid),
            timeline,
            directory,
            group,
            extras,
        ) { conv, timelineRaw, dir, grp, ext -> combiner(conv, timelineRaw, dir, grp, ext) }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                initialValue = ChatUi(
                    null, null, "", emptyList(), false, emptyMap(), emptyList(), ChatInput.Enabled,
                    false, false, 0L, emptySet(), false, null, false,
                ),
            )
    }

    /**
     * Reaction map for this conversation; it stays empty until the database emits.
     */
    @Suppress("UNCHECKED_CAST")
    val reactions = (account.db.reactions.observe(cid) as Flow<Map<Long, List<ReactionCount>>>)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** 按用户资料解析真实名。 */
    internal val realNameResolver = NameResolver { id -> account.users.value[id]?.name ?: "" }

    /** 发送者昵称解析（按群成员）。 */
    internal val nameResolver = NameResolver { id -> memberResolver().name(id) }

    /**
     * On entry these coroutines register cid with sync, start reaction watching for this view
     * model and record the read seq from the entry snapshot. The last one clears chaining whenever
     * playback stops, so a stopped clip does not continue to the next message.
     */
    init {
        viewModelScope.launch { account.client.sync.enter(cid) }
        viewModelScope.launch { ui.collectLatest { EnsureReactions(this@ChatViewModel, ui)() } }
        // Waits on entryConv, which was started during construction, so the value reflects the
        // conversation as read when the screen opened. A missing conversation gives 0.
        viewModelScope.launch { entryReadSeq = entryConv.await()?.readSeq ?: 0L }
        // The pill is offered once the first window is on screen: an unread @ first, else the unread count.
        viewModelScope.launch {
            val conv = entryConv.await() ?: return@launch
            ui.first { it.items.isNotEmpty() }
            unreadJump.value = when {
                conv.hasMention -> UnreadJump.Pill(conv.mentionSeq, false, "有人@我")
                conv.unread > 0 -> UnreadJump.Pill(conv.readSeq + 1, true, "${conv.unread} 条新消息")
                else -> null
            }
        }
        viewModelScope.launch { player.playing.collect { if (it == null) chaining = null } }
    }

    /** 新朋友验证自动添加中：禁用重复点击（UI 层读）。 */
    val friendBusy = MutableStateFlow(false)

    val collapseInput = MutableStateFlow(0)

    /** 是否已展开为大输入框。 */
    val inputExpanded = MutableStateFlow(false)

    val mediaPick = MutableStateFlow<MediaPickRequest?>(null)

    val processingImages = MutableStateFlow(0)

    val filePicking = MutableStateFlow(false)

    /** 撤回中的消息（防重复触发）。 */
    val revoking = HashSet<Long>()

    internal val _quotedFromDb = MutableStateFlow<Map<Long, Message>>(emptyMap())

    val quotedFromDb: StateFlow<Map<Long, Message>> = _quotedFromDb.asStateFlow()
    val quotedLoading = HashSet<Long>()

    /** 长文展开：已展开文本消息 localId。 */
    var expandedTexts by mutableStateOf(emptySet<Long>(), neverEqualPolicy())

    /** 贴纸操作进行中。 */
    val stickerPicking = MutableStateFlow(false)

    /**
     * Marks the conversation read and refreshes its group data. entryConv was already launched
     * during property initialization, before these coroutines.
     */
    init {
        viewModelScope.launch { account.client.sync.markRead(cid) }
        viewModelScope.launch { ChatViewModelConversationLoader(this@ChatViewModel).run() }
    }

    /** 卡片按钮回调中的 "localId:key"（防重复）。 */
    val cardPending = MutableStateFlow<Set<String>>(emptySet())
    /** 语音转写请求中的消息（防重复）。 */
    val transcribing = MutableStateFlow<Set<Long>>(emptySet())
    /** 打开中的小程序 id（防重复点）。 */
    val openingApps = InFlightKeys()
    /** 保存中的文件 key（防重复触发）。 */
    val saving = HashSet<Long>()
    /** 跳转定位中（超过一轮或等待同步拉取时置位）。 */
    val locating = MutableStateFlow(false)
    /** 正在回填的断档。 */
    val gapLoading = MutableStateFlow<Set<Long>>(emptySet())

    /** 若文件是图片/视频则认领当前引用作为回复目标，并清掉引用；否则返回 0。 */
    private suspend fun claimMediaReply(uri: Uri, seq: Long): Long {
        // A zero seq means no quote was active, so nothing is claimed and the file is not
        // inspected.
        if (seq == 0L) return 0L
        // The content resolver and displayName calls run on Dispatchers.IO. A file counts as media
        // if ImageAttachment.renders accepts its MIME type and display name, or if media.isVideo
        // reports a video.
        val isMedia = withContext(Dispatchers.IO) {
            val type = media.context.contentResolver.getType(uri)
            ImageAttachment.renders("file", type ?: "", media.displayName(uri)) || media.isVideo(uri)
        }
        if (!isMedia) return 0L
        val current = quote.value
        // compareAndSet clears the quote only if it is still the same object, so a quote picked
        // while the check ran stays in place. seq is returned either way.
        if (current != null && current.seq == seq) {
            quote.compareAndSet(current, null)
        }
        return seq
    }

    /**
     * Adds 50 to the window limit, for example from 50 to 100. It then suspends until the shared
     * window emits a list no larger than the new limit.
     */
    internal suspend fun growWindow(): Window {
        limit.value = limit.value + 50
        return window.first(ChatViewModelGrowWindowLambda(this))
    }

    /**
     * Images go through prepareImage and are queued as attachments with replySeq. Videos go
     * through account.videos.send. Anything else, or a video that send refuses, is copied by
     * prepareFile and sent through sendFile.
     */
    internal suspend fun sendLocalFile(uri: Uri, replySeq: Long) {
        val type = media.context.contentResolver.getType(uri)
        if (ImageAttachment.renders("file", type ?: "", media.displayName(uri))) {
            // discardCameraSource runs in finally, so the source is discarded even when
            // preparation throws.
            val image = try {
                media.prepareImage(uri, false)
            } finally {
                media.discardCameraSource(uri)
            }
            val sendQueue = account.client.sendQueue
            // Only width, height and size go into the content JSON; the prepared path is passed
            // separately to enqueueAttachment.
            val content = ProtocolJson.encodeToJsonElement(
                ImageContent.serializer(),
                ImageContent(width = image.width, height = image.height, size = image.size),
            )
            sendQueue.enqueueAttachment(cid, "image", content, image.path, replySeq)
            return
        }
        // When videos.send returns false, control falls through to the generic file path below.
        if (media.isVideo(uri) && account.videos.send(uri, cid, replySeq)) return
        val file = try {
            media.prepareFile(uri)
        } finally {
            media.discardCameraSource(uri)
        }
        account.client.sendQueue.sendFile(cid, file.path, file.name, file.size, file.mime)
    }

    /**
     * Sends a video with its reply seq, falling back to a plain file upload when
     * account.videos.send returns false.
     */
    internal suspend fun sendPickedVideo(uri: Uri, replySeq: Long) {
        if (account.videos.send(uri, cid, replySeq)) return
        val file = media.prepareFile(uri)
        account.client.sendQueue.sendFile(cid, file.path, file.name, file.size, file.mime)
    }

    /** 执行贴纸操作，返回要提示的错误文本（成功时为调用方结果）。 */
    internal suspend fun stickerCall(block: suspend () -> String?): String? =
        try {
            // Whatever block returns passes through unchanged, so on success the result is null or
            // a string chosen by the caller.
            block()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is never reported as a sticker error.
            throw e
        } catch (e: ApiException) {
            // Listed server codes get specific prompts; any other ApiException code gets the
            // generic failure text.
            when (e.code) {
                15000 -> "表情已满 300 个，请删除一些后再试"
                15001 -> "这张图片不能添加到表情"
                15002 -> "表情不能超过 5 MB"
                1004 -> "操作太频繁，请稍后再试"
                else -> "操作失败，请稍后再试"
            }
        } catch (e: MediaException) {
            // MediaException carries its own user-facing text, which may be null.
            e.message
        } catch (e: Exception) {
            // Any other exception is logged and reported as a network problem.
            ImLog.sink.log('W', "ChatViewModel", "sticker failed", e)
            "网络不可用，请稍后再试"
        }

    /**
     * Runs three steps in strict order. It requests a token for the file name, length and
     * checksum, puts the bytes to object storage with that token, then completes by object key. An
     * exception at any step skips the rest, so fileUrl is returned only after complete has run.
     */
    internal suspend fun uploadImage(file: File, checksum: String): String {
        val resp = account.fileApi.uploadToken("image", file.name, file.length(), checksum, 0L)
        account.objectStorage.put(resp, file) {}
        account.fileApi.complete(resp.objectKey)
        return resp.fileUrl
    }

    /**
     * Maps msgSeq to message for the bubbles currently in the timeline; gap rows and messages with
     * seq 0 or below are left out. The map is rebuilt only when ui.value.items is a new list
     * instance.
     */
    fun bySeq(): Map<Long, Message> {
        val items = ui.value.items
        bySeqCache?.let { (cachedItems, cached) -> if (cachedItems === items) return cached }
        val map = HashMap<Long, Message>()
        for (item in items) {
            val message = (item as? TimelineItem.Bubble)?.message ?: continue
            if (message.msgSeq > 0L) map[message.msgSeq] = message
        }
        bySeqCache = items to map
        return map
    }

    /** 确保 [seq] 对应的消息已在本地并落入窗口：按定位步骤补断档、翻页或等待同步。 */
    suspend fun ensureLoaded(seq: Long): Locate {
        // Only FillGap and PageOlder steps count as rounds, capped at 100. AwaitPull polls every
        // 300 ms and gives up once more than 10 seconds pass without seeing PULLING, which happens
        // on the 34th poll (10,200 ms).
        try {
            var rounds = 0
            var syncRequested = false
            var sawPulling = false
            var waited = 0L
            while (rounds < 100) {
                // Finding the message locally ends the loop at once.
                if (account.db.messages.bySeq(cid, seq) != null) break
                val conv = account.db.conversations.get(cid) ?: return Locate.GONE
                val minSeq = conv.minSeq
                val floor = conv.historyFloor
                val gaps = account.db.gaps.of(cid)
                // GroupQr.next picks the next step from seq, the minimum seq, history floor, gaps,
                // synced and remote max seq, and membership.
                val step = GroupQr.next(
                    seq, false, minSeq, floor, gaps, conv.syncedSeq, conv.remoteMaxSeq, conv.isMember,
                )
                val round = rounds + 1
                // locating is raised from the second counted round onward, or at once while
                // waiting for a pull, so a single quick fill never shows the locating state.
                if (round == 2) locating.value = true
                when (step) {
                    LocateStep.Local -> break
                    LocateStep.NotHere -> return Locate.NOT_HERE
                    LocateStep.AwaitPull -> {
                        // 等待同步拉取不计入轮次
                        locating.value = true
                        val state = account.client.sync.states[cid] ?: SyncState.IDLE
                        // While sync is pulling, the timeout counter resets, so a long pull never
                        // times out.
                        if (state == SyncState.PULLING) {
                            sawPulling = true
                            waited = 0L
                        } else {
                            // FAILED counts as a network error only after PULLING has been seen,
                            // so a failure left over from before this call is ignored. syncCheck
                            // is requested only once.
                            if (state == SyncState.FAILED && sawPulling) return Locate.NETWORK
                            if (!syncRequested) {
                                account.client.sync.syncCheck(cid)
                                syncRequested = true
                            }
                            waited += 300L
                            if (waited > 10_000L) return Locate.NETWORK
                        }
                        delay(300L)
                    }
                    is LocateStep.FillGap -> {
                        rounds = round
                        val result = account.client.sync.fillGap(cid, step.fromSeq)
                        if (result is FillGapResult.Failed) return Locate.NETWORK
                        // Busy means another fill is already running, so this waits 300 ms and
                        // asks GroupQr again.
                        if (result == FillGapResult.Busy) delay(300L)
                    }
                    LocateStep.PageOlder -> {
                        rounds = round
                        // When the conversation has no more history, the loop stops and the check
                        // after it decides between FOUND and GONE.
                        if (!conv.hasMoreHistory) break
                        val result = account.client.sync.loadOlder(cid)
                        // Publishes the page result, so olderState shows errors the same way it
                        // does for loadOlder.
                        _olderState.value = result
                        if (result is LoadOlderResult.Failed) return Locate.NETWORK
                        if (result == LoadOlderResult.NoMore) break
                    }
                }
            }
        } finally {
            // locating is cleared on every exit, including early returns and cancellation.
            locating.value = false
        }
        if (account.db.messages.bySeq(cid, seq) == null) return Locate.GONE
        // countFrom counts messages from seq to the newest, and ten rows of context are added.
        // Example: a count of 120 gives want 130, which replaces a limit of 50; a smaller want
        // leaves limit unchanged, so the limit only grows.
        val needed = withContext(Dispatchers.Default) { account.db.messages.countFrom(cid, seq) }
        val want = needed + 10
        if (want > limit.value) {
            limit.value = want
        }
        return Locate.FOUND
    }

    /**
     * Keeps at most 30 messages that can be favorited and whose files are not expired; the rest
     * count as failed, along with skipped. Example: 35 favoritable messages with skipped 2 give 30
     * picked and failed 5 + 2 = 7.
     */
    fun favorite(skipped: Int, messages: List<Message>) {
        val expiredFiles = account.client.expiredFiles
        val picked = messages.filter { MessageMenu.favoritable(it) && !expiredFiles.isExpired(it) }.take(30)
        val failed = messages.size - picked.size + skipped
        if (picked.isEmpty()) {
            // A single expired message with nothing skipped gets its own prompt; every other empty
            // selection gets the generic summary.
            val text = if (messages.size == 1 && skipped == 0 && expiredFiles.isExpired(messages.single())) {
                "文件已过期，无法收藏"
            } else {
                Favorites.resultText(failed, emptyList())
            }
            notice.setValue(text)
            return
        }
        val state = ui.value
        val convName = favoriteConvName(state)
        // Names come from the current ui snapshot before launching, so later state changes do not
        // alter what is saved.
        val inputs = picked.map { message ->
            FavoriteInput(cid, message.msgSeq, convName, favoriteSenderName(state, message.senderId, convName), null)
        }
        // The notice combines the failures counted up front with those returned by the
        // favorites call.
        viewModelScope.launch { ChatViewModelFavoriteLambda(this@ChatViewModel, ArrayList(inputs), failed).invoke() }
    }

    /**
     * Group chats use the group name, and the file-transfer helper uses a fixed label. Single
     * chats use the friend's non-blank remark, then the peer's entry in the names map, then an
     * empty string.
     */
    fun favoriteConvName(state: ChatUi): String {
        val conv = state.conv ?: return ""
        if (conv.type == ConvType.GROUP) return state.group?.name ?: ""
        if (state.fileHelper) return "文件传输助手"
        val name = state.names[conv.peerId] ?: ""
        return account.friendMap.value[conv.peerId]?.remark?.takeIf { it.isNotBlank() } ?: name
    }

    /**
     * In a single chat, the peer's own messages reuse convName, so a remark wins over the raw
     * name. In groups the member resolver applies group display names; otherwise the names map is
     * used, or an empty string.
     */
    fun favoriteSenderName(state: ChatUi, senderId: Long, convName: String): String {
        val conv = state.conv
        if (conv?.type == ConvType.SINGLE && senderId == (conv?.peerId ?: 0L) &&
            !state.fileHelper && convName.isNotEmpty()
        ) {
            return convName
        }
        if (state.isGroup) return memberResolver().name(senderId)
        return state.names[senderId] ?: ""
    }

    /**
     * Runs block one at a time, guarded by friendBusy, and only when the conversation has a
     * positive peerId. It launches on account.scope rather than viewModelScope, so the action and
     * the reset of friendBusy still finish if the screen closes.
     */
    fun friendAction(block: suspend () -> Unit) {
        if (friendBusy.value) return
        if ((ui.value.conv?.peerId ?: 0L) <= 0L) return
        friendBusy.value = true
        account.scope.launch(Dispatchers.Main.immediate) { ChatViewModelFriendActionLambda(block, this@ChatViewModel).invoke() }
    }

    /**
     * Fetches one page of older history through loadOlderPage, one run at a time.
     */
    fun loadOlder() {
        if (olderJob?.isActive == true) return
        olderJob = viewModelScope.launch { loadOlderPage() }
    }

    /**
     * Uses the local file when path names an existing regular file; otherwise it downloads from
     * url. An empty url throws MediaException with the not-yet-uploaded text.
     */
    suspend fun localOrDownload(path: String, url: String, name: String, decrypt: Boolean): File {
        val file = File(path)
        if (path.isNotEmpty() && file.isFile) return file
        if (url.isEmpty()) throw MediaException("文件还没有上传完成")
        return media.download(url, name)
    }

    /**
     * Builds a display-name resolver from the current members, with realNameResolver as the
     * fallback. The result is cached by list identity.
     */
    fun memberResolver(): NameResolver {
        val list = ui.value.members
        resolverCache?.let { (cachedMembers, cached) -> if (cachedMembers === list) return cached }
        val resolver = GroupDisplayName.resolver(list, realNameResolver)
        resolverCache = list to resolver
        return resolver
    }

    /**
     * Loads members through groups.loadMembers, passing 600_000L as given, and filters them for
     * the @ picker. A failed load or a missing conversation gives an empty list.
     */
    suspend fun mentionCandidates(query: String): List<MentionCandidates.Candidate> {
        val conv = ui.value.conv ?: return emptyList()
        return when (val result = account.client.groups.loadMembers(conv.groupId, 600_000L)) {
            is GroupResult.Success -> {
                val list = result.value
                val users = account.users.value
                val trimmed = query.trim()
                val lower = trimmed.lowercase(Locale.ROOT)
                // Reads self's member role, defaulting to 1 when self is not in the list; a role
                // of 2 or more adds the -1 entry below.
                val role = list.firstOrNull { it.userId == selfId }?.role ?: 1
                val nicknames = list.associate { it.userId to it.nickname }
                // Drops self, users missing from account.users and disabled users. Matching is
                // case-insensitive with Locale.ROOT on either the user name or the group nickname,
                // and a blank query matches everyone. Results sort by name then id and show the
                // trimmed nickname when it is non-empty, otherwise the name.
                val found = list.asSequence()
                    .filter { it.userId != selfId }
                    .mapNotNull { users[it.userId] }
                    .filter { !it.isDisabled }
                    .filter { user ->
                        trimmed.isEmpty() ||
                            user.name.lowercase(Locale.ROOT).contains(lower) ||
                            nicknames[user.userId]?.lowercase(Locale.ROOT)?.contains(lower) == true
                    }
                    .sortedWith(compareBy<User>({ it.name }, { it.userId }))
                    .map { user ->
                        MentionCandidates.Candidate(
                            user.userId,
                            nicknames[user.userId]?.trim()?.takeIf { it.isNotEmpty() } ?: user.name,
                        )
                    }
                    .toList()
                // The -1 entry appears only for a blank query, and it leads the list.
                val all = if (trimmed.isEmpty() && role >= 2) {
                    listOf(MentionCandidates.Candidate(-1L, "所有人"))
                } else {
                    emptyList()
                }
                all + found
            }
            is GroupResult.Failed -> emptyList()
        }
    }

    /**
     * Returns id/text pairs that OrgTree.recognize uses to find mentions in send. Each other
     * enabled member contributes its trimmed nickname and its user name, minus empty strings and
     * duplicates, so a nickname equal to the name yields one pair.
     */
    fun mentionTokens(): List<Pair<Long, String>> {
        val state = ui.value
        val conv = state.conv?.takeIf { it.type == ConvType.GROUP } ?: return emptyList()
        val list = state.members
        // An empty member list triggers one background load. This call still returns what is known
        // now; later calls see the members once ui updates.
        if (list.isEmpty() && !membersRequested) {
            membersRequested = true
            val groupId = conv.groupId
            viewModelScope.launch { mentionTokens(groupId) }
        }
        val users = account.users.value
        val role = list.firstOrNull { it.userId == selfId }?.role ?: 1
        var tokens: List<Pair<Long, String>> = list.filter { it.userId != selfId }.flatMap { member ->
            val user = users[member.userId]?.takeUnless { it.isDisabled } ?: return@flatMap emptyList()
            listOf(member.userId to member.nickname.trim(), member.userId to user.name)
                .filter { it.second.isNotEmpty() }
                .distinct()
        }
        // A role of 2 or more puts the -1 token first.
        if (role >= 2) {
            tokens = listOf(-1L to "所有人") + tokens
        }
        return tokens
    }

    /**
     * Leaves the chat, stops playback, and removes this view model from the reaction watcher set
     * while holding that watcher's lock.
     */
    public override fun onCleared() {
        onLeave()
        player.stop()
        val reactionSync = account.client.reactions ?: return
        synchronized(reactionSync.lock) {
            reactionSync.watching.remove(this)
        }
    }

    /**
     * Flushes pending read state, then clears activeCid only if it still points at this
     * conversation, so a chat opened meanwhile keeps its registration. The check and the write
     * both happen under sync.lock.
     */
    fun onLeave() {
        account.client.sync.flushRead(cid)
        val sync = account.client.sync
        synchronized(sync.lock) {
            if (sync.activeCid == cid) sync.activeCid = null
        }
    }

    fun openApp(appId: Long, path: String, open: suspend (String) -> Unit) {
        // keys.add returns false when appId is already opening, so repeated taps are ignored until
        // resolveUrl and open finish or fail.
        if (!openingApps.keys.add(appId)) return
        viewModelScope.launch {
            try {
                open(account.apps.resolveUrl(appId, path))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "ChatViewModel", "open app failed", e)
                notice.setValue("打开小程序失败")
            } finally {
                openingApps.keys.remove(appId)
            }
        }
    }

    /**
     * Launch failures become notices. A missing handler gives the no-app prompt; any other
     * exception is logged and shown as a generic failure.
     */
    fun openUrl(context: Context, url: String) {
        try {
            start(context, media.browseIntent(url))
        } catch (e: ActivityNotFoundException) {
            notice.setValue("没有可以打开链接的应用")
        } catch (e: Exception) {
            ImLog.sink.log('W', "ChatViewModel", "open url failed", e)
            notice.setValue("打开链接失败")
        }
    }

    /**
     * Content that does not parse as AudioContent plays nothing. chaining is set only for a voice
     * message from someone else, in NORMAL status, with bit 0 of localFlags clear, that is not
     * already playing; otherwise it is cleared.
     */
    fun playAudio(message: Message) {
        if (account.isClosed()) return
        val content = runCatching {
            ProtocolJson.parseToJsonElement(message.content).let { AudioContent.parse(it) }
        }.getOrNull() ?: return
        val playing = player.playing.value
        val localId = message.localId
        chaining = if (playing != localId && message.type == "audio" && message.senderId != selfId &&
            message.status == MessageStatus.NORMAL && (message.localFlags and 1) == 0
        ) {
            localId
        } else {
            null
        }
        // Each call takes a new request number, so a finished download plays only if no later
        // playAudio call happened meanwhile.
        val request = ++playRequest
        val localPath = message.localPath
        val file = File(localPath)
        // An existing local file is toggled directly, with no download.
        if (localPath.isNotEmpty() && file.isFile) {
            player.toggle(localId, file.path)
            return
        }
        val url = content.url
        if (url.isEmpty()) return
        // When this message is not playing, the audio is downloaded as "<localId>.audio" and then
        // played, and download errors are swallowed. If it is the playing item, toggle is called
        // with the url.
        if (player.playing.value != localId) {
            viewModelScope.launch {
                val downloaded = runCatching { media.download(url, "$localId.audio") }.getOrNull() ?: return@launch
                if (playRequest == request) player.toggle(localId, downloaded.path)
            }
            return
        }
        player.toggle(localId, url)
    }

    /**
     * Saves on account.scope so the write is not cancelled when the screen closes; nothing is
     * saved once the account is closed.
     */
    fun saveDraft(text: String) {
        if (account.isClosed()) return
        account.scope.launch { saveDraft(this@ChatViewModel, text) }
    }

    /**
     * Returns false when nothing is sent: the text is empty after trimming, or it exceeds 5000
     * code points, which also shows a notice. Mentions are recognized against mentionTokens only
     * in groups.
     */
    fun send(text: MentionText): Boolean {
        val group = ui.value.isGroup
        val recognized = OrgTree.recognize(text, if (group) mentionTokens() else emptyList())
        val raw = recognized.text
        // lead counts the leading whitespace removed by trim. Spans are shifted left by lead and
        // kept only if they lie wholly inside the trimmed body. Example: "  @Ann hi " gives lead 2
        // and body "@Ann hi"; a mention at offset 2 with length 4 ends at 6, which is at most 9,
        // so it is kept at offset 0.
        val lead = raw.length - raw.trimStart().length
        val body = raw.trim()
        val spans = recognized.mentions
            .filter { it.offset >= lead && it.end <= body.length + lead }
            .map { MentionSpan(it.offset - lead, it.length, it.userId) }
        if (body.isEmpty()) return false
        if (body.codePointCount(0, body.length) > 5000) {
            notice.setValue("超过 5000 字，请分几条发送")
            return false
        }
        val mentions = spans.map { Mention(userId = it.userId, offset = it.offset, length = it.length) }
        // The quote is taken and cleared before the send is queued, so its reply seq goes with
        // this text only.
        val current = quote.value
        quote.value = null
        val replySeq = current?.seq ?: 0L
        // sendChain.launch gets a callback that collapses the expanded input; mentions go out only
        // in groups.
        account.sendChain.launch(cid, { inputExpanded.value = false }) {
            account.client.sendQueue.sendText(cid, body, if (group) mentions else emptyList(), replySeq)
        }
        return true
    }

    /** [asMedia] 为 true 时直接以当前引用作为回复；否则发送前先判断文件是否为媒体再认领引用。 */
    fun sendFile(asMedia: Boolean, uri: Uri) {
        // With asMedia, the current quote becomes the reply at once. Otherwise the claim lambda
        // inspects the file and writes the captured replySeq, which the send block reads.
        val current = quote.value
        val seq = current?.seq ?: 0L
        if (asMedia && seq != 0L) {
            quote.value = null
        }
        var replySeq = if (asMedia) seq else 0L
        val claim: (suspend () -> Unit)? = if (asMedia) null else ({ replySeq = claimMediaReply(uri, seq) })
        account.sendChain.launch(cid, claim) {
            try {
                sendLocalFile(uri, replySeq)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure other than cancellation becomes a notice, using the MediaException
                // text when there is one.
                notice.setValue((e as? MediaException)?.message ?: "文件读取失败")
            }
        }
    }

    /**
     * Messages rejected by Reactions.reactable are ignored. The toggle runs on account.scope and
     * does nothing when the client has no reactions component.
     */
    fun toggleReaction(message: Message, emoji: String) {
        if (!Reactions.reactable(message)) return
        account.scope.launch { runToggleReaction(message, emoji) }
    }

    /*
     * Pairs a message list with its limit; toString prints both fields.
     */
    data class Window(
        val limit: Int,
        val messages: List<Message>,
    ) {
        override fun toString(): String = "Window(limit=$limit, messages=$messages)"
    }

    /** Users by id with their names and the ids of bots, as ChatUiCombiner reads them. */
    class Directory(
        val users: Map<Long, User>,
        val names: Map<Long, String>,
        val bots: Set<Long>,
    )

    /** 正在播放的语音（播放器报告开始后记下，播完清空）。 */
    val pendingPlayId = MutableStateFlow<Long?>(null)

    /** 播完即从本机删除的语音（localId）。 */
    val disappearing = HashSet<Long>()

    /** 当前可见的时间线条目（由列表回报）。 */
    private var visibleItems: List<TimelineItem> = emptyList()

    /** Starts the player watchers once the fields they write exist. */
    init {
        viewModelScope.launch { ChatViewModelStartedCollector(this@ChatViewModel).run() }
        viewModelScope.launch { ChatViewModelCompletedCollector(this@ChatViewModel).run() }
    }

    /** Runs one stage of ChatViewModelSpecialFlatMapLatest as a flow of [T]. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> special(kind: Int, value: Any?): Flow<T> =
        flow<Any?> { ChatViewModelSpecialFlatMapLatest(this@ChatViewModel, kind)(this, value) } as Flow<T>

    /**
     * While the screen shows this conversation it is the active one for sync and the account;
     * leaving flushes read state and gives up the active slot.
     */
    fun setForeground(foreground: Boolean) {
        if (foreground) {
            account.client.sync.setActiveConversation(cid)
            account.onConversationOpened(cid)
        } else {
            onLeave()
        }
    }

    /** Records the visible timeline items and marks them read. */
    fun onItemsVisible(items: List<TimelineItem>) {
        visibleItems = items
        markRead()
    }

    /**
     * Marks read up to the highest visible seq; when the newest item is visible the mark reaches
     * the synced seq. Nothing is sent unless it passes the current read seq.
     */
    fun markRead() {
        val state = ui.value
        var max = visibleItems.map { seqOfItem(it) }.filter { it > 0L }.maxOrNull() ?: return
        if (state.items.lastOrNull()?.let { newest -> visibleItems.any { it.key == newest.key } } == true) {
            max = max.coerceAtLeast(state.conv?.syncedSeq ?: 0L)
        }
        if (max > (state.conv?.readSeq ?: 0L)) viewModelScope.launch { markRead(max) }
    }

    /** Closes the input panels and the keyboard. */
    fun hidePanels() {
        collapseInput.update { it + 1 }
    }

    /** 只从本机删除这些消息。 */
    fun deleteLocal(messages: List<Message>) {
        if (messages.isNotEmpty()) viewModelScope.launch { deleteAll(messages) }
    }

    suspend fun deleteAll(messages: List<Message>) {
        messages.forEach { account.deleteMessage(cid, it.localId) }
    }

    /** 给消息设提醒：到点时提示会话名和消息摘要。 */
    fun remind(message: Message, at: Long) {
        val state = ui.value
        val convName = favoriteConvName(state).ifEmpty { state.title }
        val line = SummaryFormatter.messageSummary(message, false, selfId, nameResolver).replace('\n', ' ')
        account.messageReminders.add(MessageReminder(cid, message.msgSeq, at, convName, line))
    }

    /** 卡片消息可转发：由已安装应用的机器人发来的卡片。 */
    fun cardForwardable(message: Message, appOfBot: (Long) -> WorkbenchApp?): Boolean =
        message.type == "card" && appOfBot(message.senderId) != null

    /**
     * Keeps the messages that can be forwarded one by one. More than 30, or none forwardable,
     * gives a notice and null; skipped ones are counted in a notice.
     */
    fun forwardable(selected: List<Message>, appOfBot: (Long) -> WorkbenchApp?): List<Message>? =
        forwardableBy(selected) { cardForwardable(it, appOfBot) }

    /** As [forwardable], with the card allowance given per message. */
    fun forwardableBy(selected: List<Message>, allowCard: (Message) -> Boolean?): List<Message>? {
        val forwardable = selected.filter { MessageMenu.forwardable(it, allowCard(it) == true) }
        if (selected.size > 30) {
            notice.setValue("逐条转发一次最多 30 条")
            return null
        }
        if (forwardable.isEmpty()) {
            notice.setValue("选中的消息都不能转发")
            return null
        }
        if (forwardable.size < selected.size) notice.setValue("${selected.size - forwardable.size} 条消息不能转发，已跳过")
        return forwardable
    }

    /**
     * Merges the messages into one chat record for forwarding, or gives a notice and null when
     * none can be merged or the records nest too deep.
     */
    fun chatRecordOf(id: Long, messages: List<Message>, users: Map<Long, User>): ChatRecordContent? {
        val isGroup = ui.value.isGroup
        // With no conversation, peerId falls back to 0L, which can never match the self check below
        // because that check requires selfId > 0.
        val peerId = ui.value.conv?.peerId ?: 0L
        val planned = run {
            // only sent, normal, mergeable messages, each sequence once
            val candidates = messages
                .filter { it.msgSeq > 0 && it.status == MessageStatus.NORMAL && it.type in ChatRecords.MERGEABLE_TYPES }
                .distinctBy { it.msgSeq }
                .sortedWith(ConversationOrder(8))
            // An empty list means every selected message failed the filter, for example when only
            // failed or unsent messages were picked.
            if (candidates.isEmpty()) {
                return@run MergePlan.Refuse("选中的消息不能转发")
            }
            // Only chat_record messages add nesting depth and others count 0; maxOfOrNull cannot be
            // null here because candidates is non-empty.
            val depth = candidates.maxOfOrNull { msg ->
                if (msg.type == "chat_record") ChatRecords.depth(ChatRecords.parse(msg.content)) else 0
            } ?: 0
            // A candidate record of depth 2 gives 3 and is allowed; depth 3 gives 4 and the whole
            // merge is refused.
            if (depth + 1 > 3) {
                return@run MergePlan.Refuse("聊天记录嵌套太多层，不能再合并")
            }
            // Skipped counts both filtered and duplicate messages: for 5 selected with 1 unsent and 2
            // sharing a sequence, 3 remain and skipped is 2.
            MergePlan.Go(
                messages = candidates,
                skipped = messages.size - candidates.size
            )
        }
        val outcome = when (planned) {
            is MergePlan.Refuse -> MergedForward(planned.text, null)
            is MergePlan.Go -> {
                val plan = planned
                // The notice is only set when at least one message was dropped; otherwise it stays
                // null.
                val notice = plan.skipped
                    .takeIf { it > 0 }
                    ?.let { count ->
                        "$count 条消息不能转发，已跳过"
                    }
                val senderIds = plan.messages.map(Message::senderId).distinct()
                val selfName = users[selfId]?.name.orEmpty().ifBlank { "我" }
                // A one-to-one chat whose peer is the user themself gets the file-transfer title, a
                // group gets the group title, and other chats join the two names with fallbacks for
                // blanks.
                val title = if (!isGroup && selfId > 0L && peerId == selfId) {
                    "文件传输助手的聊天记录"
                } else {
                    val peerName = users[peerId]?.name.orEmpty()
                    if (isGroup) "群聊的聊天记录" else "${selfName}和${peerName.ifBlank { "对方" }}的聊天记录"
                }
                // There is one entry per distinct sender, in first-seen order; unknown users get an
                // empty name and avatar.
                val recordUsers = senderIds.map { userId ->
                    val user = users[userId]
                    ChatRecordUser(userId, user?.name.orEmpty(), user?.avatar.orEmpty())
                }
                val items = plan.messages.map { msg ->
                    val body = runCatching { ProtocolJson.parseToJsonElement(msg.content) as? JsonObject }.getOrNull()
                    // mentions and nested merge/copy markers are not carried into the record
                    val cleaned = when {
                        body == null -> JsonObject(emptyMap())
                        msg.type == "text" -> JsonObject(body - "mentions")
                        msg.type == "chat_record" && ("merge" in body || "copy" in body) ->
                            JsonObject(body - "merge" - "copy")
                        else -> body
                    }
                    ChatRecordItem(msg.senderId, msg.displayTime, msg.type, cleaned)
                }
                // The source keeps the conversation id and the sequences in merge order.
                val source = ChatRecordSource.Merge(id, ArrayList(plan.messages.map(Message::msgSeq)))
                MergedForward(notice, ChatRecordContent(title, recordUsers, items, source))
            }
        }
        // This runs for both outcomes, so a refusal text and a skip count both reach the user.
        outcome.notice?.let { notice.setValue(it) }
        return outcome.record
    }

    /** Opens a bot menu item: a link in the browser, anything else as a page of the bot's app. */
    fun openAppMenu(context: Context, app: WorkbenchApp, item: AppMenuItem, openApp: (WorkbenchApp, String) -> Unit) {
        if (item.type == "url") openUrl(context, item.url) else openApp(app, item.path)
    }

    fun requestFriend(text: String) {
        friendAction { account.friends.request(ui.value.conv?.peerId ?: 0L, text) }
    }

    fun acceptFriend(action: AddFriendAction.Accept) {
        friendAction { ChatViewModelAcceptFriend(this, action.requestId, 0).run() }
    }

    fun onMediaPicked(picked: MediaPickResult?) {
        ChatScreenLambda41(this, 1).invoke(picked)
    }

    fun onStickerPicked(picked: MediaPickResult?) {
        ChatScreenLambda41(this, 3).invoke(picked)
    }

    fun sendFiles(picked: FilePickResult?) {
        ChatScreenLambda41(this, 2).invoke(picked)
    }

    suspend fun sendImages(original: Boolean, uris: List<Uri>, videos: Set<Uri>, count: Int, replyTo: Long) {
        ChatViewModelSendImages(original, this, uris, videos, count, replyTo).invoke()
    }

    /** 语音消息：录好的 m4a 作为附件入队，时长写在内容里。 */
    fun sendAudio(file: File, durationMs: Long, replyTo: Long = 0L) {
        val content = ProtocolJson.encodeToJsonElement(
            AudioContent.serializer(),
            AudioContent(durationMs = durationMs, size = file.length()),
        )
        account.sendChain.launch(cid, null) {
            account.client.sendQueue.enqueueAttachment(cid, "audio", content, file.path, replyTo)
        }
    }

    /** 发送表情：表情图已在服务端，以带 sticker 标记的图片消息发出。 */
    suspend fun sendSticker(sticker: ServerSticker) {
        val image = ProtocolJson.encodeToJsonElement(
            ImageContent.serializer(),
            ImageContent(url = sticker.url, width = sticker.width, height = sticker.height, size = sticker.size, thumbUrl = sticker.thumbUrl),
        ).jsonObject
        val content = JsonObject(image + ("sticker" to JsonPrimitive(true)))
        account.client.sendQueue.enqueueAttachment(cid, "image", content, "", 0L)
    }

    /** Copies or forwards the part of a text bubble the user selected. */
    fun forwardSelection(
        context: Context,
        item: TimelineItem.Bubble,
        forwarding: MutableState<List<Message>?>,
        action: MenuAction,
        text: String,
    ) {
        if (action == MenuAction.COPY) {
            copy(context, text)
            return
        }
        val content = ProtocolJson.encodeToJsonElement(TextContent.serializer(), TextContent(text))
        forwarding.value = listOf(item.message.copy(content = content.toString()))
    }

    suspend fun addSticker(src: Stickers.Source) = ChatViewModelAddSticker(this, src).run()

    suspend fun addStickerFromAlbum(uri: Uri) = ChatViewModelAddStickerFromAlbum(this, uri).run()

    suspend fun cancelUpload(message: Message) = ChatViewModelCancelUpload(this, message).run()

    suspend fun hideTranscript(message: Message) = ChatViewModelHideTranscriptLambda(this, message).invoke()

    /** A hidden transcript is shown again; otherwise the voice is sent for transcription. */
    suspend fun transcribe(message: Message) {
        if (message.transcript != null) runTranscribe(message) else transcribeMessage(message)
    }

    suspend fun fillGap(fromSeq: Long) = ChatViewModelFillGapLambda(this, fromSeq).invoke()

    /** Starts filling [gap] unless that gap is already loading. */
    fun loadGap(gap: MessageGap) {
        val fromSeq = gap.fromSeq
        if (fromSeq in gapLoading.value) return
        gapLoading.update { it + fromSeq }
        account.scope.launch { fillGap(fromSeq) }
    }

    /** Loads a quoted message that is not in the window from the local database. */
    fun requestMessage(seq: Long) = ChatScreenQuoteLoad(this, seq).load()

    fun retrySend(item: TimelineItem.Bubble) = ChatScreenBubbleAction(this, item, 2).invoke()

    fun mentionFromBubble(item: TimelineItem.Bubble) = ChatScreenBubbleAction(this, item, 0).invoke()

    fun saveToDevice(item: TimelineItem.Bubble) = ChatScreenBubbleAction(this, item, 1).invoke()

    /** Sends a card button's callback and shows the server's toast; the pending key is freed after. */
    suspend fun cardAction(message: Message, key: String, pid: String) {
        try {
            val ack = account.cardActions.action(cid, message.msgSeq, key)
            if (ack.toast.isNotBlank()) notice.setValue(ack.toast)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            notice.setValue(CardUi.text(e.code))
        } catch (e: Exception) {
            notice.setValue(CardUi.text(0))
        } finally {
            cardPending.update { it - pid }
        }
    }

    /** 租户名：取该租户下任一用户资料里的租户名。 */
    fun tenantNameOf(tenantId: Long): String? =
        account.users.value.values.firstOrNull { it.tenantId == tenantId }?.tenantName?.takeIf { it.isNotEmpty() }

    /**
     * Loads the message with [seq] into the window. A failure shows a notice and leaves
     * retry.pending set for a network error.
     */
    suspend fun prepareLocate(seq: Long, retry: LocateRetry) {
        val locate = ensureLoaded(seq)
        retry.pending = locate == Locate.NETWORK
        when (locate) {
            Locate.FOUND -> Unit
            Locate.NOT_HERE -> notice.setValue("这条消息不在这台设备上")
            Locate.NETWORK -> notice.setValue("网络不可用，没能定位到这条消息")
            Locate.GONE -> notice.setValue("这条消息已经看不到了")
        }
    }

    /**
     * Index of the message with [seq] in the newest-first list, once it is there. A pending retry
     * loads it again first; while that fails, null is returned.
     */
    suspend fun locate(seq: Long, retry: LocateRetry, items: List<TimelineItem>): Int? {
        indexOfSeq(items, seq).takeIf { it >= 0 }?.let { return it }
        if (retry.pending) prepareLocate(seq, retry)
        if (retry.pending) return null
        // The screen's list is composed from this state a frame later; the index is only scrolled to once it holds it.
        return ui.map { indexOfSeq(it.items, seq) }.first { it >= 0 }.also { withFrameNanos { } }
    }

    private fun indexOfSeq(items: List<TimelineItem>, seq: Long): Int =
        items.asReversed().indexOfFirst { seqOfItem(it) == seq }

    /** Index of the pill's target in the newest-first list, or -1 while it is not loaded. */
    private fun unreadIndex(pill: UnreadJump.Pill, items: List<TimelineItem>): Int {
        val reversed = items.asReversed()
        return if (pill.firstUnread) {
            // 第一条未读：seq 大于已读位置的最后一项
            reversed.indexOfLast { seqOfItem(it) > entryReadSeq }
        } else {
            reversed.indexOfFirst { seqOfItem(it) == pill.targetSeq }
        }
    }

    /** Drops the pill once the user scrolls the unread range into view. */
    suspend fun watchUnreadJump(pill: UnreadJump.Pill, listState: LazyListState, items: List<TimelineItem>) {
        val reversed = items.asReversed()
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { reversed.getOrNull(it.index) } }
            .first { visible -> visible.any { isWithinPill(pill, seqOfItem(it)) } }
        unreadJump.compareAndSet(pill, null)
    }

    /** Scrolls to the pill's target, loading it first when it is not in the window. */
    suspend fun jumpToUnread(pill: UnreadJump.Pill, listState: LazyListState, items: List<TimelineItem>) {
        var index = unreadIndex(pill, items)
        if (index < 0) {
            if (ensureLoaded(pill.targetSeq) != Locate.FOUND) return
            index = ui.map { unreadIndex(pill, it.items) }.first { it >= 0 }
            withFrameNanos { }
        }
        listState.scrollToItem(index)
    }

    fun consumeUnreadJump() {
        unreadJump.value = null
    }

    /** Expanding or collapsing one bubble's long text. */
    fun watchBubble(
        message: Message,
        pagePx: Int,
        listState: LazyListState,
        fullText: MutableState<Message?>,
        stickToBottom: MutableState<Boolean>,
        expand: Boolean,
        heightPx: Int,
        collapsedPx: Int,
    ) = ChatScreenExpandToggle(pagePx, message, listState, this, fullText, stickToBottom).invoke(expand, heightPx, collapsedPx)

    /** Runs a long-press menu action on a bubble. */
    fun onAction(
        context: Context,
        item: TimelineItem.Bubble,
        storageGate: (() -> Unit) -> Unit,
        openCalendarDraft: (CalendarPrefill) -> Unit,
        forwarding: MutableState<List<Message>?>,
        driveNav: DriveNav?,
        remindFor: MutableState<Message?>,
        selecting: MutableState<Boolean>,
        selected: MutableState<List<String>>,
        confirmDeleteOne: MutableState<Message?>,
        action: MenuAction,
    ) = BubbleMenuHandler(
        this, item, context, storageGate, openCalendarDraft, forwarding, driveNav, remindFor, selecting, selected,
        confirmDeleteOne,
    ).invoke(action)

    /** Runs a tapped card button of a bubble. */
    fun openBotCard(
        context: Context,
        openApp: (Long, String) -> Unit,
        item: TimelineItem.Bubble,
        meetingEntry: MeetingEntry,
        openAccountInvites: () -> Unit,
        assistantNav: AssistantNav?,
        button: CardButton,
    ) = ChatScreenCardButtonHandler(this, context, openApp, item, meetingEntry, openAccountInvites, assistantNav).invoke(button)

    /** Opens a tapped bubble by its message type. */
    fun openContent(
        message: Message,
        openImage: (Long) -> Unit,
        filePreview: (FilePreviewArgs) -> Unit,
        chatRecordNav: ChatRecordNav?,
        driveNav: DriveNav?,
        driveCardBusy: MutableSet<Long>,
        notice: Boolean,
        assistantNav: AssistantNav?,
        startCall: (Long?, Long?, String) -> Unit,
        viewLocation: () -> Unit,
        viewingPlace: MutableState<Place?>,
        scope: CoroutineScope,
        openCalendarEvent: (Long) -> Unit,
        openFeedback: (Long) -> Unit,
    ) = ChatScreenOpenAction(
        message, openImage, filePreview, this, chatRecordNav, account, driveNav, driveCardBusy, notice, assistantNav,
        startCall, viewLocation, viewingPlace, scope, openCalendarEvent, openFeedback,
    ).invoke()
}
