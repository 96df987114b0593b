/*
 * Keeps the user's sticker list in a StateFlow. It is first filled from a JSON copy cached in the
 * key-value store, then refreshed by a background loop that pulls from the server whenever a sync
 * is requested. add, delete and top call the server first, patch the in-memory list right away,
 * and then request a sync so the server's list replaces the patch. The state flow reports whether
 * a pull is running or the last one failed.
 */
package im.core.sync

import im.core.model.ImLog
import im.core.protocol.ProtocolJson
import im.core.protocol.ServerSticker
import im.core.protocol.StickerAddResp
import im.core.protocol.StickerListResp
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StickerSync(
    private val db: RoomImDatabase,
    private val api: AppApi,
    scope: CoroutineScope,
) {

    enum class State { IDLE, RUNNING, FAILED }

    /**
     * Conflated, so requests made while a pull is running merge into one pending pull instead of
     * queuing.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * null means nothing is loaded yet, which is distinct from an empty list returned by the
     * server.
     */
    private val _items = MutableStateFlow<List<ServerSticker>?>(null)
    val items: StateFlow<List<ServerSticker>?> = _items.asStateFlow()

    init {
        scope.launch {
            // Seed the list from the locally cached copy before the first sync.
            val cached = try {
                db.kv.get("sticker_list")?.let {
                    ProtocolJson.decodeFromString(listSerializer, it)
                }
            } catch (e: CancellationException) {
                // Rethrown so scope cancellation ends the loop instead of being treated as an
                // unreadable cache.
                throw e
            } catch (e: Exception) {
                null
            }
            // compareAndSet stops stale cache data from overwriting a list that add has already
            // set.
            cached?.let { _items.compareAndSet(null, it) }
            // Runs until the scope is cancelled; a failed pull leaves FAILED and the loop waits
            // for the next request.
            for (ignored in trigger) {
                _state.value = State.RUNNING
                try {
                    pull()
                    _state.value = State.IDLE
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "StickerSync", "sticker sync failed", e)
                    _state.value = State.FAILED
                }
            }
        }
    }

    private suspend fun pull() {
        val resp = api.http.get("/stickers", StickerListResp.serializer(), emptyMap())
        // The cache is written before the flow; if the write throws, items stay unchanged and the
        // state becomes FAILED.
        db.transaction {
            db.kv.put("sticker_list", ProtocolJson.encodeToString(listSerializer, resp.items))
        }
        _items.value = resp.items
    }

    suspend fun add(url: String, thumbUrl: String, width: Int, height: Int, size: Long): StickerAddResp {
        val body = buildJsonObject {
            put("url", url)
            put("thumb_url", thumbUrl)
            put("width", width)
            put("height", height)
            put("size", size)
        }
        val resp = api.http.post("/stickers", body, StickerAddResp.serializer(), true)
        // Example: adding id 5 to [3, 5, 7] gives [5, 3, 7]; from a null list it gives [5].
        if (resp.added) {
            resp.sticker?.let { added ->
                _items.update { current ->
                    val list = current.orEmpty().filterNot { it.stickerId == added.stickerId }
                    listOf(added) + list
                }
            }
        }
        requestSync()
        return resp
    }

    suspend fun delete(stickerId: Long) {
        api.delete(stickerId)
        // A list that is still null stays null.
        _items.update { current -> current?.filterNot { it.stickerId == stickerId } }
        requestSync()
    }

    suspend fun top(stickerId: Long) {
        api.top(stickerId)
        _items.update { current ->
            current?.let { list ->
                val target = list.filter { it.stickerId == stickerId }
                val rest = list.filterNot { it.stickerId == stickerId }
                target + rest
            }
        }
        requestSync()
    }

    fun requestSync() {
        // On a conflated channel this never suspends, so it is callable from non-suspending code.
        trigger.trySend(Unit)
    }

    companion object {
        private val listSerializer = ListSerializer(ServerSticker.serializer())
    }
}
