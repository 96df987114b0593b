/*
 * Keeps a local calendar store in step with the server. A conflated channel wakes one long-lived
 * coroutine, which pulls pages since the stored "calendar_version" cursor, applies each page
 * inside a database transaction and then signals listeners through a replaying shared flow.
 * Mutations call the server, store the event it returns where they have one, and request a
 * background pull. Failures tied to an event id pass through guarded, so that local rows the
 * server no longer knows are removed.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.CalendarAttendee
import im.core.model.CalendarEvent
import im.core.model.CalendarInput
import im.core.model.CalendarLocation
import im.core.model.ImLog
import im.core.protocol.CalendarSyncResp
import im.core.protocol.ServerCalendarEvent
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * Incremental calendar sync. [requestSync] only wakes the sync loop; on each
 * wake we PULL `/calendar/sync?since=version`, repeating while the server
 * reports more (hasMore) and either signals a reset or the version advanced.
 */
internal class CalendarSync(
    val selfId: Long,
    val api: AppApi,
    val db: RoomImDatabase, scope: CoroutineScope,
) {
    /**
     * With conflated capacity, many requestSync calls made while a pull runs collapse into one
     * follow-up pull rather than a queue.
     */
    val trigger = Channel<Unit>(Channel.CONFLATED)
    /**
     * Replay of one with DROP_OLDEST lets a late subscriber see that a sync has finished, and
     * tryEmit never suspends or fails.
     */
    val _synced = MutableSharedFlow<Unit>(1, 1, BufferOverflow.DROP_OLDEST)
    val synced: SharedFlow<Unit> = _synced.asSharedFlow()

    init {
        scope.launch {
            // Each wake runs one full pull; a failure is only logged, so the loop keeps serving
            // later triggers.
            for (ignored in trigger) try {
                pull()
                _synced.tryEmit(Unit)
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets cancelling the scope end the loop instead of
                // logging it as a sync failure.
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "CalendarSync", "calendar sync failed", e)
            }
        }
    }

    fun requestSync() { trigger.trySend(Unit) }

    private suspend fun pull() {
        while (true) {
            // The cursor is reread on every round because the previous page's transaction may have
            // moved it; a missing or non-numeric value starts from 0.
            val since = db.kv.get("calendar_version")?.toLongOrNull() ?: 0L
            val resp = api.http.get(
                "/calendar/sync",
                CalendarSyncResp.serializer(),
                mapOf("since" to since.toString(), "limit" to 200.toString()),
            )
            db.transaction { applySync(resp, this@CalendarSync) }
            // Example: since=5 and a response with version 5, hasMore true and reset false stops
            // here, so a page that does not advance cannot loop forever.
            if (!resp.hasMore || (!resp.reset && resp.version <= since)) return
        }
    }

    /** Mutation helpers: apply the server's returned shape LOCALLY right away,
     *  then still kick a sync in the background. Error code 10000 is turned
     *  into a local delete. */

    suspend fun create(input: CalendarInput, idem: String): CalendarEvent {
        val e = api.http.post("/calendar/events", body(input, idem), ServerCalendarEvent.serializer(), true)
        // The caller gets the locally stored copy at once; the requested sync reconciles it later.
        return overwrite(e).also { requestSync() }
    }

    suspend fun update(id: Long, input: CalendarInput): CalendarEvent =
        guarded(id) { overwrite(api.http.put("/calendar/events/$id", body(input, null), ServerCalendarEvent.serializer())) }.also { requestSync() }

    suspend fun rsvp(id: Long, rsvp: Int): CalendarEvent =
        guarded(id) {
            overwrite(
                api.http.post(
                    "/calendar/events/$id/rsvp",
                    buildJsonObject { put("rsvp", rsvp) },
                    ServerCalendarEvent.serializer(),
                    true,
                )
            )
        }.also { requestSync() }

    suspend fun cancel(id: Long) {
        guarded(id) { api.http.postNoContent("/calendar/events/$id/cancel", buildJsonObject {}) }
        // This runs only after the server call returned, since guarded rethrows on any API error.
        db.calendar.delete(listOf(id))
        requestSync()
    }

    /** Write a server shape straight into local storage. */
    suspend fun overwrite(e: ServerCalendarEvent): CalendarEvent {
        val ev = e.toLocal(selfId)
        db.calendar.upsert(listOf(ev))
        return ev
    }

    suspend fun onNotFound(id: Long) {
        db.calendar.delete(listOf(id))
        requestSync()
    }

    /** Run [block], mapping 10000 to a local delete + resync and 10001 to a resync; the error is still thrown. */
    suspend fun <T> guarded(id: Long, block: suspend () -> T): T = try {
        block()
    } catch (e: ApiException) {
        when (e.code) {
            10000 -> onNotFound(id)
            10001 -> requestSync()
        }
        // The error is rethrown after local cleanup, so callers still see the failure.
        throw e
    }

}

/**
 * One page of calendar changes, applied in the caller's transaction: a reset empties the store
 * first, removed events are dropped, the others stored, and the cursor moves to the page's version.
 */
private suspend fun applySync(resp: CalendarSyncResp, sync: CalendarSync) {
    if (resp.reset) sync.db.calendar.clearAll()
    val removed = resp.items.filter { it.removed || it.event == null }.map { it.eventId }
    if (removed.isNotEmpty()) sync.db.calendar.delete(removed)
    val events = resp.items.filter { !it.removed }.mapNotNull { it.event?.toLocal(sync.selfId) }
    if (events.isNotEmpty()) sync.db.calendar.upsert(events)
    sync.db.kv.put("calendar_version", resp.version.toString())
}

/** The request body of an event as the user entered it; [idem] makes a create safe to repeat. */
private fun body(input: CalendarInput, idem: String?): JsonObject = buildJsonObject {
    idem?.let { put("idem", it) }
    put("title", input.title)
    put("start_at", input.startAt)
    put("end_at", input.endAt)
    put("all_day", if (input.allDay) 1 else 0)
    put("meeting", if (input.meeting) 1 else 0)
    input.location?.let { l ->
        put("location", buildJsonObject { put("name", l.name); put("address", l.address); put("lat", l.lat); put("lng", l.lng) })
    }
    put("notes", input.notes)
    put("reminders", buildJsonArray { input.reminders.forEach { add(JsonPrimitive(it)) } })
    put("attendee_ids", buildJsonArray { input.attendeeIds.forEach { add(JsonPrimitive(it)) } })
}

/** The stored form of a server event; [selfId]'s own answer becomes [CalendarEvent.myRsvp]. */
private fun ServerCalendarEvent.toLocal(selfId: Long): CalendarEvent = CalendarEvent(
    eventId = eventId,
    organizerId = organizerId,
    title = title,
    startAt = startAt,
    endAt = endAt,
    allDay = allDay == 1,
    meeting = meeting == 1,
    location = location?.let { CalendarLocation(it.name, it.address, it.lat, it.lng) },
    notes = notes,
    reminders = reminders.map { it.minutes },
    attendees = attendees.map { CalendarAttendee(it.userId, it.rsvp) },
    myRsvp = attendees.firstOrNull { it.userId == selfId }?.rsvp ?: 0,
    updatedAt = updatedAt,
)
