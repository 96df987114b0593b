/*
 * Sends locally stored messages to the server, with separate bookkeeping per conversation and at
 * most three running send jobs per conversation. A collector started at construction re-runs
 * kickAll whenever the sending list, the conversations or the connection state change, and kickAll
 * fills free slots by launching jobs. Each job registers an InFlight latch under the message's
 * clientMsgId, sends SEND_MSG and waits for whichever comes first: the request's reply or the
 * completion of that latch by handleEcho. Rejections, timeouts and disconnects mark the message
 * failed and are published on failures.
 */
package im.core.sync

import im.core.presentation.ChatRecords
import im.app.AccountSessionTokenSource
import im.app.SessionListener
import im.app.UploadPolicy
import im.core.model.SendStatus
import im.core.protocol.ChatRecordContent
import im.core.protocol.FileContent
import im.core.protocol.Mention
import im.core.protocol.ServerMessage
import im.core.protocol.TextContent
import im.data.network.AppApi
import im.data.network.FileApiImpl
import im.data.network.OkHttpObjectStorage
import im.data.room.RoomImDatabase
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.Message
import im.core.network.DisconnectedException
import im.core.network.ImConnection
import im.core.network.RequestTimeoutException
import im.core.protocol.Packet
import im.core.protocol.ProtocolJson
import im.core.protocol.SendAck
import im.core.protocol.SendMsgReq
import im.core.protocol.dataAs
import im.core.protocol.encodeJson
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Очередь отправки сообщений: отдельно по каждому чату, не больше 3 параллельных отправок.
 *
 * Контракт:
 * - [enqueue] ставит в очередь сообщение, уже записанное в локальную бд, и стартует воркер.
 * - Воркер отправляет SEND_MSG (для chat_record контент собирается из источника записи)
 *   и ждёт SEND_ACK или Echo с тем же clientMsgId.
 * - При ошибке — markFailed(localId, code).
 */
