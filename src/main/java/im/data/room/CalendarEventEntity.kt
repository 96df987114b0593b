/*
 * Stores a calendar event as a Room row and rebuilds CalendarEvent, decoding the JSON text columns
 * for location, reminders and attendees on every toModel call.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import im.core.model.CalendarAttendee
import im.core.model.CalendarEvent
import im.core.model.CalendarLocation
import org.json.JSONArray
import org.json.JSONObject

/**
 * 日历日程实体。location/reminders/attendees 用 JSON 文本列，解析失败时分别回落为 null / 空列表。
 */
@Entity(tableName = "calendar_event")
data class CalendarEventEntity(
    @PrimaryKey val eventId: Long,
    val organizerId: Long,
    val title: String,
    val startAt: Long,
    val endAt: Long,
    val allDay: Int,        // 0/1
    val meeting: Int,       // 0/1
    val location: String,   // "" 无位置；否则 CalendarLocation 的 JSON
    val notes: String,
    val reminders: String,  // JSON 整数数组
    val attendees: String,  // JSON CalendarAttendee 数组
    val myRsvp: Int,
    val updatedAt: Long
) {
    /**
     * Flags become true only when they equal 1. Each JSON column is decoded in its own
     * runCatching, so one bad column leaves the others intact.
     */
    fun toModel(): CalendarEvent = CalendarEvent(
        eventId = eventId,
        organizerId = organizerId,
        title = title,
        startAt = startAt,
        endAt = endAt,
        allDay = allDay == 1,
        meeting = meeting == 1,
        location = if (location.isEmpty()) null else runCatching {
            val o = JSONObject(location)
            // A missing lat or lng becomes 0.0 and a missing name or address becomes an empty
            // string, so location is null only when the JSON itself fails to parse.
            CalendarLocation(lat = o.optDouble("lat", 0.0), lng = o.optDouble("lng", 0.0), name = o.optString("name"), address = o.optString("address"))
        }.getOrNull(),
        notes = notes,
        reminders = runCatching { JSONArray(reminders).let { a -> List(a.length()) { a.getInt(it) } } }.getOrDefault(emptyList()),
        attendees = runCatching {
            val a = JSONArray(attendees)
            // user_id is read with getLong, so one attendee without it empties the whole list; a
            // missing rsvp becomes 0.
            List(a.length()) { val o = a.getJSONObject(it); CalendarAttendee(o.getLong("user_id"), o.optInt("rsvp", 0)) }
        }.getOrDefault(emptyList()),
        myRsvp = myRsvp,
        updatedAt = updatedAt
    )
}
