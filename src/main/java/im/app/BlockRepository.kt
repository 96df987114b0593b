/*
 * The account's block list (server /blocks): null until first loaded, then the blocked users in
 * the server's order. Blocking and unblocking go to the server first and reload the list after.
 */
package im.app

import im.data.network.AppApi
import im.data.network.BlockedUser
import im.data.room.RoomImDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 黑名单。 */
class BlockRepository(
    private val db: RoomImDatabase,
    private val api: AppApi,
) {
    private val _list = MutableStateFlow<List<BlockedUser>?>(null)
    val list: StateFlow<List<BlockedUser>?> = _list.asStateFlow()

    /** Loads the list once; later calls keep what is there. */
    suspend fun load() {
        if (_list.value == null) refresh()
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun refresh() {
        _list.value = api.list() as List<BlockedUser>
    }

    suspend fun block(userId: Long) {
        api.http.postNoContent("/blocks", buildJsonObject { put("user_id", userId) })
        refresh()
    }

    suspend fun unblock(userId: Long) {
        api.http.delete("/blocks/$userId")
        refresh()
    }
}
