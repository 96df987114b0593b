/*
 * The account's announcements: the list of GET /announcements kept in the announcements table,
 * one app's own list (app_id), acknowledging and reading one (the server's copy replaces the row),
 * and whether the announcement entry of the message list is muted (GET / PUT /announcements/mute).
 * Announcements a refresh sees for the first time go out on reminders.
 */
package im.app.ui.announce

import android.content.Context
import im.core.model.Announcement
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import im.core.sync.upsertAnnouncementBlock
import im.data.room.upsertAnnouncements
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AnnouncementRepository(
    private val db: RoomImDatabase,
    private val api: AppApi,
    private val context: () -> Context,
) {
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    private val _reminders = MutableSharedFlow<Announcement>(extraBufferCapacity = 16)
    val reminders: SharedFlow<Announcement> = _reminders.asSharedFlow()

    @Suppress("UNCHECKED_CAST")
    suspend fun refresh() {
        val known = db.announcements.all().mapTo(HashSet()) { it.announcementId }
        val items = api.list(0L) as List<Announcement>
        db.atomicWrite(RoomImDatabase.Table.ANNOUNCEMENT, null) { db.upsertAnnouncements(items) }
        if (known.isNotEmpty()) items.filter { it.announcementId !in known }.forEach { _reminders.tryEmit(it) }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun listForApp(appId: Long): List<Announcement> = api.list(appId) as List<Announcement>

    suspend fun ack(id: Long): Announcement = api.ack(id).also { replace(it) }

    suspend fun read(id: Long): Announcement = api.read(id).also { replace(it) }

    suspend fun loadMuted() {
        _muted.value = mutedOf(api.http.get("/announcements/mute", JsonObject.serializer()))
    }

    suspend fun setMuted(muted: Boolean) {
        _muted.value = mutedOf(api.http.put("/announcements/mute", buildJsonObject { put("muted", muted) }, JsonObject.serializer()))
    }

    private fun mutedOf(o: JsonObject) = o["muted"]?.jsonPrimitive?.booleanOrNull == true

    /** Puts the server's copy of one announcement in place of the stored one. */
    private suspend fun replace(a: Announcement) {
        db.atomicWrite(RoomImDatabase.Table.ANNOUNCEMENT, null, db.upsertAnnouncementBlock(a))
    }
}
