/*
 * Opens a group's chat, resolving its chat id locally or from the server, and wraps suspend
 * requests into Fetch results for the group QR screens.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import im.app.AccountSession
import im.app.ui.group.Fetch
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.InviteCert
import im.core.protocol.ServerGroup
import im.core.sync.GroupResult
import im.data.network.AppApi
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner

// Resolves the group's chat id from the local database, falling back to the server, and opens it when valid.
internal suspend fun openMemberChat(session: AccountSession, openChat: (Long) -> Unit, groupId: Long): Boolean {
    // The server is asked only when the local row is missing, and any non-Success result becomes
    // null.
    val cid = session.db.groups.get(groupId)?.cid ?: run {
        val groups = session.client.groups
        (groups.call { groups.info(groupId) } as? GroupResult.Success)?.value?.cid
    }
    // A zero or negative id counts as absent, so openChat is not called and false is returned.
    if (cid != null && cid > 0L) {
        openChat(cid)
        return true
    }
    return false
}

    /**
     * Coroutine cancellation is rethrown, ApiException keeps its code, and every other exception
     * is logged and mapped to -1.
     */
    internal suspend fun <T> fetch(block: suspend () -> T): Fetch<T> = try {
        Fetch.Done(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        Fetch.Failed(e.code)
    } catch (e: Exception) {
        // Includes IOException and SerializationException - only Cancellation propagates
        ImLog.sink.log('W', "GroupQr", "request failed", e)
        Fetch.Failed(-1)
    }
