/*
 * Keeps the local favorites in step with the server. requestSync wakes FavoriteSyncLoop through a
 * conflated trigger, and each wake pulls the changes since the stored "favorite_version" cursor
 * and applies them in one transaction. add and delete call the server, store its answer at once
 * and request a pull.
 */
package im.core.sync

import im.core.model.Favorite
import im.core.model.FavoriteInput
import im.core.protocol.FavoriteAddResp
import im.core.protocol.FavoriteSyncResp
import im.core.protocol.ServerFavorite
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FavoriteSync(
    val db: RoomImDatabase,
    val api: AppApi,
    scope: CoroutineScope,
    /** The server's clock, as estimated on this device. */
    private val serverNow: () -> Long,
) {
    val tag = "FavoriteSync"

    /** Conflated: wakes asked for while a pull runs collapse into one more pull. */
    val trigger = Channel<Unit>(Channel.CONFLATED)

    val state = MutableStateFlow(FavoriteSyncState.IDLE)

    init {
        scope.launch { FavoriteSyncLoop(this@FavoriteSync).run() }
    }

    fun requestSync() {
        trigger.trySend(Unit)
    }

    /** Pulls the changes since the stored cursor, page by page, until the server has no more. */
    suspend fun pull() {
        while (true) {
            val since = db.kv.get("favorite_version")?.toLongOrNull() ?: 0L
            val resp = api.http.get("/favorites", FavoriteSyncResp.serializer(), mapOf("version" to since.toString()))
            db.transaction {
                if (resp.reset) db.favorites.clearAll()
                val removed = resp.items.filter { it.removed || it.favorite == null }.map { it.favoriteId }
                if (removed.isNotEmpty()) db.favorites.delete(removed)
                db.favorites.replaceAll(resp.items.filter { !it.removed }.mapNotNull { it.favorite?.toModel() })
                db.kv.put("favorite_version", resp.version.toString())
            }
            // A page that does not move the cursor ends the pull, so it cannot loop.
            if (!resp.hasMore || (!resp.reset && resp.version <= since)) return
        }
    }

    /** Adds the messages [items] to the favorites; returns each one's result code, 0 when added. */
    suspend fun add(items: List<FavoriteInput>): List<Int> {
        val body = buildJsonObject {
            put("items", buildJsonArray {
                for (f in items) add(buildJsonObject {
                    put("cid", f.cid)
                    put("msg_seq", f.msgSeq)
                    put("conv_name", f.convName)
                    put("sender_name", f.senderName)
                    f.carry?.let { c -> Carries.toJson(c, false)?.let { put("carry", it) } }
                })
            })
        }
        val resp = api.http.post("/favorites", body, FavoriteAddResp.serializer(), true)
        db.favorites.replaceAll(resp.items.mapNotNull { it.favorite?.toModel() })
        requestSync()
        return resp.items.map { it.code }
    }

    /** Adds the one message [msgSeq] of [cid], whose file is shown as [content]. */
    suspend fun add(cid: Long, msgSeq: Long, @Suppress("UNUSED_PARAMETER") content: Any?): List<Int> =
        add(listOf(FavoriteInput(cid, msgSeq, "", "", null)))

    suspend fun delete(favoriteId: Long) {
        api.delete(favoriteId)
        db.favorites.delete(listOf(favoriteId))
        requestSync()
    }
}

/** The stored form of a server favorite: its content kept as JSON text, its source spread out. */
private fun ServerFavorite.toModel() = Favorite(
    favoriteId, type, content.toString(), source.cid, source.msgSeq, source.convType, source.convName,
    source.senderId, source.senderName, source.ts, createdAt,
)
