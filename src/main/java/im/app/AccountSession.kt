/*
 * Holds everything tied to one signed-in user. It opens the user's encrypted local database, then
 * builds the connection, API clients, repositories and derived state flows on top of it, and
 * exposes conversation actions. Long-lived work runs in one supervisor scope. Fields are assigned
 * in declaration order across the initializers and init blocks, so later fields such as the tenant
 * flows and the drive session can read values built just before them. Most actions follow one
 * path: call the server, then pass the returned ServerConversation to
 * client.sync.applyRemoteConversation so local rows match the server. close() tears all of this
 * down exactly once.
 */
package im.app

import android.content.Context
import im.app.call.CallManager
import im.app.call.FloatWindow
import im.app.call.OverlayFloat
import im.app.call.observeCallFloatWindow
import im.app.assistant.AssistantGate
import im.app.drive.DriveSession
import im.app.locshare.LocationShareManager
import im.app.media.VideoSender
import im.app.meeting.MeetingBoard
import im.app.meeting.MeetingManager
import im.app.meeting.MeetingPrefs
import im.app.notify.MessageNotifier
import im.app.pclogin.PcLoginManager
import im.app.reminders.MessageReminderAlarms
import im.app.ui.chat.QuickPhraseRepo
import im.app.ui.conversations.conversationRowsFlow
import im.app.reminders.MessageReminderRepo
import im.app.ui.announce.AnnouncementRepository
import im.core.model.ApiException
import im.core.model.ConvType
import im.core.model.Friend
import im.core.model.ImLog
import im.core.model.User
import im.core.network.ConnectionConfig
import im.core.network.ImConnection
import im.core.presentation.PageBlockData
import im.core.protocol.ServerConversation
import im.core.sync.CalendarSync
import im.core.sync.FavoriteSync
import im.core.sync.ImClient
import im.core.sync.OrgRepository
import im.core.sync.PageBlockSync
import im.core.sync.SendChain
import im.core.sync.StickerSync
import im.core.sync.drive.DriveTransfers
import im.core.sync.writeMarker
import im.data.network.AppApi
import im.data.network.FileApiImpl
import im.data.network.MyQrDto
import im.data.network.OkHttpObjectStorage
import im.data.network.OkHttpTransport
import im.data.network.ReportApi
import im.data.room.LocalDbKey
import im.data.room.RoomImDatabase
import im.core.model.Message
import im.core.presentation.ViewerImage
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Built internally for one userId. The graph supplies the shared HTTP, OkHttp, device, media and
 * session objects that every per-account component below reuses.
 */
