/*
 * Builds the list of chat files offered for picking from a message list. Sent, normal file
 * messages are ordered newest first and their JSON content is parsed. Each distinct non-blank url
 * becomes one FilePickItem titled with its conversation's chat title. Videos and unparsable
 * content are skipped.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.media

import im.app.AccountSession
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.presentation.FilePickItem
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class FilePickSourcesChatFilesScanBlock(
    private val messages: List<Message>,
    private val convs: Map<*, *>,
    private val groups: Map<*, *>,
    private val account: AccountSession,
    private val users: Map<*, *>,
    private val friends: Map<*, *>,
    continuation: Continuation<Any?>?,
) : SuspendLambda(2, continuation), Function2<CoroutineScope, Continuation<Any?>?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Copies every captured list and map into a fresh block bound to completion.
        return FilePickSourcesChatFilesScanBlock(
            messages, convs, groups, account, users, friends,
            completion as Continuation<Any?>,
        ) as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Any?>?): Any? {
        // A fresh instance is run at once, and a null continuation throws.
        return (create(scope, continuation!!) as FilePickSourcesChatFilesScanBlock).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Chat title for a conversation id.
        val titleOf: (Long) -> String = { cid ->
            FilePickSources.chatTitle(cid, convs, groups, account, users, friends)
        }
        val seen = HashSet<String>()
        val titles = HashMap<Long, String>()
        val sent = messages.filter {
            it.type == "file" && it.status == MessageStatus.NORMAL && it.sendStatus == SendStatus.SENT
        }
        // Ties on ts fall to the lower localId first, so for two messages sharing a url at ts 9
        // and ts 5, the ts 9 one is kept.
        val sorted = sent.sortedWith(compareByDescending<Message> { it.ts }.thenBy { it.localId })
        val items = ArrayList<FilePickItem>()
        for (message in sorted) {
            // Malformed content yields null instead of throwing, so one bad message cannot end the
            // scan.
            val content = runCatching {
                FileContent.parse(ProtocolJson.parseToJsonElement(message.content))
            }.getOrNull()
            var item: FilePickItem? = null
            if (content != null && content.video == null) {
                val url = content.url
                // Each file url is listed once.
                if (url.isNotBlank() && seen.add(url)) {
                    // A blank name falls back to a fixed default label.
                    val name = content.name.ifBlank { "文件" }
                    // Each conversation's title is computed once, then reused from titles.
                    val title = titles.getOrPut(message.cid) { titleOf(message.cid) }
                    item = FilePickItem(
                        "m${message.localId}", name, content.size, content.mime, message.ts, title, message,
                    )
                }
            }
            if (item != null) {
                items.add(item)
            }
        }
        return items
    }
}