class SendQueue(
    private val userId: Long,
    private val connection: ImConnection,
    val db: RoomImDatabase,
    private val api: AppApi,
    private val sync: SyncEngine,
    private val scope: CoroutineScope,
    private val config: SendConfig,
    private val uuid: ClientMsgIdGenerator,
    private val files: FileApiImpl,
    private val storage: OkHttpObjectStorage,
    private val tokenSource: AccountSessionTokenSource,
    private val sessionListener: SessionListener,
    val expiredFiles: SendChain,
    private val taskHelper: Any,
    private val uploadPolicy: UploadPolicy,
    private val hashContext: CoroutineDispatcher,
) {
    /**
     * Published once per failed send; code is the server's error code or one of the local codes
     * passed to handleFailure.
     */
    data class Failure(val localId: Long, val cid: Long, val code: Int)

    private val maxParallel = 3

    /**
     * With no collectors an emission is dropped; with slow collectors up to 64 items are buffered
     * before emit suspends.
     */
    private val _failures = MutableSharedFlow<Failure>(extraBufferCapacity = 64)
    val failures: SharedFlow<Failure> = _failures.asSharedFlow()

    // active jobs per conversation
    private val perChat = ConcurrentHashMap<Long, MutableList<Job>>()
    // ожидание эха: clientMsgId → InFlight
    class InFlight(val cid: Long, val clientMsgId: String) {
        // Completed only by handleEcho, which also removes the entry, so exchange's select can
        // finish on the echo.
        val echoed = CompletableDeferred<Unit>()
    }
    /**
     * Keyed by clientMsgId, so a later registration for the same id replaces the earlier latch.
     */
    private val inFlight = ConcurrentHashMap<String, InFlight>()

    /**
     * combine emits only after each source has emitted once, then again on any change, so kickAll
     * runs on every such change.
     */
    init {
        scope.launch {
            combine(
                db.messages.observePending().distinctUntilChanged(),
                db.conversations.observeAll(),
                connection.state,
            ) { _, _, _ -> kickAll() }.collect()
        }
    }

    /**
     * Публичный API: локальная запись уже сделана Repository.send() —
     * здесь мы ставим задачу в очередь и стартуем воркер.
     */
    suspend fun enqueue(message: Message): Long {
        // A message not stored yet (localId 0) is written first; its local id is returned.
        val m = if (message.localId != 0L) message else message.copy(localId = db.messages.insert(message)).also { db.conversations.recomputeFromLocal(it.cid) }
        // Starts the job directly, without the free-slot check that kickAll applies; a message
        // whose file still has to be uploaded goes to the upload loop first.
        if (m.uploadState != 0) uploadWake.trySend(Unit) else launch(m)
        return m.localId
    }

    /** The client message ids of this queue's messages. */
    val ids: ClientMsgIdGenerator get() = uuid

    /** The signed-in user, the sender of every queued message. */
    val selfId: Long get() = userId

    /**
     * Waits up to [timeoutMs] for message [localId] to be sent or to fail; a message still queued
     * when the time is up is [SendOutcome.Accepted].
     */
    suspend fun awaitOutcome(localId: Long, timeoutMs: Long): SendOutcome =
        withTimeoutOrNull(timeoutMs) {
            db.msgVersion.mapNotNull {
                val m = db.messages.byLocalId(localId)
                when (m?.sendStatus) {
                    SendStatus.SENT -> SendOutcome.Sent(m.msgSeq)
                    SendStatus.FAILED -> SendOutcome.Failed(m.errorCode)
                    else -> null
                }
            }.first()
        } ?: SendOutcome.Accepted

    /** The outcome of message [localId] of conversation [cid], waited for as long as a send. */
    suspend fun outcomeOf(@Suppress("UNUSED_PARAMETER") cid: Long, localId: Long): SendOutcome = awaitOutcome(localId, 15_000L)

    private suspend fun kickAll() {
        // Nothing goes out while the queue is paused or the session is closing.
        if (loopJob?.isActive != true || tokenSource.closed()) return
        // Reads the conversation list once through first() rather than keeping a subscription.
        for (conv in db.conversations.observeAll().first()) {
            // Only unfinished jobs use up slots, e.g. two running jobs give 3 - 2 = 1 free slot.
            val current = perChat[conv.cid]?.count { !it.isCompleted } ?: 0
            val slots = (maxParallel - current).coerceAtLeast(0)
            if (slots == 0) continue
            val items = sendable().filter { it.cid == conv.cid }
            // Drops messages whose send job is already running, and launches at most `slots` of
            // the rest.
            val remaining = items.filterNot { m -> m.localId in launching }
            for (msg in remaining.take(slots)) launch(msg)
        }
    }

    private fun launch(msg: Message) {
        // One job per message: a second trigger for a message already sending is dropped.
        if (!launching.add(msg.localId)) return
        val j = scope.launch(
            CoroutineName("SEND ${msg.clientMsgId}"),
        ) {
            try {
                send(msg)
            } catch (t: Throwable) {
                ImLog.w("SendQueue", "send job died", t)
            } finally {
                // Removes finished jobs from this conversation's list, however the job ended, so
                // the slot count in kickAll stays current.
                perChat[msg.cid]?.let { list -> list.removeAll(list.filter { it.isCompleted }) }
                launching.remove(msg.localId)
                wakeup.trySend(Unit)
            }
        }
        // The job is recorded under its conversation id so kickAll counts it against that
        // conversation's limit.
        perChat.getOrPut(msg.cid) { CopyOnWriteArrayList() }.add(j)
    }

    private suspend fun send(msg: Message) {
        db.messages.byLocalId(msg.localId)?.let { db.messages.update(it.copy(attempts = it.attempts + 1)) }

        // The latch is registered before the request goes out, so an echo that arrives while the
        // request is pending still completes it.
        val runId = imRunLatch(msg.clientMsgId, msg.cid)

        try {
            when (val result = exchange(msg, runId)) {
                is Outcome.Acked -> {
                    sync.onSendAck(msg.cid, result.ack)
                    // A sent chat record is fetched back once, for the server's expanded form.
                    if (msg.type == "chat_record") { trackRecord(msg.localId); scope.launch { with(SendQueueSendOneRefetch(this@SendQueue, msg.localId)) { invoke() } } }
                }
                Outcome.Echoed -> db.conversations.recomputeFromLocal(msg.cid)
                is Outcome.Rejected -> handleFailure(msg, result.code)
                Outcome.Disconnected -> handleFailure(msg, 5000)
                Outcome.Timeout -> handleFailure(msg, 5005)
            }
        } finally {
            // Runs on success, failure or cancellation, so no latch outlives its job.
            inFlight.remove(msg.clientMsgId)
        }
    }

    /**
     * Отправляет SEND_MSG и возвращает то, что пришло раньше: ответ на запрос или эхо сообщения.
     */
    private suspend fun exchange(m: Message, flight: InFlight): Outcome = coroutineScope {
        // For chat_record the content must parse to a JSON object that yields a wire form;
        // otherwise an IllegalStateException leaves exchange and send, and launch logs it.
        val isChatRecord = m.type == "chat_record"
        val data: JsonElement = if (!isChatRecord) {
            ProtocolJson.parseToJsonElement(m.content)
        } else {
            // chat_record: в content лежит источник записи, на провод уходит его wire-форма
            val wire = runCatching { ProtocolJson.parseToJsonElement(m.content) as? JsonObject }
                .getOrNull()
                ?.let { ChatRecords.sourceOf(it) }
                ?.toWire()
                ?: throw IllegalStateException("chat_record localId=${m.localId} has no source")
            withCarry(wire)
        }

        // Only card messages carry app_id, read from the payload; a missing or non-numeric value
        // gives 0.
        val appId = if (m.type == "card") {
            (data.jsonObject["app_id"] as? JsonPrimitive)?.longOrNull ?: 0L
        } else {
            0L
        }

        // chat_record messages are always sent with an empty mention list.
        val envelope = SendMsgReq(
            m.cid,
            m.clientMsgId,
            m.type,
            data,
            if (isChatRecord) emptyList() else m.mentionIds,
            m.replyToSeq,
            appId,
        )
        val json = encodeJson(SendMsgReq.serializer(), envelope)

        if (isChatRecord) {
            // слишком большой chat_record отклоняем до отправки
            val packet = Packet("SEND_MSG", Long.MAX_VALUE, json)
            // The whole packet is encoded only to count its UTF-8 bytes; over 61440 bytes, it is
            // rejected with 4009, which send passes to handleFailure.
            val bytes = ProtocolJson.encodeToString(Packet.serializer(), packet).toByteArray(Charsets.UTF_8)
            if (bytes.size > 61440) {
                return@coroutineScope Outcome.Rejected(4009, null)
            }
        }

        val request = async {
            try {
                Outcome.Acked(
                    connection.request("SEND_MSG", json, 15_000L, false).dataAs(SendAck.serializer()),
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by request.cancel or stop does not turn into an
                // Outcome.
                throw e
            } catch (e: RequestTimeoutException) {
                Outcome.Timeout
            } catch (e: ApiException) {
                Outcome.Rejected(e.code, e)
            } catch (e: DisconnectedException) {
                Outcome.Disconnected
            } catch (e: Exception) {
                // Any other exception is logged and handled like a disconnect, so send records
                // code 5000.
                ImLog.sink.log('W', "SendQueue", "SEND_MSG failed", e)
                Outcome.Disconnected
            }
        }

        // Whichever finishes first wins: the reply to the request or the echo latch.
        val result = select<Outcome> {
            request.onAwait { it }
            flight.echoed.onAwait { Outcome.Echoed }
        }
        // If the echo wins, the request is still pending; cancelling it lets coroutineScope return
        // instead of waiting for the reply.
        request.cancel()
        result
    }

    // содержимое chat_record для SEND_MSG по wire-форме источника
    private suspend fun withCarry(source: JsonObject): JsonElement = source

    /**
     * Marks the row failed, refreshes its conversation, and then publishes the failure.
     */
    private suspend fun handleFailure(msg: Message, code: Int) {
        db.messages.byLocalId(msg.localId)?.let { db.messages.update(it.copy(sendStatus = SendStatus.FAILED, errorCode = code)) }
        db.conversations.recomputeFromLocal(msg.cid)
        _failures.emit(Failure(msg.localId, msg.cid, code))
    }

    // ── echo трекинг ────────────────────────────────

    fun awaitEchoFor(clientMsgId: String, cid: Long) {
        inFlight[clientMsgId] = InFlight(cid, clientMsgId)
    }

    fun handleEcho(echo: ServerMessage) {
        // Echoes with an empty clientMsgId are ignored; an unknown id finds no entry and changes
        // nothing.
        if (echo.clientMsgId.isEmpty()) return
        inFlight.remove(echo.clientMsgId)?.echoed?.complete(Unit)
    }

    fun stop() {
        // Cancels every recorded job and empties the map; inFlight entries are left as they are.
        perChat.values.forEach { list -> list.forEach { it.cancel(CancellationException("stop")) } }
        perChat.clear()
    }

    // ── loops: sending and uploading while connected ─────────────────

    /** Runs [runLoop] and [uploadLoop] between [resume] and [pause]. */
    @Volatile
    private var loopJob: Job? = null

    /** Woken whenever something may have become sendable. */
    private val wakeup = Channel<Unit>(Channel.CONFLATED)

    /** Woken whenever an attachment may be waiting for its upload. */
    private val uploadWake = Channel<Unit>(Channel.CONFLATED)

    /** Local ids whose send job is running. */
    private val launching: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** Upload jobs by local id, so an upload can be cancelled. */
    private val uploadJobs = ConcurrentHashMap<Long, Job>()

    /** Sent chat records still to be fetched back from the server. */
    private val records: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** Only one wave of chat-record refetches runs at a time. */
    internal val refetching = Mutex()

    /** Connected: starts sending and uploading what is queued. */
    fun resume() {
        if (loopJob?.isActive == true) return
        loopJob = scope.launch { resumeRunLoop(this) }
        wakeup.trySend(Unit)
        uploadWake.trySend(Unit)
    }

    /** Disconnected: stops the loops and the running sends; what is queued stays queued. */
    fun pause() {
        loopJob?.cancel()
        loopJob = null
        stop()
    }

    /** Sends what is queued: each wake-up starts the next sendable message. */
    internal suspend fun runLoop() {
        while (true) {
            val m = nextSendable()
            if (m == null) wakeup.receive() else launch(m)
        }
    }

    /**
     * The oldest queued message that can go out now: uploaded, not waiting for processing, not
     * already sending, and within its conversation's limit of running sends.
     */
    internal suspend fun nextSendable(): Message? {
        if (tokenSource.closed()) return null
        for (m in sendable()) {
            if (m.localId in launching) continue
            if ((perChat[m.cid]?.count { !it.isCompleted } ?: 0) >= maxParallel) continue
            return m
        }
        return null
    }

    /** Queued messages whose upload is done and that wait for no processing, oldest first. */
    private suspend fun sendable(): List<Message> {
        val processing = pendingProcessing()
        return db.messages.pending().filter { it.uploadState == 0 && it.localId !in processing }
    }

    /**
     * Local ids of the queued messages whose file is still being prepared (a video waiting for
     * its transcode has a ".src" reference beside its local path); they are neither uploaded nor
     * sent until the preparer hands them back through [enqueue].
     */
    internal suspend fun pendingProcessing(): Set<Long> =
        db.messages.pending().filter { it.localPath.isNotEmpty() && File(it.localPath + ".src").isFile }
            .mapTo(HashSet()) { it.localId }

    /** Uploads the files of queued attachments until paused. */
    internal suspend fun uploadLoop() {
        while (true) {
            scheduleUploads()
            uploadWake.receive()
        }
    }

    /**
     * Starts an upload for every queued attachment waiting for one, and for any left uploading
     * (state 2) by an earlier process.
     */
    internal suspend fun scheduleUploads() {
        if (tokenSource.closed()) return
        val processing = pendingProcessing()
        for (m in db.messages.pending()) {
            if (m.uploadState == 0 || m.localId in processing || uploadJobs.containsKey(m.localId)) continue
            uploadJobs[m.localId] = scope.launch { with(SendQueueScheduleUploadsStarted(this@SendQueue, m)) { invoke() } }
        }
    }

    /**
     * Uploads the local file of message [localId] (instant upload when the server already holds
     * the same bytes), writes the file's URL into its content and lets it be sent. A failure marks
     * the message failed.
     */
    internal suspend fun upload(localId: Long) {
        try {
            val m = db.messages.byLocalId(localId) ?: return
            if (m.sendStatus != SendStatus.PENDING || m.uploadState == 0) return
            db.messages.update(m.copy(uploadState = 2))
            val file = File(m.localPath)
            if (!file.isFile) throw FileNotFoundException(m.localPath)
            val name = nameOf(m.content).ifEmpty { file.name }
            val mime = mimeOf(m.content)
            val url = (if (m.type in INSTANT_KINDS) instant(localId, files, m.type, name, mime) else null)
                ?: put(m, file, m.type, name)
            val current = db.messages.byLocalId(localId) ?: return
            // A message cancelled or failed meanwhile keeps its state.
            if (current.sendStatus != SendStatus.PENDING) return
            db.messages.update(current.copy(content = withUrl(current.content, url), uploadState = 0))
            wakeup.trySend(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "SendQueue", "upload localId=$localId failed", e)
            failPending(localId, (e as? ApiException)?.code ?: 0)
        } finally {
            uploadJobs.remove(localId)
        }
    }

    /** Asks the server for a file with the same bytes; returns its URL on a hit, else null. */
    internal suspend fun instant(localId: Long, files: FileApiImpl, kind: String, name: String, mime: String): String? {
        val m = db.messages.byLocalId(localId) ?: return null
        val file = File(m.localPath)
        return try {
            val sha256 = withContext(hashContext) { instantSha256(file) }
            val resp = files.instantUpload(kind, name, file.length(), mime, sha256)
            if (resp.hit && resp.fileUrl.isNotEmpty()) resp.fileUrl else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** Puts the bytes of [file] into object storage; returns the file's URL. */
    internal suspend fun put(m: Message, file: File, kind: String, name: String): String {
        val mime = mimeOf(m.content)
        // Files larger than 8 MiB go up in parts.
        if (file.length() > 8L * 1024 * 1024) {
            return SendChain(db).upload(files, storage, kind, file, name, mime) {}
        }
        val token = files.uploadToken(kind, name, file.length(), mime)
        storage.put(token, file) {}
        files.complete(token.objectKey)
        return token.fileUrl
    }

    /** Marks the queued message [localId] failed with [code] and publishes the failure. */
    internal suspend fun failPending(localId: Long, code: Int) {
        val m = db.messages.byLocalId(localId) ?: return
        if (m.sendStatus != SendStatus.PENDING) return
        // An attachment whose upload did not finish has to be uploaded again.
        db.messages.update(m.copy(sendStatus = SendStatus.FAILED, errorCode = code, uploadState = if (m.uploadState != 0) 1 else 0))
        db.conversations.recomputeFromLocal(m.cid)
        _failures.emit(Failure(localId, m.cid, code))
    }

    /** Logout: every message still queued fails. */
    suspend fun failAllPending() {
        for (m in db.messages.pending()) failPending(m.localId, 5000)
    }

    /** Echo of a message this account sent, pushed by the server. */
    fun onEcho(message: ServerMessage) = handleEcho(message)

    /** Authenticated again: sent chat records are fetched back. */
    suspend fun onAuthenticated() = refetchOnAuthenticated()

    internal fun trackRecord(localId: Long) {
        records.add(localId)
    }

    internal fun trackedRecords(): List<Long> = records.toList()

    /** Fetches the sent chat record [localId] back from the server; done once it is stored or gone. */
    internal suspend fun refetchRecord(localId: Long) {
        val m = db.messages.byLocalId(localId)
        if (m == null) { records.remove(localId); return }
        if (m.msgSeq <= 0L) return
        if (sync.refetch(m.cid, m.msgSeq) != SyncEngine.Refetch.RETRY) records.remove(localId)
    }

    // ── sending from the chat ───────────────────────────────────────

    /** Stores a new outgoing message and lets the loops pick it up; returns its local id. */
    private suspend fun insertOutgoing(
        cid: Long,
        type: String,
        content: String,
        mentionIds: List<Long>,
        replyToSeq: Long,
        path: String,
        uploadState: Int,
    ): Long {
        val localId = db.messages.insert(
            Message(
                cid = cid,
                clientMsgId = uuid.next(),
                senderId = userId,
                type = type,
                content = content,
                mentionIds = mentionIds,
                replyToSeq = replyToSeq,
                sendStatus = SendStatus.PENDING,
                uploadState = uploadState,
                localPath = path,
                createdAt = uploadPolicy.now(),
            ),
        )
        db.conversations.recomputeFromLocal(cid)
        if (uploadState != 0) uploadWake.trySend(Unit) else wakeup.trySend(Unit)
        return localId
    }

    suspend fun sendText(cid: Long, text: String, mentions: List<Mention> = emptyList(), replyToSeq: Long = 0L): Long {
        val content = ProtocolJson.encodeToJsonElement(
            TextContent.serializer(),
            TextContent(text, mentions.map { ProtocolJson.encodeToJsonElement(Mention.serializer(), it) }),
        )
        return insertOutgoing(cid, "text", content.toString(), mentions.map { it.userId }.distinct(), replyToSeq, "", 0)
    }

    /**
     * Queues an image, voice or file message whose file lies at [path]; a content that already
     * carries its URL (or an empty path) needs no upload.
     */
    suspend fun enqueueAttachment(cid: Long, mkType: String, mkContent: JsonElement, path: String, replyToSeq: Long): Long {
        val upload = path.isNotEmpty() && urlOf(mkContent).isEmpty()
        return insertOutgoing(cid, mkType, mkContent.toString(), emptyList(), replyToSeq, path, if (upload) 1 else 0)
    }

    suspend fun sendFile(cid: Long, path: String, name: String, size: Long, mime: String): Long =
        enqueueAttachment(cid, "file", FileContent(name = name, size = size, mime = mime).toJson(), path, 0L)

    /** A video goes as a file with its video info; a transcode placeholder waits for [enqueue]. */
    suspend fun sendVideo(cid: Long, path: String, file: FileContent, replyToSeq: Long): Long =
        enqueueAttachment(cid, "file", file.toJson(), path, replyToSeq)

    /** Sends a chat record: its content carries the record and, beside it, its source. */
    suspend fun sendChatRecord(cid: Long, record: ChatRecordContent): Long? {
        val source = record.source ?: return null
        val content = buildJsonObject {
            put("title", record.title)
            put("users", buildJsonArray {
                for (u in record.users) add(buildJsonObject { put("user_id", u.userId); put("name", u.name); put("avatar", u.avatar) })
            })
            put("items", buildJsonArray {
                for (i in record.items) add(buildJsonObject { put("sender_id", i.senderId); put("ts", i.ts); put("type", i.type); put("content", i.content) })
            })
        }
        return insertOutgoing(cid, "chat_record", JsonObject(content + source.toWire()).toString(), emptyList(), 0L, "", 0)
    }

    /**
     * Forwards a copy of [message] into [cid]; null when it cannot be forwarded. A file whose URL
     * expired is uploaded again from its local copy, or fails with [FileExpiredException].
     */
    suspend fun sendForward(cid: Long, message: Message): Long? {
        if (message.status != im.core.model.MessageStatus.NORMAL) return null
        val content = if (message.type in ATTACHMENT_TYPES && expiredFiles.isExpired(message)) {
            reuploadExpired(message) ?: throw FileExpiredException(urlOf(message))
        } else {
            message.content
        }
        return insertOutgoing(cid, message.type, content, emptyList(), 0L, "", 0)
    }

    /** Uploads the local copy of the expired file of [m]; its content with the new URL, or null without a copy. */
    internal suspend fun reuploadExpired(m: Message): String? {
        val file = localCopyOf(m.localPath, urlOf(m)) ?: return null
        val url = put(m, file, m.type, nameOf(m.content).ifEmpty { file.name })
        return withUrl(m.content, url)
    }

    /** The local file of a message's attachment, when it is still on this device. */
    fun localCopyOf(localPath: String, url: String): File? =
        File(localPath).takeIf { localPath.isNotEmpty() && it.isFile }

    /** Sends the failed message [localId] again (its file again first when it has no URL yet). */
    suspend fun resend(localId: Long) {
        val msg = db.messages.byLocalId(localId) ?: return
        if (msg.sendStatus != SendStatus.FAILED) return
        val needsUrl = msg.type in ATTACHMENT_TYPES && urlOf(msg).isEmpty()
        db.messages.update(msg.copy(sendStatus = SendStatus.PENDING, errorCode = 0, attempts = 0, uploadState = if (needsUrl) 1 else 0))
        db.conversations.recomputeFromLocal(msg.cid)
        if (needsUrl) uploadWake.trySend(Unit) else wakeup.trySend(Unit)
    }

    /** Result of [cancelUpload]: the local file the caller may now discard. */
    data class Cancelled(val discardPath: String)

    /** Drops a queued attachment whose upload has not finished; null when it is already being sent. */
    suspend fun cancelUpload(localId: Long): Cancelled? {
        val m = db.messages.byLocalId(localId) ?: return null
        if (m.sendStatus == SendStatus.SENT || (m.sendStatus == SendStatus.PENDING && m.uploadState == 0)) return null
        uploadJobs.remove(localId)?.cancel()
        db.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(m.cid)) { db.messages.deleteLocal(localId) }
        db.conversations.recomputeFromLocal(m.cid)
        return Cancelled(m.localPath)
    }

    /** Revokes the sent message [msgSeq] of [cid] on the server and stores the revoke locally. */
    suspend fun revoke(cid: Long, msgSeq: Long): RevokeResult {
        val revoke = try {
            api.revoke(cid, msgSeq)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            return RevokeResult.Failed(e.code)
        } catch (e: Exception) {
            return RevokeResult.Failed(-1)
        }
        db.transaction {
            db.messages.upsertFromServer(listOf(revoke.toLocal()))
            db.messages.markRevoked(cid, msgSeq)
            db.conversations.recomputeFromLocal(cid)
        }
        return RevokeResult.Success(revoke.toLocal())
    }

    companion object {
        /** Message types whose content carries an uploaded file's URL. */
        val ATTACHMENT_TYPES: Set<String> = setOf("image", "audio", "file")

        /** Kinds worth asking the server for an instant upload. */
        val INSTANT_KINDS: Set<String> = setOf("file")

        /** The file URL in a message's content; empty when none. */
        fun urlOf(m: Message): String = urlOf(runCatching { ProtocolJson.parseToJsonElement(m.content) }.getOrNull())

        private fun urlOf(content: JsonElement?): String =
            runCatching { (content as JsonObject)["url"]?.jsonPrimitive?.content }.getOrNull().orEmpty()

        private fun field(content: String, key: String): String =
            runCatching { (ProtocolJson.parseToJsonElement(content) as JsonObject)[key]?.jsonPrimitive?.content }.getOrNull().orEmpty()

        private fun nameOf(content: String) = field(content, "name")

        private fun mimeOf(content: String) = field(content, "mime").ifEmpty { "application/octet-stream" }

        private fun withUrl(content: String, url: String): String {
            val obj = runCatching { ProtocolJson.parseToJsonElement(content) as JsonObject }.getOrNull() ?: JsonObject(emptyMap())
            return JsonObject(obj + ("url" to JsonPrimitive(url))).toString()
        }
    }

    // ── internals ───────────────────────────────────
    private fun imRunLatch(clientMsgId: String, cid: Long): InFlight {
        val latch = InFlight(cid, clientMsgId)
        inFlight[clientMsgId] = latch
        return latch
    }

    /**
     * Acked and Echoed count as success; the other cases end in handleFailure.
     */
    sealed interface Outcome {
        data object Echoed : Outcome
        data object Timeout : Outcome
        data object Disconnected : Outcome
        data class Rejected(val code: Int, val error: ApiException?) : Outcome
        data class Acked(val ack: SendAck) : Outcome
    }
}
