/*
 * Runs a scan-to-migrate transfer of chat history between two devices on the same account and
 * publishes each step to the UI through a state flow. startScan checks the scanned code, then
 * either sends or receives based on the code's role. A sender uses the logged-in session's
 * database or, when logged out, a local database file opened only for the send. Every run goes
 * through launch, which keeps one job on the app scope and toggles the session's migrating flag. A
 * sender pauses in Confirm until the UI completes confirmation, and cancel releases that wait
 * before tearing down the channel, job and host.
 */
package im.app.migrate

import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.core.presentation.CardUi
import im.core.sync.migrate.MigrateChannel
import im.core.sync.migrate.MigrateConnected
import im.core.sync.migrate.MigrateException
import im.core.sync.migrate.MigrateFailure
import im.core.sync.migrate.MigrateHost
import im.core.sync.migrate.MigrateIdentity
import im.core.sync.migrate.MigrateImporter
import im.core.sync.migrate.MigrateProgress
import im.core.sync.migrate.MigrateReceiver
import im.core.sync.migrate.MigrateRole
import im.core.sync.migrate.MigrateSender
import im.core.sync.migrate.MigrateOptions
import im.data.room.RoomImDatabase
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 扫码迁移总控：迁移任务跑在 [AppGraph.appScope] 上，状态经 [state] 暴露给 UI。
 */
