/*
 * Keeps the device's download history as one JSON array stored under a single kv key, with the
 * parsed list cached in a state flow. Reading is lazy: current() parses the stored text once and
 * then serves the cached list. load() and every update run on the given scope under one mutex, so
 * a parse and a read-modify-write never interleave. add() builds a record with a fresh id and
 * timestamp and prepends it, and each change rewrites the whole array before the new list is
 * published.
 */
package im.app

import im.core.model.ImLog
import im.core.presentation.DownloadRecord
import im.core.presentation.Downloads
import im.core.presentation.OrgTree
import im.data.room.RoomImDatabase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** 下载记录（设备本地）。kv 单键整表重写；新下载插队首。 */
class DownloadLog(
    private val db: RoomImDatabase,
    private val scope: CoroutineScope,
) {
    /**
     * Serializes load and updates so each change starts from the list the previous one wrote.
     */
    private val lock = Mutex()
    /**
     * Stays null until the first read finishes; after that it holds the last list that was stored
     * successfully.
     */
    private val state = MutableStateFlow<List<DownloadRecord>?>(null)

    /** null=未加载。 */
    val items: StateFlow<List<DownloadRecord>?> = state.asStateFlow()

    /**
     * Runs only inside lock.withLock. A missing key, blank text, unparsable text or a non-array
     * value all give an empty list, and that empty list is cached, so the bad value is not parsed
     * again until a write replaces it.
     */
    private suspend fun current(): List<DownloadRecord> {
        state.value?.let { return it }
        val list = db.kv.get("download_log")?.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    Downloads.json.parseToJsonElement(it) as? JsonArray
                } catch (e: Exception) {
                    null
                }
            }
            ?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Entries that are not objects, or lack id, name or loc, are dropped. Other fields
                // fall back to defaults: size and at to 0, mime, from and url to empty, and source
                // to "chat".
                val id = OrgTree.str(o["id"]) ?: return@mapNotNull null
                val name = OrgTree.str(o["name"]) ?: return@mapNotNull null
                val loc = OrgTree.str(o["loc"]) ?: return@mapNotNull null
                DownloadRecord(
                    id = id,
                    name = name,
                    size = (o["size"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    mime = OrgTree.str(o["mime"]).orEmpty(),
                    at = (o["at"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    source = OrgTree.str(o["source"]) ?: "chat",
                    from = OrgTree.str(o["from"]).orEmpty(),
                    loc = loc,
                    url = OrgTree.str(o["url"]).orEmpty(),
                )
            }
            ?: emptyList()
        state.value = list
        return list
    }

    /** 加载日志至内存。 */
    fun load() {
        scope.launch { lock.withLock { current() } }
    }

    /** 记录一次下载（插队）。 */
    fun add(
        name: String,
        size: Long,
        mime: String,
        source: String,
        from: String,
        loc: String,
        url: String,
    ) {
        val rec = DownloadRecord(
            id = UUID.randomUUID().toString(),
            name = name,
            size = size,
            mime = mime,
            at = System.currentTimeMillis(),
            source = source,
            from = from,
            loc = loc,
            url = url,
        )
        // Prepending keeps the newest record first.
        update { listOf(rec) + it }
    }

    /** 移除一条记录。 */
    fun remove(id: String) {
        @Suppress("UNCHECKED_CAST")
        update { DownloadLogLambda(id, 0).invoke(it) as List<DownloadRecord> }
    }

    private fun update(change: (List<DownloadRecord>) -> List<DownloadRecord>) {
        scope.launch {
            lock.withLock {
                // The change sees the cached list, or the stored one if nothing has been loaded
                // yet.
                val next = change(current())
                try {
                    db.kv.put("download_log", Downloads.encode(next))
                    // The state changes only after the write succeeds, so memory never shows a
                    // list that storage lacks. A failed write is logged and the change is dropped.
                    state.value = next
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "DownloadLog", "write download log failed", e)
                }
            }
        }
    }

}
