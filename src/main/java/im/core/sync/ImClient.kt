/*
 * Connects one account's sync engine, send queue, group manager, signature repair, reaction sync
 * and file signer to a single connection, and drives them from connection events and server
 * pushes. SyncEngine is built first because SendQueue, GroupManager and SigRepair each receive it,
 * and a single SendChain is shared by SendQueue and FileSigner. The init block registers a
 * listener whose callbacks run ordered, separately guarded steps on connect, disconnect and stop.
 * It also starts a collector that routes each push by its command string. logout and onForeground
 * are the entry points driven from outside.
 */
package im.core.sync

import im.app.AccountSessionTokenSource
import im.app.SessionListener
import im.app.UploadPolicy
import im.core.model.ImLog
import im.core.network.ImConnection
import im.core.network.StopReason
import im.core.protocol.AuthResp
import im.core.protocol.Notify
import im.core.protocol.Packet
import im.core.protocol.ReadUpdate
import im.core.protocol.ServerMessage
import im.core.protocol.dataAs
import im.data.network.AppApi
import im.data.network.FileApiImpl
import im.data.network.OkHttpObjectStorage
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Composes the sync subsystems over one connection. */
internal class ImClient(
    userId: Long,
    val connection: ImConnection,
    database: RoomImDatabase,
    syncApi: AppApi,
    chatApi: AppApi,
    groupApi: AppApi,
    fileApi: FileApiImpl,
    objectStorage: OkHttpObjectStorage,
    scope: CoroutineScope,
    tokenSource: AccountSessionTokenSource,
    sessionListener: SessionListener,
    reactionApi: AppApi,
    taskHelper: Any,
    uploadPolicy: UploadPolicy,
    syncConfig: SyncConfig = SyncConfig(),
    sendConfig: SendConfig = SendConfig(),
    uuid: ClientMsgIdGenerator = Carries.Uuid,
    parseDispatcher: CoroutineDispatcher = Dispatchers.Default,
    hashContext: CoroutineDispatcher = Dispatchers.IO,
) {
    private val tag = "ImClient"

    /**
     * Property initializers run in declaration order, so this must stay above sendQueue, groups
     * and sigRepair, which all take it.
     */
    val sync = SyncEngine(userId, connection, database, syncApi, chatApi, scope, syncConfig)

    /** The shared expired-file chain, used by both [SendQueue] and [FileSigner]. */
    val expiredFiles = SendChain(database, 4)

    /**
     * Takes both sync and expiredFiles, so both must be initialized above this declaration.
     */
    val sendQueue =
        SendQueue(
            userId,
            connection,
            database,
            syncApi,
            sync,
            scope,
            sendConfig,
            uuid,
            fileApi,
            objectStorage,
            tokenSource,
            sessionListener,
            expiredFiles,
            taskHelper,
            uploadPolicy,
            hashContext,
        )

    val groups = GroupManager(database, groupApi, sync, scope)

    /**
     * Declared nullable, so the listener copies it into a local and null-checks it before use.
     */
    val sigRepair: SigRepair? = SigRepair(database, syncApi, sync, scope)

    val reactions: ReactionSync? = ReactionSync(userId, reactionApi, database, scope)

    val files = FileSigner(fileApi, scope, expiredFiles)

    /**
     * tryEmit never suspends and there is no replay. A notify is dropped if no collector is
     * present, or if a slow collector has filled the 64 extra slots, so push handling is never
     * blocked.
     */
    private val _notifications = MutableSharedFlow<Notify>(extraBufferCapacity = 64)
    val notifications: SharedFlow<Notify> = _notifications.asSharedFlow()

    private val listener =
        object : ImConnection.Listener {
            // Steps run in the order written, and each failure is logged without skipping the
            // steps after it.
            override suspend fun onConnected(auth: AuthResp) {
                step("arm sig repair") {
                    val repair = sigRepair
                    if (repair != null) {
                        // Not started yet: arm it; already started: schedule a repair pass.
                        val started =
                            synchronized(repair.lock) {
                                // The read of started and the write of armed share one lock hold,
                                // so a concurrent start cannot slip in between them.
                                val wasStarted = repair.started
                                if (!wasStarted) repair.armed = true
                                wasStarted
                            }
                        // The lock is taken again and started is rechecked because it may have
                        // changed after the first block released it. scheduleLocked is only called
                        // while repair.lock is held.
                        if (started) {
                            synchronized(repair.lock) {
                                if (repair.started) repair.scheduleLocked(5000L)
                            }
                        }
                    }
                }
                // The sync check runs before the send queue resumes and before read state is
                // flushed.
                step("sync check") { sync.syncCheck(null) }
                step("resume send queue") { sendQueue.resume() }
                step("flush read") { sync.flushReadAfterReconnect() }
                step("refetch chat records") { sendQueue.onAuthenticated() }
                step("refetch reactions") { reactions?.onAuthenticated() }
            }

            // Unlike onStopped, this leaves any sig repair job running.
            override suspend fun onDisconnected() {
                step("sync disconnected") { sync.onDisconnected() }
                step("pause send queue") { sendQueue.pause() }
            }

            override suspend fun onStopped(reason: StopReason) {
                step("sync stopped") { sync.onDisconnected() }
                step("cancel sig repair") {
                    val repair = sigRepair
                    if (repair != null) {
                        val job =
                            synchronized(repair.lock) {
                                // rerun is cleared and job is detached under the lock. The job is
                                // cancelled after the lock is released, so cancel never runs while
                                // the lock is held.
                                repair.rerun = false
                                val current = repair.job
                                repair.job = null
                                current
                            }
                        job?.cancel()
                    }
                }
                step("pause send queue") { sendQueue.pause() }
            }
        }

    init {
        // The listener is registered before the push collector is launched.
        connection.listeners.add(listener)
        // Route every server push for the lifetime of the scope.
        scope.launch { connection.pushes.collect { handlePush(it) } }
    }

    /** Routes one server push. */
    private suspend fun handlePush(packet: Packet) {
        try {
            // Commands other than these three are ignored.
            when (packet.cmd) {
                "NEW_MSG" -> {
                    // The sync engine handles the message before the send queue's onEcho sees it.
                    val message = packet.dataAs(ServerMessage.serializer())
                    sync.onNewMessage(message)
                    sendQueue.onEcho(message)
                }
                "READ_UPDATE" -> {
                    val update = packet.dataAs(ReadUpdate.serializer())
                    // The read position is moved inside a transaction: the account's own or, in a
                    // single chat, the peer's.
                    sync.db.transaction {
                        sync.readUpdateBlock(update)()
                    }
                }
                "NOTIFY" -> {
                    val notify = packet.dataAs(Notify.serializer())
                    sync.onNotify(notify)
                    groups.onNotify(notify)
                    reactions?.onNotify(notify)
                    // Emitted only after every internal handler has run without throwing.
                    _notifications.tryEmit(notify)
                }
                else -> Unit
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the collector stops with its scope. Other exceptions are
            // logged per packet, so one bad packet does not end the collect loop.
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('E', tag, "handle ${packet.cmd} failed", e)
        }
    }

    /** Ordered account teardown: flush read state, stop the connection, then fail pending sends. */
    suspend fun logout() {
        // Read state is flushed while the connection is still up. A failure here is logged and the
        // stop still happens.
        step("flush read before stop") {
            sync.flushRead(null)
            sync.saveUnconfirmed()
        }
        // These two calls are outside step, so an exception from stop skips failAllPending.
        connection.stop()
        sendQueue.failAllPending()
    }

    /** App foregrounded: reconnect probe + threshold-gated sync check. */
    suspend fun onForeground() {
        connection.probe()
        val now = System.currentTimeMillis()
        // Times are in milliseconds. With a last check at 0, a now of 10_000 skips the check and a
        // now of 10_001 runs it.
        if (now - sync.lastSyncCheckAt > 10_000) sync.syncCheck(null)
    }

    /**
     * One fault-isolated unit of connection-state housekeeping: a failure is logged and does not
     * stop the steps that follow it.
     */
    private suspend fun step(description: String, block: suspend () -> Unit) {
        // Used by the listener callbacks and logout so a failing subsystem cannot block the
        // housekeeping that follows it.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('E', tag, "$description failed", e)
        }
    }
}
