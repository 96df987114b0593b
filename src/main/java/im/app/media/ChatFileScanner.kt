/*
 * Finds the local files that chat messages use, groups them by conversation and kind, and deletes
 * the groups the user picks. `scan` reads every conversation's media messages and collects each
 * message's local file, thumbnail and per-URL copies. It then adds files under `keepRoot` that no
 * message points to, and drops files of messages not yet fully sent. `clear` runs a new scan and
 * deletes the picked files. It also removes directories left empty and marks the messages that
 * owned the deleted files in one transaction, using the `owners` map the scan built.
 */
package im.app.media

import im.core.model.SendStatus
import im.data.room.RoomImDatabase
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.util.HashMap
import java.util.HashSet

class ChatFileScanner(
    val db: RoomImDatabase,
    val copyDirOf: (String) -> File,
    val keepRoot: File,
    val cleanRoots: List<File>
) {

    /**
     * Deletes the selected kinds of each conversation's files, as found by a fresh scan, and
     * returns the number of bytes freed.
     */
    suspend fun clear(selected: Map<Long, Set<ChatFileKind>>): Long {
        // The new scan means the picks are matched against the files on disk now; a picked `cid`
        // with no group is skipped.
        val scan = scan()
        val targets = buildMap {
            for ((cid, kinds) in selected) {
                val group = scan.group(cid) ?: continue
                // Keys are paths, so a file found under several picked kinds is deleted and
                // counted once.
                for (kind in kinds) putAll(group.files[kind].orEmpty())
            }
        }
        val deleted = HashSet<String>()
        var freed = 0L
        for ((path, size) in targets) {
            val file = File(path)
            // A file that is already gone still counts as freed, using the size the scan recorded.
            if (file.delete() || !file.exists()) {
                deleted += path
                freed += size
                // Remove directories left empty, walking up until a clean root is reached.
                val roots = cleanRoots.map { CacheSweep.pathOf(it) }
                var dir = file.parentFile
                while (dir != null) {
                    val dirPath = CacheSweep.pathOf(dir)
                    // Stops at a clean root itself or at any directory outside all clean roots, so
                    // only directories strictly inside a root are removed; for root /r and file
                    // /r/a/b/x, /r/a/b and then /r/a go if empty.
                    if (dirPath in roots || roots.none { dirPath.startsWith(it + File.separator) }) break
                    // A null listing or a non-empty directory ends the walk.
                    if (dir.list()?.isEmpty() != true || !dir.delete()) break
                    dir = dir.parentFile
                }
            }
        }
        // Messages that owned a deleted file are updated in one transaction.
        val droppedMessages = HashSet<Long>()
        // Only message-owned files map to ids; per-URL copies have no owners, so deleting them
        // changes no message.
        for (path in deleted) scan.owners[path]?.let(droppedMessages::addAll)
        if (droppedMessages.isNotEmpty()) db.transaction { db.messages.markFilesExpired(droppedMessages, deleted) }
        return freed
    }

    suspend fun scan(): ChatFilesScan {
        val usedPaths = HashSet<String>()
        val owners = HashMap<String, HashSet<Long>>()
        // Local files of messages not yet fully sent; kept out of every bucket.
        val failedSourcePaths = HashSet<String>()
        val conversations = db.conversations.all()
        // Conversations flagged deleted keep their messages but their files go under -1.
        val liveCids = conversations.filterTo(HashSet()) { !it.isDeleted }.mapTo(HashSet()) { it.cid }
        // Files by conversation and kind; files of deleted conversations and files no message
        // references go under -1.
        val byCid = HashMap<Long, MutableMap<ChatFileKind, MutableMap<String, Long>>>()
        fun bucket(cid: Long, kind: ChatFileKind) =
            byCid.getOrPut(cid) { HashMap() }.getOrPut(kind) { HashMap() }

        for (conv in conversations) {
            currentCoroutineContext().ensureActive()
            val cid = conv.cid
            val owner = if (cid in liveCids) cid else -1L
            for (m in db.messages.ofTypes(cid, TYPES)) {
                // Content that does not parse gives a null object, leaving `url` empty and the
                // kind `FILE` for a "file" message.
                val parsed = runCatching { json.parseToJsonElement(m.content).jsonObject }.getOrNull()
                // Only a JSON string counts; a number, null or nested value gives an empty `url`.
                val url = parsed?.get("url")?.let { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }.orEmpty()
                // A "file" message with a `video` object is counted as video; "location" counts
                // its files as images and has no URL, so it gets no copy lookup.
                val attribution = when (m.type) {
                    "image" -> ChatFileKind.IMAGE to url
                    "file" -> (if (parsed?.get("video") is JsonObject) ChatFileKind.VIDEO
                        else ChatFileKind.FILE) to url
                    "audio" -> ChatFileKind.VOICE to url
                    "location" -> ChatFileKind.IMAGE to ""
                    else -> null
                } ?: continue
                val kind = attribution.first
                val user = attribution.second
                // The local file and its ".thumb.jpg" sibling, keeping only those that exist as
                // regular files.
                val paths = m.localPath.takeIf(String::isNotEmpty)
                    ?.let { listOf(File(it), File("$it.thumb.jpg")).filter(File::isFile) } ?: emptyList()
                // Only messages both `SENT` and with `uploadState` 0 are counted; anything else is
                // held back.
                if (m.sendStatus == SendStatus.SENT && m.uploadState == 0) {
                    // Sent or received file: counted under its conversation.
                    paths.forEach { file ->
                        val key = CacheSweep.pathOf(file)
                        bucket(owner, kind)[key] = file.length()
                        owners.getOrPut(key, ::HashSet) += m.localId
                        usedPaths += key
                    }
                } else {
                    // Unsent or still uploading: excluded from the scan, along with its .src copy.
                    paths.forEach { failedSourcePaths += CacheSweep.pathOf(it) }
                    // The ".src" path is added whether or not the file exists.
                    if (m.localPath.isNotEmpty()) failedSourcePaths += CacheSweep.pathOf(File(m.localPath + ".src"))
                }
                // Copies kept for the URL of a file or video.
                if ((kind == ChatFileKind.FILE || kind == ChatFileKind.VIDEO) && user.isNotEmpty()) {
                    // Copies whose names end in ".part" are skipped; a URL shared by messages in
                    // two conversations puts its copies in both buckets.
                    copyDirOf(user).listFiles().orEmpty().asSequence()
                        .filter { it.isFile && !it.name.endsWith(".part") }
                        .forEach { copy ->
                            val key = CacheSweep.pathOf(copy)
                            bucket(owner, kind)[key] = copy.length()
                            usedPaths += key
                        }
                }
            }
        }
        // Files under keepRoot that no message references go under -1, sorted by extension.
        currentCoroutineContext().ensureActive()
        // Held-back files are not in `usedPaths`, so they may land under -1 here; the removal
        // below takes them out again.
        keepRoot.walkTopDown().filter(File::isFile).forEach { file ->
            val key = CacheSweep.pathOf(file)
            if (key in usedPaths) return@forEach
            // A name with no dot has an empty extension and counts as `FILE`; case is ignored.
            val kind = when (file.name.substringAfterLast('.', "").lowercase()) {
                in IMAGE_EXT -> ChatFileKind.IMAGE
                in VIDEO_EXT -> ChatFileKind.VIDEO
                else -> ChatFileKind.FILE
            }
            bucket(-1L, kind)[key] = file.length()
        }
        // Files of unsent messages are never offered for deletion.
        if (failedSourcePaths.isNotEmpty()) {
            // Applies to every bucket, -1 included.
            for (conv in byCid.values) for (files in conv.values) files.keys.removeAll(failedSourcePaths)
        }
        // Total size, counting each file once.
        val allFiles = HashMap<String, Long>()
        // A path kept in several buckets is summed once, so `totalBytes` can be less than the sum
        // of the group totals.
        for (conv in byCid.values) for (files in conv.values) allFiles.putAll(files)
        // Groups with a zero total are dropped; the rest are ordered by total, largest first, with
        // ties broken by ascending `cid`.
        val groups = byCid.filterKeys { it != -1L }
            .map { ChatFileGroup(it.value, it.key) }.filter { it.total > 0 }
            .sortedWith(compareByDescending(ChatFileGroup::total).thenBy { it.cid })
        return ChatFilesScan(
            groups = groups,
            other = ChatFileGroup(byCid[-1L].orEmpty(), -1L),
            total = allFiles.values.sum(),
            owners = owners
        )
    }

    companion object {
        /**
         * Must match the types handled in the `when` in `scan`; other types are never loaded.
         */
        val TYPES = setOf("image", "file", "audio", "location")
        val json = Json { ignoreUnknownKeys = true }
        val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")
        val VIDEO_EXT = setOf("mp4", "mov", "3gp", "mkv", "webm", "avi", "m4v")
    }
}
