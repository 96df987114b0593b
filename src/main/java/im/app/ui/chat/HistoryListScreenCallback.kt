/*
 * Builds a no-argument click action for history list entries, where one class serves two roles
 * chosen by the private mode field. In mode 0, set by the category constructor, the action works
 * by the entry's category: it opens a file, opens the first URL found in a text message, or stores
 * a place and then shows the location view. In mode 1, set by the friend-request constructor, it
 * starts a coroutine on the given scope, guarded by a Boolean state flag. The untyped fields are
 * reused across modes and cast back in invoke, so what each field holds depends on the mode.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.friends.newFriendsRun
import im.core.model.FriendRequest
import im.core.model.Message
import im.core.presentation.ChatHistory
import im.core.presentation.HistoryCategory
import im.core.presentation.Place
import im.core.protocol.LocationContent
import im.core.protocol.TextContent
import im.core.protocol.ProtocolJson
import kotlinx.serialization.json.JsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HistoryListScreenCallback private constructor(
    private val mode: Int,
    private val openFile: ((Any?) -> Unit)?,
    private val category: Any?,
    private val openWeb: Any?,
    private val message: Any?,
    private val viewLocation: Any?,
    private val viewing: MutableState<Any?>?,
) : () -> Unit {

    /**
     * Stores session in category, request in openWeb and scope in message; its viewLocation
     * argument goes into the viewing field and its viewing argument into the viewLocation field,
     * and invoke reads them that way.
     */
    constructor(openFile: (Any?) -> Unit, session: AccountSession, request: FriendRequest, scope: CoroutineScope, viewing: MutableState<Any?>, viewLocation: MutableState<Any?>) : this(1, openFile, session, request, scope, viewLocation, viewing)

    constructor(category: HistoryCategory, openFile: (Any?) -> Unit, message: Message, openWeb: (String) -> Unit, impl: LazyItemScope, viewLocation: () -> Unit, viewing: MutableState<Any?>) : this(0, openFile, category, openWeb, message, viewLocation, viewing)

    override fun invoke() {
        when (this.mode) {
            // Branches follow the declaration order of HistoryCategory; the first category has no action.
            0 -> when ((category as HistoryCategory).ordinal) {
                0 -> {}
                1 -> openFile!!.invoke((message as Message))
                2 -> {
                    val message = message as Message
                    val content = contentJson(message)
                    val string = if (content != null) {
                        // A content string that fails to parse gives null, so a click on a
                        // malformed message does nothing.
                        runCatching {
                            TextContent.parse(content).text
                        }.getOrNull()
                    } else {
                        null
                    }
                    if (string != null) {
                        // Nothing opens when the text holds no URL.
                        val url = ChatHistory.firstUrl(string)
                        if (url != null) {
                            (openWeb as (String) -> Unit).invoke(url)
                        }
                    }
                }
                3 -> {
                    val message = message as Message
                    val content = contentJson(message)
                    val parse = if (content != null) {
                        runCatching {
                            LocationContent.parse(content)
                        }.getOrNull()
                    } else {
                        null
                    }
                    if (parse != null) {
                        // The place is stored before viewLocation runs, so the location view
                        // already finds it set.
                        viewing!!.value = Place(parse.latitude, parse.longitude, parse.name, parse.address)
                        (viewLocation as () -> Unit).invoke()
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }
            else -> {
                val account = category as AccountSession
                val friendRequest = openWeb as FriendRequest
                // Accepting the request hands it on to openFile, which takes the accepted request.
                val request: suspend () -> Unit = {
                    account.acceptFriend(friendRequest.requestId)
                    openFile!!.invoke(friendRequest)
                }
                val chatViewModel = message as CoroutineScope
                val result = viewing!!
                // The flag is set to true before the launch, so further clicks while it stays true
                // start nothing; the same flag is passed to the coroutine block.
                if (!(result.value as Boolean)) {
                    result.value = true
                    chatViewModel.launch { newFriendsRun(request, viewLocation as MutableState<String?>, result as MutableState<Boolean>) }
                }
            }
        }
    }
}

/** The message's content as JSON, or null when it does not parse. */
private fun contentJson(message: Message): JsonElement? =
    runCatching { ProtocolJson.parseToJsonElement(message.content) }.getOrNull()
