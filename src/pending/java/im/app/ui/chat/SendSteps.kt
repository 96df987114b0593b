package im.app.ui.chat

import im.app.BlockRepository
import im.app.call.CallManager
import im.app.ui.container.ContainerController
import im.app.wechat.WeChat
import im.core.network.ConnectionState
import im.core.network.ImConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Clears the conversation's persisted draft by saving an empty one. */
internal suspend fun clearDraft(model: ChatViewModel) = model.account.saveDraft(model.cid, "")

/** Suspends until the repository's connection state reports connected. */
internal suspend fun watchConnection(repository: BlockRepository) {
    (repository.db as ImConnection).state
        .map { it == ConnectionState.CONNECTED }
        .first { it }
}

/** Hangs up the call manager on the main dispatcher before logging out. */
internal suspend fun hangupBeforeLogout(callManager: CallManager) =
    withContext(Dispatchers.Main) { callManager.shutdown() }

/** Authenticates with WeChat using the container's context. */
internal suspend fun authWeChat(container: ContainerController) = WeChat.auth(container.context)

/** Loads all conversations. */
internal suspend fun loadConversations(conversations: ConversationsQuery) = conversations.all()
