/*
 * AssistantApi over ImHttp. A turn's events arrive as text/event-stream on their own client (no
 * read deadline shorter than the server's idle minute), parsed line by line by SseLineHandler into
 * the Pending state.
 */
package im.data.network

import im.core.protocol.AssistantAction
import im.core.protocol.AssistantAttachment
import im.core.protocol.AssistantHome
import im.core.protocol.AssistantMemoryUndo
import im.core.protocol.AssistantSessionDetail
import im.core.protocol.AssistantSessionPage
import im.core.protocol.AssistantSettings
import im.core.protocol.AssistantTask
import im.core.protocol.AssistantTaskRule
import im.core.protocol.AssistantTurnStarted
import im.core.protocol.ProtocolJson
import im.core.sync.assistant.SseEvent
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * Every call goes through [http], except [events], which uses [streamClient] instead of the client
 * passed in. The post calls name auth = true, while get, put and postNoContent run on ImHttp's
 * defaults.
 */
internal class AssistantApiImpl(override val http: ImHttp, client: OkHttpClient) : AssistantApi {

    /** Shares the pool; waits up to 90 s for the next line of an idle stream. */
    private val streamClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /** The event being read: its id (seq), event name, data so far, and whether data lines came. */
    class Pending {
        // A new Pending is built for each [events] call, so every stream starts with these empty
        // values and nothing half-read carries over from an earlier one.
        var type = 0
        var id = ""
        val cont = StringBuilder()
        var left = false
    }

    override suspend fun home(): AssistantHome =
        http.get("/assistant/home", AssistantHome.serializer())

    /**
     * An empty cursor sends no query parameters, which asks for the first page; any other value is
     * passed as cursor.
     */
    override suspend fun sessions(cursor: String): AssistantSessionPage =
        http.get("/assistant/sessions", AssistantSessionPage.serializer(), if (cursor.isEmpty()) emptyMap() else mapOf("cursor" to cursor))

    override suspend fun session(sessionId: Long): AssistantSessionDetail =
        http.get("/assistant/sessions/$sessionId", AssistantSessionDetail.serializer())

    /**
     * An existing session takes two requests (turn, session) and a new one takes three (turn,
     * home, session); the reply of the turn start itself is not used.
     */
    override suspend fun start(sessionId: Long, text: String, attachments: List<AssistantAttachment>): AssistantSessionDetail {
        startTurn(sessionId, text, attachments)
        // A new session is the one whose turn is now running.
        return session(if (sessionId > 0L) sessionId else home().runningSessionId)
    }

    private suspend fun startTurn(sessionId: Long, text: String, attachments: List<AssistantAttachment>): AssistantTurnStarted =
        http.post(
            "/assistant/turns",
            buildJsonObject {
                // A sessionId of 0 or below leaves session_id out of the body, and start treats
                // the same values as a new session.
                if (sessionId > 0L) put("session_id", sessionId)
                put("text", text)
                // Attachments go as a JSON array encoded with ProtocolJson; an empty list is sent
                // as [].
                put("attachments", ProtocolJson.encodeToJsonElement(ListSerializer(AssistantAttachment.serializer()), attachments))
            },
            AssistantTurnStarted.serializer(),
            auth = true,
        )

    override suspend fun events(turnId: Long, afterSeq: Int, onEvent: suspend (SseEvent) -> Unit) {
        // Each line that http.stream reads is handed to the handler; afterSeq is sent as the
        // last_seq query parameter.
        val handler = SseLineHandler(Pending(), onEvent)
        http.stream(streamClient, "/assistant/turns/$turnId/events", mapOf("last_seq" to afterSeq.toString())) { handler(it) }
    }

    /**
     * The body is an empty JSON object and no reply body is read.
     */
    override suspend fun stop(turnId: Long) {
        http.postNoContent("/assistant/turns/$turnId/stop", JsonObject(emptyMap()))
    }

    /**
     * Only picks the endpoint: true goes to confirmAction, false to cancelAction.
     */
    override suspend fun act(turnId: Long, actionId: Long, confirm: Boolean): AssistantAction =
        if (confirm) confirmAction(actionId) else cancelAction(actionId)

    override suspend fun confirmAction(actionId: Long): AssistantAction =
        http.post("/assistant/actions/$actionId/confirm", JsonObject(emptyMap()), AssistantAction.serializer(), auth = true)

    override suspend fun cancelAction(actionId: Long): AssistantAction =
        http.post("/assistant/actions/$actionId/cancel", JsonObject(emptyMap()), AssistantAction.serializer(), auth = true)

    override suspend fun answerAsk(turnId: Long, askId: String, answers: List<String>, skip: Boolean) {
        http.postNoContent(
            "/assistant/turns/$turnId/asks/$askId",
            buildJsonObject {
                // Each answer becomes a JSON string; skip is always present, and it is false
                // unless the caller passes true over the interface default.
                put("answers", JsonArray(answers.map { JsonPrimitive(it) }))
                put("skip", skip)
            },
        )
    }

    /**
     * value is sent unchanged; no range is checked here.
     */
    override suspend fun feedback(turnId: Long, value: Int) {
        http.postNoContent("/assistant/turns/$turnId/feedback", buildJsonObject { put("value", value) })
    }

    /**
     * All three fields are always sent; rule is encoded with ProtocolJson.
     */
    override suspend fun updateTask(taskId: Long, name: String, rule: AssistantTaskRule, prompt: String): AssistantTask =
        http.put(
            "/assistant/tasks/$taskId",
            buildJsonObject {
                put("name", name)
                put("rule", ProtocolJson.encodeToJsonElement(AssistantTaskRule.serializer(), rule))
                put("prompt", prompt)
            },
            AssistantTask.serializer(),
        )

    override suspend fun updateSettings(memoryOn: Boolean?, autoMemory: Boolean?): AssistantSettings =
        http.put(
            "/assistant/settings",
            buildJsonObject {
                // Passing both switches as null sends an empty object {}.
                memoryOn?.let { put("memory_on", it) }
                autoMemory?.let { put("auto_memory", it) }
            },
            AssistantSettings.serializer(),
        )

    /**
     * Like the action calls, posts an empty object with auth = true and reads the reply as
     * AssistantMemoryUndo.
     */
    override suspend fun undoMemoryChange(changeId: Long): AssistantMemoryUndo =
        http.post("/assistant/memories/changes/$changeId/undo", JsonObject(emptyMap()), AssistantMemoryUndo.serializer(), auth = true)
}