public class AccountSession internal constructor(
    app: ImApplication,
    public val graph: AppGraph,
    public val userId: Long,
) {

    /**
     * Set once, inside the monitor in close(). Non-null means teardown has begun, which is what
     * isClosed() reports, and later close() calls await this same Deferred instead of starting
     * another teardown.
     */
    @Volatile
    private var closing: Deferred<Unit>? = null

    /**
     * Last result of loadMyQr(), and null until that call first succeeds. Volatile, so a read on
     * another thread sees the latest assignment.
     */
    @Volatile
    public var myQr: MyQrDto? = null
        private set

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and the named handler
     * receives uncaught failures. close() cancels this scope, which also stops every Eagerly
     * started stateIn flow below.
     */
    public val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + loggingExceptionHandler("AccountSession"))

    /**
     * Per-user key from the graph. It opens the database and is also handed to LocalBackups.
     */
    public val dbKey: LocalDbKey.Cipher = graph.dbKeyOf(userId)

    public val room: RoomImDatabase

    /**
     * Same instance as room; init assigns both from the database that openOrRebuild opened.
     */
    public val db: RoomImDatabase

    /**
     * Built on first access, so opening a session does not create it.
     */
    public val quickPhrases by lazy { QuickPhraseRepo(db, scope) }

    public val messageReminders: MessageReminderRepo by lazy {
        // A reminder whose time passed while no alarm could fire is shown at once and dropped.
        MessageReminderRepo(db, scope, appContext, userId) { r ->
            if (r.at <= System.currentTimeMillis()) {
                MessageReminderAlarms.show(appContext, r, notifySettings.showDetail.value)
                messageReminders.remove(r.cid, r.seq)
            }
        }
    }

    /**
     * Non-null when openOrRebuild had to rebuild the database. LocalBackups learns of that through
     * its last constructor argument.
     */
    public val dbRebuilt: RoomImDatabase.Companion.Rebuilt?

    internal val dbFile: File

    /**
     * Set to true by the callback passed to openOrRebuild.
     */
    internal val corruptReported: AtomicBoolean

    public val migrating: MutableStateFlow<Boolean>

    internal val backups: LocalBackups

    public val connection: ImConnection
    public val convApi: AppApi
    public val groupApi: AppApi

    internal val client: ImClient

    public val sendChain: SendChain

    public val viewModelStores: ViewModelStoreRegistry

    public val org: OrgRepository

    public val userApi: AppApi

    public val notifySettings: NotifySettings

    public val notifier: MessageNotifier
    internal val apps: AppRepository

    /**
     * IDs from apps.observeSystemBots(), collected eagerly and empty until the first emission.
     */
    public val systemBotIds: StateFlow<Set<Long>>

    public val friends: FriendRepository

    public val announcements: AnnouncementRepository

    internal val calendar: CalendarSync

    public val appContext: Context

    public val favorites: FavoriteSync

    public val stickers: StickerSync
    public val downloads: DownloadLog

    public val videos: VideoSender

    public val friendMap: StateFlow<Map<Long, Friend>>

    public val fileApi: FileApiImpl
    public val cardActions: AppApi
    public val transcribe: AppApi
    public val dictate: AppApi
    public val filePreview: AppApi
    public val groupEntry: AppApi
    public val feedback: AppApi
    public val accountTags: AppApi
    public val objectStorage: OkHttpObjectStorage

    public val requestedGroups: HashSet<Long>

    public val users: StateFlow<Map<Long, User>>

    /**
     * Collection starts on first access, then runs in scope until close() cancels it. Holds
     * emptyList() until the database emits.
     */
    public val conversationRows by lazy {
        conversationRowsFlow(this).stateIn(scope, SharingStarted.Eagerly, emptyList())
    }

    /**
     * Derived in init from users as the own row's tenantId, or 0 when that row is missing.
     * personalTenant is true only when the row exists with tenantId 0, so a missing row gives
     * selfTenantId 0 but personalTenant false.
     */
    public val selfTenantId: StateFlow<Long>
    public val personalTenant: StateFlow<Boolean>
    /**
     * Recomputed on every users emission, but it reads graph.sessions.cached rather than the map.
     * It is true only when the cached identity has tenantKind 3, and its starting value is
     * computed the same way.
     */
    public val personalIdentity: StateFlow<Boolean>

    /**
     * Read live from graph.http on every access. Example: an offset of 1500 and a local clock of
     * 1000000 give a server time of 1001500 in serverNow.
     */
    public val clockOffsetMs: Long get() = graph.http.clockOffsetMs

    public val blocks: BlockRepository

    public val orgAdmin: OrgAdminState

    internal val pageBlocks: PageBlockSync

    public val pageBlockData: StateFlow<PageBlockData>

    public val drive: DriveSession

    public val assistant: AssistantGate

    public val reports: ReportApi
    public val calls: CallManager

    public val callFloat: FloatWindow
    public val meetingApi: AppApi

    public val meetings: MeetingManager

    public val meetingBoard: MeetingBoard

    public val meetingFloat: FloatWindow

    public val meetingPrefs: MeetingPrefs

    public val locationShares: LocationShareManager

    public val pcLogin: PcLoginManager

    init {
        // The result carries both the opened database and the rebuilt marker, which are stored
        // below.
        this.corruptReported = AtomicBoolean(false)
        val opened = RoomImDatabase.openOrRebuild(app, graph.serverHash, userId, dbKey) {
            corruptReported.set(true)
            graph.onDbCorrupt(this)
        }
        this.room = opened.db
        this.db = room
        this.dbRebuilt = opened.rebuilt
        // Same userId and server hash as the open call, so this path names the file that was just
        // opened; LocalBackups receives it.
        this.dbFile = app.getDatabasePath(RoomImDatabase.fileName(userId, graph.serverHash))
        this.migrating = MutableStateFlow(false)
        this.backups = LocalBackups(this, db, dbFile, dbKey, scope, opened.rebuilt != null)
        // Server-adjusted clock shared by the client and favorites. It reads clockOffsetMs on
        // every call instead of capturing it once.
        val serverNow = { System.currentTimeMillis() + clockOffsetMs }
        this.connection = ImConnection(
            OkHttpTransport(graph.okHttp, 0),
            graph.http,
            graph.device,
            scope,
            ConnectionConfig(),
        )
        this.convApi = AppApi(graph.http, 7)
        this.groupApi = AppApi(graph.http, 14)
        // The client gets two clocks, the local one and serverNow. The { isClosed() } lambda lets
        // it check on each call whether teardown has begun.
        this.client = ImClient(
            userId,
            connection,
            db,
            AppApi(graph.http, 18),
            convApi,
            groupApi,
            FileApiImpl(graph.http),
            OkHttpObjectStorage(graph.okHttp),
            scope,
            { isClosed() },
            { System.currentTimeMillis() },
            AppApi(graph.http, 21),
            this,
            UploadPolicy(serverNow),
        )
        // Its fields are set right after construction. tails is a ConcurrentHashMap keyed by Long.
        val chain = SendChain()
        chain.scope = scope
        chain.tails = ConcurrentHashMap<Long, Any>()
        this.sendChain = chain
        this.viewModelStores = ViewModelStoreRegistry()
        val orgApi = AppApi(graph.http, 24)
        val org = OrgRepository()
        org.db = db
        org.api = orgApi
        org.refreshLock = Mutex()
        org.requested = HashSet<Long>()
        this.org = org
        this.userApi = AppApi(graph.http, 24)
        this.notifySettings = NotifySettings(db, userApi)
        this.notifier = MessageNotifier(app.applicationContext, this)
        this.apps = AppRepository(db, AppApi(graph.http, 0)) { app.applicationContext }
        this.systemBotIds = apps.observeSystemBots().stateIn(scope, SharingStarted.Eagerly, emptySet())
        this.friends = FriendRepository(db, AppApi(graph.http, 13))
        this.announcements = AnnouncementRepository(db, AppApi(graph.http, 2)) { app.applicationContext }
        this.calendar = CalendarSync(userId, AppApi(graph.http, 4), db, scope)
        this.appContext = app.applicationContext
        this.favorites = FavoriteSync(db, AppApi(graph.http, 10), scope, serverNow)
        this.stickers = StickerSync(db, AppApi(graph.http, 22), scope)
        this.downloads = DownloadLog(db, scope)
        this.videos = VideoSender(app.applicationContext, graph.media, client.sendQueue, db, scope)
        this.friendMap = db.friends.observeFriends().stateIn(scope, SharingStarted.Eagerly, emptyMap())
        this.fileApi = FileApiImpl(graph.http)
        this.cardActions = AppApi(graph.http, 6)
        this.transcribe = AppApi(graph.http, 23)
        this.dictate = AppApi(graph.http, 8)
        this.filePreview = AppApi(graph.http, 12)
        this.groupEntry = AppApi(graph.http, 15)
        this.feedback = AppApi(graph.http, 11)
        this.accountTags = AppApi(graph.http, 1)
        this.objectStorage = OkHttpObjectStorage(graph.okHttp)
        this.requestedGroups = HashSet()
        // Every user row from db.org. The three tenant flows below map this map.
        this.users = db.org.observeUsers().stateIn(scope, SharingStarted.Eagerly, emptyMap())
        this.selfTenantId = users.map { it[userId]?.tenantId ?: 0L }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, 0L)
        this.personalTenant = users.map { it[userId]?.tenantId == 0L }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)
        this.personalIdentity = users.map { graph.sessions.cached?.identity(userId)?.tenantKind == 3 }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, graph.sessions.cached?.identity(userId)?.tenantKind == 3)
        this.blocks = BlockRepository(db, AppApi(graph.http, 3))
        // Takes a lambda rather than a value, so each read sees the current personalTenant.
        this.orgAdmin = OrgAdminState(AppApi(graph.http, 19)) { personalTenant.value }
        this.pageBlocks = PageBlockSync(db, AppApi(graph.http, 20), scope) { System.currentTimeMillis() }
        // Each raw emission is parsed through PageBlockData.from, starting from EMPTY. The drive
        // session's enabled flag maps this flow, so it has to exist first.
        @Suppress("UNCHECKED_CAST")
        this.pageBlockData = pageBlocks.raw.transform<String?, PageBlockData> { MergedFlowCollector(this as FlowCollector<Any?>, 0).emit(it) }
            .stateIn(scope, SharingStarted.Eagerly, PageBlockData.EMPTY)
        val driveContext = app.applicationContext
        val driveApi = AppApi(graph.http, 9)
        // Drive is enabled when the page data allows "drive". It is false until page data
        // arrives, and distinctUntilChanged suppresses repeated equal values.
        val driveEnabled = pageBlockData.map { d -> "drive" in d.allow }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)
        // The session builds its DriveTransfers from these and signals changed folders itself.
        val session = DriveSession(
            driveContext,
            driveApi,
            graph.media,
            downloads,
            scope,
            driveEnabled,
            db,
            FileApiImpl(graph.http),
            OkHttpObjectStorage(graph.okHttp),
            OkHttpTransport(graph.okHttp, 1),
        )
        this.drive = session
        this.assistant = AssistantGate(graph, connection, pageBlocks, pageBlockData, scope)
        this.reports = ReportApi(graph.http)
    }

    /**
     * Declared between the two init blocks. Property initializers and init blocks run in textual
     * order, so db and scope are already set here.
     */
    public val tenantLinks = db.friends.observeTenantLinks()
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Collects the member ids of every tenant link, and duplicates collapse. Example: links with
     * members 5, 7 and 5 give {5, 7}.
     */
    public val linkedMembers: StateFlow<Set<Long>> = tenantLinks
        .map { links -> links.flatMapTo(HashSet()) { link -> link.memberIds } }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    init {
        // The peer lookup reads users.value at call time, so it sees the latest map; a peer that
        // is not loaded yet gives null.
        this.calls = CallManager(
            app.applicationContext,
            userId,
            graph.device.deviceId,
            AppApi(graph.http, 5),
        ) { peerId -> users.value[peerId]?.name.orEmpty() }
        // Call invitations notify only while the account's setting allows it.
        calls.callInviteNotify = { notifySettings.callInviteNotify.value }
        // Floating overlay for an ongoing call, driven on the main thread.
        val callContext = app.applicationContext
        val callOverlay = OverlayFloat(callContext) { calls.showCallScreen() }
        // Own scope on Dispatchers.Main.immediate, under scope's job, so every call state
        // reaches the overlay on the main thread. Immediate skips a redispatch when the caller is
        // already there.
        val callWindowScope = CoroutineScope(SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Main.immediate)
        val callWindow = FloatWindow(callContext, calls, callOverlay, callWindowScope)
        callWindowScope.launch { calls.state.collect { callOverlay.update(it) } }
        callWindowScope.launch { observeCallFloatWindow(callWindow) }
        this.callFloat = callWindow
        this.meetingApi = AppApi(graph.http, 17)
        this.meetings = MeetingManager(app.applicationContext, userId, graph.device.deviceId, meetingApi)
        this.meetingBoard = MeetingBoard(meetingApi, scope)
        // Floating overlay for an ongoing meeting, driven on the main thread.
        val meetingContext = app.applicationContext
        // Same arrangement as the call overlay, with a callback that opens the meeting screen.
        val meetingOverlay = OverlayFloat(meetingContext) { meetings.showMeetingScreen() }
        val meetingWindowScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val meetingWindow = FloatWindow(meetingContext, meetings, meetingOverlay, meetingWindowScope)
        this.meetingFloat = meetingWindow
        // Calls and meetings each see whether the other runs; the app-wide player sees either.
        calls.inMeeting = { AccountSessionLambda3(this, 4)() as Boolean }
        meetings.inCall = { AccountSessionLambda3(this, 5)() as Boolean }
        graph.audioPlayer.inCall = { AccountSessionLambda3(this, 3)() as Boolean }
        val prefsContext = app.applicationContext
        // MODE_PRIVATE keeps the im_meeting preferences file private to this app.
        val prefs = MeetingPrefs(prefsContext.getSharedPreferences("im_meeting", Context.MODE_PRIVATE))
        this.meetingPrefs = prefs
        this.locationShares = LocationShareManager(app.applicationContext, userId, AppApi(graph.http, 16))
        this.pcLogin = PcLoginManager(graph.authApi, scope)
    }

    /**
     * Starts true. Only postFileHelper changes it, setting it false on code 1001, and nothing here
     * sets it back.
     */
    private val _fileHelperEntry = MutableStateFlow(true)

    public val fileHelperEntry: StateFlow<Boolean> = _fileHelperEntry

    /**
     * Runs block and logs any other Exception as a warning instead of rethrowing it.
     * CancellationException is rethrown first so cancellation still propagates.
     */
    internal suspend fun safely(msg: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "AccountSession", "$msg failed", e)
        }
    }

    /**
     * Starts the session's work once the graph has published it: the long connection and the
     * watch on its state, the push and database observers, the start-up loads, and the vendor
     * push channel. Everything runs in [scope], so close() stops it.
     */
    public fun start() {
        connection.start()
        scope.launch { watchConnection(this) }
        scope.launch { collectNotifications() }
        scope.launch { observeConversations() }
        scope.launch { observeGroups() }
        scope.launch { observeMessages() }
        scope.launch { observeCalls() }
        scope.launch { observeCalendarEvents() }
        scope.launch { observeTenantLinks() }
        scope.launch { CalendarSyncWatcher(this@AccountSession) }
        scope.launch { MessageRemindersStart(this@AccountSession) }
        scope.launch { NotifySettingsStarter(this@AccountSession).run() }
        scope.launch { refreshFriends() }
        scope.launch { refreshFriendsFlag() }
        scope.launch { refreshTenantLinks() }
        scope.launch { refreshOrgs() }
        scope.launch { refreshGroups() }
        scope.launch { refreshApps() }
        scope.launch { refreshBlockList() }
        scope.launch { refreshAnnouncementMute() }
        scope.launch { refreshPersonalAnnouncements() }
        scope.launch { refreshActiveCalls() }
        pcLogin.start()
        drive.start()
        notifier.start(scope)
        backups.start()
        scope.launch { start8() }
        scope.launch { start9() }
    }

    /**
     * Accepts on the server, applies the returned conversation locally, and returns its cid.
     */
    public suspend fun acceptFriend(requesterId: Long): Long {
        val conversation = friends.accept(requesterId)
        client.sync.applyRemoteConversation(conversation)
        return conversation.cid
    }

    /**
     * Posts an empty JSON object. The conversation the server returns replaces the local one
     * through sync.
     */
    public suspend fun clearHistory(cid: Long) {
        val sync = client.sync
        val conversation = convApi.http.post(
            "/conversations/$cid/clear",
            JsonObject(mutableMapOf()),
            ServerConversation.serializer(),
            true,
        )
        sync.applyRemoteConversation(conversation)
    }

    /**
     * The Deferred is created lazily inside the lock and stored before start(), so a concurrent
     * caller finds it and awaits the same teardown. It runs in graph.appScope because scope is
     * cancelled partway through. Order: disconnect, cancel scope, close db; a failing step is
     * logged and the later steps still run.
     */
    public suspend fun close() {
        val job = synchronized(this) {
            closing ?: graph.appScope.async(start = CoroutineStart.LAZY) {
                safely("disconnect") { connection.close() }
                scope.cancel()
                safely("close db") { db.close() }
            }.also {
                closing = it
                it.start()
            }
        }
        // Every caller, including later ones, returns only when the teardown has finished.
        job.await()
    }

    /**
     * The delete call returns a conversation, which sync applies so the local row follows the
     * server.
     */
    /** Deletes one message on this device only; the conversation's last message is worked out again. */
    public suspend fun deleteMessage(cid: Long, localId: Long) {
        db.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(cid)) { db.messages.deleteLocal(localId) }
        client.sync.onLocalMessagesChanged(cid)
    }

    /** Opening a conversation clears its marked-unread flag, here and on the server. */
    public fun onConversationOpened(cid: Long) {
        scope.launch {
            safely("clear marked unread") {
                client.sync.clearMarkedUnreadOnOpen(cid) { convApi.updateSettings(cid, null, null, false) }
            }
        }
    }

    /** The message a viewer item came from, for forwarding: the item's own source or its stored row. */
    public suspend fun forwardMessage(image: ViewerImage): Message? = image.source ?: db.messages.byLocalId(image.localId)

    public suspend fun deleteConversation(cid: Long) {
        val sync = client.sync
        val conversation = convApi.delete(cid) as ServerConversation
        sync.applyRemoteConversation(conversation)
    }

    /** Opens conversation [cid] in the main window, the way a notification tap does. */
    public fun openConversation(cid: Long) {
        val app = appContext as ImApplication
        app.pendingOpenUid.value = userId
        app.pendingOpenCid.value = cid
    }

    /** Closes the session and marks its database, so the next open moves it aside and starts afresh. */
    public suspend fun rebuildLocalDb() {
        close()
        writeMarker(dbFile, "rebuild")
    }

    /**
     * True as soon as close() has been called, even while teardown is still running.
     */
    public fun isClosed(): Boolean = closing != null

    /**
     * The three calls run one after another, and each receives the full timeoutMs.
     */
    public suspend fun leaveCallsBeforeLogout(timeoutMs: Long) {
        calls.hangupBeforeLogout(timeoutMs)
        meetings.leaveBeforeLogout(timeoutMs)
        locationShares.leaveBeforeLogout(timeoutMs)
    }

    /**
     * Posts with no body and caches the result. On failure the exception propagates and myQr keeps
     * its previous value.
     */
    public suspend fun loadMyQr(): MyQrDto {
        val qr = userApi.http.post("/users/me/qrcode", null, MyQrDto.serializer(), true)
        myQr = qr
        return qr
    }

    /**
     * Marks read through sync first. It then clears the manual unread flag only when the local row
     * has it set, which avoids a settings request otherwise.
     */
    public suspend fun markConversationRead(cid: Long) {
        client.sync.markReadNow(cid)
        val conversation = db.conversations.get(cid)
        if (conversation != null && conversation.markedUnread) {
            setMarkedUnread(cid, false)
        }
    }

    /**
     * Scans all local conversations, and the match also requires a positive userId. A found chat
     * returns its cid at once while a background postFileHelper refreshes it, and failures there
     * are only logged. Without a match, the server call runs inline and its errors reach the
     * caller.
     */
    public suspend fun openFileHelper(): Long {
        // The file helper is the single chat whose peer is the account itself.
        val existing = db.conversations.all().firstOrNull { conversation ->
            conversation != null && userId > 0L &&
                conversation.type == ConvType.SINGLE && conversation.peerId == userId
        }
        if (existing != null) {
            scope.launch { safely("refresh file helper") { postFileHelper() } }
            return existing.cid
        }
        return postFileHelper()
    }

    /**
     * On an ApiException with code 3010, a background friends.refresh() starts. The exception is
     * rethrown either way, so the caller still sees the failure.
     */
    public suspend fun openSingleChat(peerId: Long): Long {
        val conversation = try {
            convApi.http.post(
                "/conversations/single",
                buildJsonObject { put("peer_id", peerId) },
                ServerConversation.serializer(),
                true,
            )
        } catch (e: ApiException) {
            if (e.code == 3010) {
                scope.launch { safely("refresh friends") { friends.refresh() } }
            }
            throw e
        }
        client.sync.applyRemoteConversation(conversation)
        return conversation.cid
    }

    /**
     * Code 1001 turns fileHelperEntry false before the exception is rethrown. Other errors leave
     * it unchanged.
     */
    public suspend fun postFileHelper(): Long {
        val conversation = try {
            convApi.http.post(
                "/conversations/file-helper",
                JsonObject(mutableMapOf()),
                ServerConversation.serializer(),
                true,
            )
        } catch (e: ApiException) {
            if (e.code == 1001) {
                _fileHelperEntry.value = false
            }
            throw e
        }
        client.sync.applyRemoteConversation(conversation)
        return conversation.cid
    }

    /**
     * Throws ApiException(3022) before anything is stored when the QR resolves to a different user
     * than expected. Otherwise it upserts that single user row.
     */
    public suspend fun resolvePersonQr(expectedUserId: Long, qr: String) {
        val user = userApi.userByQr(qr).toModel()
        if (user.userId != expectedUserId) {
            throw ApiException(3022)
        }
        db.org.upsertUsers(listOf(user))
    }

    /**
     * Returns without writing once close() has begun. A write that still fails is logged together
     * with the closed state and never thrown, while cancellation still propagates.
     */
    public suspend fun saveDraft(cid: Long, text: String) {
        if (isClosed()) return
        try {
            db.transaction { db.conversations.setDraft(cid, text) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "AccountSession", "save draft failed (closed=${isClosed()})", e)
        }
    }

    /**
     * Only the marked-unread argument is passed and the other two are null. The returned
     * conversation is applied through sync.
     */
    public suspend fun setMarkedUnread(cid: Long, marked: Boolean) {
        val sync = client.sync
        val conversation = convApi.updateSettings(cid, null, null, marked)
        sync.applyRemoteConversation(conversation)
    }

    /**
     * Only the muted argument is set and the others are null, and sync applies the result.
     */
    public suspend fun setMuted(cid: Long, muted: Boolean) {
        val sync = client.sync
        val conversation = convApi.updateSettings(cid, null, muted, null)
        sync.applyRemoteConversation(conversation)
    }

    /**
     * Only the top argument is set and the others are null, and sync applies the result.
     */
    public suspend fun setTop(cid: Long, top: Boolean) {
        val sync = client.sync
        val conversation = convApi.updateSettings(cid, top, null, null)
        sync.applyRemoteConversation(conversation)
    }

    /**
     * Reads only the local database. It returns null when the row is missing, is not a single
     * chat, or has a peerId of zero or less. Example: a single chat with peerId 42 gives 42, and a
     * group gives null.
     */
    public suspend fun singleChatPeer(cid: Long): Long? {
        val conversation = db.conversations.get(cid) ?: return null
        return conversation
            .takeIf { it.type == ConvType.SINGLE && it.peerId > 0L }
            ?.peerId
    }

}

/** One start-up stage of a session, run in its scope by [AccountSession.start]. */
internal typealias AccountStartupStage = suspend (AccountSession) -> Unit