class MigrateController(
    internal val context: ImApplication,
    internal val graph: AppGraph,
) {
    /**
     * Within this class a run moves Idle → Connecting → AwaitPeerConfirm (receiver) or Confirm
     * (sender) → Running → Done, reaches Failed from a check or a MigrateException, and returns to
     * Idle on cancel.
     *
     * State of a migration.
     */
    sealed interface State {
        data object NoLan : State
        data object Idle : State
        data object Preparing : State
        data object Connecting : State
        /** 等待对方确认。 */
        data class AwaitPeerConfirm(val peerName: String) : State
        /** 等待用户选择要迁移的会话。 */
        data class Confirm(val peerName: String, val options: List<ConvOption>) : State
        /** Either side, mid-migration: the transfer's current progress. */
        data class Running(val progress: MigrateProgress) : State
        data class Done(val convs: Int, val msgs: Long) : State
        data class Failed(val text: String) : State
        /** Host side: the code to show and the time it expires at. */
        data class ShowingCode(
            val code: String,
            val expiresAt: Long,
        ) : State
    }

    data class ConvOption(val cid: Long, val title: String, val lastTs: Long)

    data class LocalAccount(val uid: Long, val name: String, val avatar: String, val convs: Int)

    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Set from outside this class; cancel closes its server and cancels its accept job and result.
     */
    @Volatile
    var host: MigrateHost? = null

    /**
     * Written from the migration coroutine and read by cancel on the caller's thread, hence
     * volatile.
     */
    @Volatile
    internal var channel: MigrateChannel? = null
    /**
     * The single active run; busy and cancel both read it.
     */
    internal var job: Job? = null

    /**
     * Copied from every progress callback and reset to 0 by launch, so textOf's fallback message
     * can tell how many chats the interrupted run already saved.
     */
    @Volatile
    internal var convDone = 0

    /** 用户选定的会话由 UI 写入；null 表示取消。 */
    var confirmation: CompletableDeferred<MigrateOptions?>? = null

    /** 迁移进行中时拒绝再次开始。 */
    val busy: Boolean
        get() = job?.isActive == true

    /** 本机身份：有昵称时为「昵称的 机型」，否则只用机型。 */
    internal suspend fun identity(uid: Long, db: RoomImDatabase): MigrateIdentity {
        // A nickname N and model M give "N的 M"; a blank nickname gives just M, and a blank model
        // falls back to the built-in default.
        val user = db.org.user(uid)
        val name = user?.name?.takeIf { it.isNotBlank() }
        val model = graph.device.deviceModel.ifBlank { "Android 手机" }
        return MigrateIdentity(uid, graph.serverHash, if (name != null) "${name}的 $model" else model)
    }

    internal suspend fun receive(connected: MigrateConnected, session: AccountSession) {
        // Stored before waiting on the peer so cancel can close the channel during the wait.
        channel = connected.channel
        _state.value = State.AwaitPeerConfirm(connected.peerName)
        val db = session.db
        // The receiver checks free space on filesDir and writes files there; any MigrateException
        // from run reaches the catch in launch.
        val receiver = MigrateReceiver(
            db,
            object : MigrateReceiver.Storage {
                override fun freeBytes(): Long = context.filesDir.usableSpace
            },
            { context.filesDir },
            MigrateImporter(db),
        )
        val done = receiver.run(connected.channel) { p ->
            convDone = p.convDone
            _state.value = State.Running(p)
        }
        _state.value = State.Done(done.convs, done.msgs)
    }

    /**
     * Ignored while a run is active; otherwise the code's format, expiry and account are checked
     * before any connection is made.
     */
    fun startScan(rawCode: String, expected: AccountSession?) {
        val session = expected
        if (busy) return
        val code = parse(rawCode)
        if (code == null) {
            _state.value = State.Failed("这不是有效的迁移码")
            return
        }
        // exp is compared with the current epoch milliseconds, and reaching it exactly already
        // counts as expired.
        if (System.currentTimeMillis() >= code.exp) {
            _state.value = State.Failed(textOf(MigrateException(MigrateFailure.EXPIRED, "", null)))
            return
        }
        // The server hash must always match. The session's user must match only when logged in; a
        // logged-out device is then checked by role below.
        if (code.srv != graph.serverHash || (session != null && session.userId != code.uid)) {
            _state.value = State.Failed("请在两台设备上登录同一个账号")
            return
        }
        when (code.role) {
            // The showing device receives, so this one sends.
            MigrateRole.RECV -> {
                if (session != null) {
                    launch(session) { startScanStep2(code, session) }
                    return
                }
                // 未登录时只能从本机已有且未损坏的账号库发送
                val dbFile = context.getDatabasePath("im_${graph.serverHash}_${code.uid}.db")
                if (dbFile.exists() && !File("${dbFile.path}.corrupt").exists()) {
                    launch(null) { startScanTask(code) }
                    return
                }
                _state.value = State.Failed("请在两台设备上登录同一个账号")
            }
            MigrateRole.SEND -> {
                // Receiving always needs a session because imports go into the session's database.
                if (session == null) {
                    _state.value = State.Failed("请在两台设备上登录同一个账号")
                    return
                }
                launch(session) { startScan(this, code, session) }
            }
        }
    }

    /** 登录页上：用本机某个账号的库，发给扫到的新手机。 */
    fun importFrom(account: LocalAccount, code: String) {
        if (parse(code)?.uid != account.uid) {
            _state.value = State.Failed("请在两台设备上登录同一个账号")
            return
        }
        startScan(code, null)
    }

    /** 用户在确认页选好了要迁移的内容。 */
    fun confirm(options: MigrateOptions) {
        confirmation?.complete(options)
    }

    /** 结束后回到空闲。 */
    fun reset() {
        if (!busy) _state.value = State.Idle
    }

    fun cancel() {
        val ch = channel
        // 让等待会话选择的一方结束等待
        confirmation?.complete(null)
        val j = job
        // Closing and joining are suspending calls, so they run in a new coroutine; the channel
        // and job are captured first, so a run started later is not touched.
        graph.appScope.launch {
            cancelMigration(ch, j)
        }
        closeMigration(null)
        // Set at once, without waiting for the cleanup coroutine above to finish.
        _state.value = State.Idle
    }

    fun launch(session: AccountSession?, block: suspend CoroutineScope.() -> Unit) {
        if (busy) return
        convDone = 0
        // Raised before the job starts and lowered by closeMigration whichever way the block ends.
        session?.migrating?.value = true
        job = graph.appScope.launch {
            runMigrateWork({ withWatchdog(this, block) }, session)
        }
    }

    /** 收尾：关掉信道与主机，稍后放下账号的迁移标记。 */
    internal fun finishRevoke(session: AccountSession?) = closeMigration(session)

    /**
     * Reasons without their own entry fall back to the interrupted-connection message that reports
     * convDone.
     */
    fun textOf(e: MigrateException): String = when (e.reason) {
        MigrateFailure.CONNECT -> "连接不上，请确认两台设备在同一个 Wi-Fi 下"
        MigrateFailure.ACCOUNT -> "请在两台设备上登录同一个账号"
        // 异常消息里是还需要的字节数
        MigrateFailure.SPACE -> "手机存储空间不足，还需要 " + CardUi.format(e.message?.toLongOrNull() ?: 0L)
        MigrateFailure.PEER_CANCEL -> "对方已取消迁移"
        MigrateFailure.CANCEL -> "已取消"
        MigrateFailure.EXPIRED -> "迁移码已过期，请重新生成"
        else -> "连接中断，已迁移的 $convDone 个聊天已保存，可以重新迁移"
    }
}
