/*
 * Converts domain models into Room entity rows and writes them through the DAOs, as extension
 * functions on RoomImDatabase. Calendar events and groups are merged into existing rows.
 * Announcements, friends, friend requests and tenant links instead replace their whole table by
 * clearing it before inserting. Nested values are flattened into text columns: locations,
 * reminders and attendees become JSON, and booleans become 0 or 1. Callers of the replacing
 * functions must pass a complete snapshot, because any row missing from the list is deleted.
 */
package im.data.room

import im.core.model.Announcement
import im.core.model.CalendarEvent
import im.core.model.Friend
import im.core.model.FriendRequest
import im.core.model.Group
import im.core.model.TenantLink
import org.json.JSONArray
import org.json.JSONObject

suspend fun RoomImDatabase.upsertCalendarEvents(events: List<CalendarEvent>) {
    // An empty list returns before any DAO call, so existing calendar rows are left untouched.
    if (events.isEmpty()) return
    calendarDao.upsertRows(
        events.map { event ->
            CalendarEventEntity(
                eventId = event.eventId,
                organizerId = event.organizerId,
                title = event.title,
                startAt = event.startAt,
                endAt = event.endAt,
                allDay = if (event.allDay) 1 else 0,
                meeting = if (event.meeting) 1 else 0,
                location = event.location?.let {
                    // A null location skips this JSON build, and orEmpty then stores an empty
                    // string rather than null. A present location becomes an object with name,
                    // address, lat and lng keys.
                    JSONObject()
                        .put("name", it.name)
                        .put("address", it.address)
                        .put("lat", it.lat)
                        .put("lng", it.lng)
                        .toString()
                }.orEmpty(),
                notes = event.notes,
                reminders = JSONArray(event.reminders).toString(),
                attendees = JSONArray().also { arr ->
                    event.attendees.orEmpty().forEach { attendee ->
                        arr.put(
                            JSONObject()
                                .put("user_id", attendee.userId)
                                .put("rsvp", attendee.rsvp),
                        )
                    }
                }.toString(),
                myRsvp = event.myRsvp,
                updatedAt = event.updatedAt,
            )
        },
    )
}

suspend fun RoomImDatabase.upsertGroups(events: List<Group>) {
    // Only the groups that notOlderGroups keeps for this database are written, and the upsert is
    // skipped when none remain.
    val notOlder = notOlderGroups(this, events)
    if (notOlder.isNotEmpty()) {
        groups.upsert(notOlder)
    }
}

suspend fun RoomImDatabase.upsertAnnouncements(events: List<Announcement>) {
    // Clearing first makes the table hold exactly the given announcements, so an empty list leaves
    // it empty.
    announcementDao.clearRows()
    announcementDao.upsertRows(
        events.map { event ->
            AnnouncementEntity(
                announcementId = event.announcementId,
                source = event.source,
                sourceName = event.sourceName,
                publisherName = event.publisherName,
                title = event.title,
                body = event.body,
                level = event.level,
                publishedAt = event.publishedAt,
                expireAt = event.expireAt,
                readAt = event.readAt,
                ackedAt = event.ackedAt,
                coverUrl = event.coverUrl,
            )
        },
    )
}

suspend fun RoomImDatabase.upsertFriends(events: List<Friend>) {
    // Friends are replaced wholesale in the same way, and each row keeps only userId, remark and
    // createdAt.
    friendDao.clearFriends()
    friendDao.upsertFriends(
        events.map { FriendEntity(it.userId, it.remark, it.createdAt) },
    )
}

suspend fun RoomImDatabase.upsertFriendRequests(events: List<FriendRequest>) {
    // Only friend-request rows are cleared here, so the friend list and tenant links stay as they
    // are.
    friendDao.clearFriendRequests()
    friendDao.upsertFriendRequests(
        events.map { request ->
            FriendRequestEntity(
                status = request.status,
                requestId = request.requestId,
                fromUserId = request.fromUserId,
                toUserId = request.toUserId,
                createdAt = request.createdAt,
                updatedAt = request.updatedAt,
                message = request.message,
            )
        },
    )
}

suspend fun RoomImDatabase.upsertTenantLinks(events: List<TenantLink>) {
    // Tenant links are replaced wholesale. memberIds is joined with commas, so ["a", "b"] is
    // stored as "a,b" and an empty list as an empty string.
    friendDao.clearTenantLinks()
    friendDao.upsertTenantLinks(
        events.map { link ->
            TenantLinkEntity(
                linkId = link.linkId,
                tenantId = link.tenantId,
                tenantName = link.tenantName,
                tenantKind = link.tenantKind,
                direction = link.direction,
                memberIds = link.memberIds.joinToString(","),
                updatedAt = link.updatedAt,
            )
        },
    )
}

/** The incoming groups that are at least as new as the stored copy, or not stored yet. */
private suspend fun notOlderGroups(db: RoomImDatabase, incoming: List<Group>): List<Group> {
    val stored = ClearLambda(db).getGroups()
    return incoming.filter { g -> (stored[g.groupId] as Group?)?.let { g.updatedAt >= it.updatedAt } ?: true }
}
