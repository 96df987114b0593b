package im.app.ui.chat

import im.app.call.CallManager
import im.app.ui.container.ContainerController
import im.app.wechat.WeChat
import im.core.network.ConnectionState
import im.core.network.ImConnection
import im.data.room.ConversationRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Clears the conversation's persisted draft by saving an empty one. */
internal suspend fun clearDraft(model: ChatViewModel) = model.account.saveDraft(model.cid, "")

/** Suspends until the connection state reports connected. */
internal suspend fun watchConnection(connection: ImConnection) {
    connection.state
        .map { it is ConnectionState.Connected }
        .first { it }
}

/** Hangs up the call manager on the main dispatcher before logging out. */
internal suspend fun hangupBeforeLogout(callManager: CallManager) =
    withContext(Dispatchers.Main) { callManager.hangup(null) }

/** Authenticates with WeChat using the container's context. */
internal suspend fun authWeChat(container: ContainerController, appId: String) = WeChat.auth(container.context, appId)

/** Loads all conversations. */
internal suspend fun loadConversations(conversations: ConversationRepository) = conversations.all()
