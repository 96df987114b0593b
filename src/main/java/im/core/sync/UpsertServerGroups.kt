package im.core.sync

import im.core.model.GroupInfo
import im.data.room.RoomImDatabase

/** Stores groups as the server sent them, keeping each stored group's member sync time. */
internal suspend fun RoomImDatabase.upsertServerGroups(groups: List<GroupInfo>) =
    atomicWrite(RoomImDatabase.Table.GROUP, null) { SyncRespBlock().loadGroups(groups, this) }
