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
    private val scope: CoroutineScope,
    private val connection: ImConnection,
    private val messageDao: MessageDao,
    private val conversationDao: ConversationDao,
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
                messageDao.sending().distinctUntilChanged(),
                conversationDao.observeAll(),
                connection.state,
            ) { _, _, _ -> kickAll() }.collect()
        }
    }

    /**
     * Публичный API: локальная запись уже сделана Repository.send() —
     * здесь мы ставим задачу в очередь и стартуем воркер.
     */
    suspend fun enqueue(message: Message) {
        // Starts the job directly, without the free-slot check that kickAll applies.
        launch(message)
    }

    private suspend fun kickAll() {
        // Reads the conversation list once through first() rather than keeping a subscription.
        for (conv in conversationDao.observeAll().first()) {
            // Only unfinished jobs use up slots, e.g. two running jobs give 3 - 2 = 1 free slot.
            val current = perChat[conv.id]?.count { !it.isCompleted } ?: 0
            val slots = (maxParallel - current).coerceAtLeast(0)
            if (slots == 0) continue
            val items = conversationDao.sendingFor(conv.id)
            // Drops messages for which an active job's toString() contains the clientMsgId, and
            // launches at most `slots` of the rest.
            val remaining = items.filterNot { m ->
                perChat[conv.id]?.any { it.isActive && it.toString().contains(m.clientMsgId) } ?: false
            }
            for (msg in remaining.take(slots)) launch(msg)
        }
    }

    private fun launch(msg: Message) {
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
                perChat[msg.cid]?.removeAll { it.isCompleted }
            }
        }
        // The job is recorded under its conversation id so kickAll counts it against that
        // conversation's limit.
        perChat.getOrPut(msg.cid) { mutableListOf() }.add(j)
    }

    private suspend fun send(msg: Message) {
        messageDao.markSending(msg.localId)

        // The latch is registered before the request goes out, so an echo that arrives while the
        // request is pending still completes it.
        val runId = imRunLatch(msg.clientMsgId, msg.cid)

        try {
            when (val result = exchange(msg, runId)) {
                is Outcome.Acked, Outcome.Echoed -> conversationDao.refresh(msg.cid)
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
        messageDao.markFailed(msg.localId, code)
        conversationDao.refresh(msg.cid)
        _failures.emit(Failure(msg.localId, msg.cid, code))
    }

    // ── echo трекинг ────────────────────────────────

    fun awaitEchoFor(clientMsgId: String, cid: Long) {
        inFlight[clientMsgId] = InFlight(cid, clientMsgId)
    }

    fun handleEcho(echo: TelltaleProjectedMsg) {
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
