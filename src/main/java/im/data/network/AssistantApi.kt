/*
 * The AI assistant's REST calls: home, sessions, starting a turn, following a turn's event stream,
 * stopping it, answering its asks, confirming its actions, feedback, scheduled tasks and memory
 * settings.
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
import im.core.sync.assistant.SseEvent

internal interface AssistantApi {
    val http: ImHttp

    suspend fun home(): AssistantHome

    suspend fun sessions(cursor: String): AssistantSessionPage

    suspend fun session(sessionId: Long): AssistantSessionDetail

    /** Sends a question (sessionId 0 opens a new session) and returns the session holding the new turn. */
    suspend fun start(sessionId: Long, text: String, attachments: List<AssistantAttachment>): AssistantSessionDetail

    /** Reads the turn's event stream after [afterSeq] until the server ends it. */
    suspend fun events(turnId: Long, afterSeq: Int, onEvent: suspend (SseEvent) -> Unit)

    suspend fun stop(turnId: Long)

    suspend fun act(turnId: Long, actionId: Long, confirm: Boolean): AssistantAction

    suspend fun confirmAction(actionId: Long): AssistantAction

    suspend fun cancelAction(actionId: Long): AssistantAction

    /** Answers an ask of the turn; [skip] dismisses it without answers. */
    suspend fun answerAsk(turnId: Long, askId: String, answers: List<String>, skip: Boolean = false)

    suspend fun feedback(turnId: Long, value: Int)

    suspend fun updateTask(taskId: Long, name: String, rule: AssistantTaskRule, prompt: String): AssistantTask

    /** A null switch is left as it is. */
    suspend fun updateSettings(memoryOn: Boolean?, autoMemory: Boolean?): AssistantSettings

    suspend fun undoMemoryChange(changeId: Long): AssistantMemoryUndo
}
