/*
 * Decodes a position notification and merges it into the active share's map of positions by user.
 * The whole active value is replaced, so observers of the state see a new object.
 */
package im.app

import im.core.protocol.LocationSharePosition
import im.core.protocol.LocationSharePositionPayload
import im.core.protocol.Notify
import im.core.protocol.ProtocolJson

/**
 * Applies a participant's position broadcast to the active share. Fixes for
 * any other share are dropped, and per participant an older fix never
 * replaces a newer one.
 */
internal suspend fun AccountSession.applyLocationSharePosition(n: Notify) {
    val payload = n.payload ?: return
    val position = runCatching { ProtocolJson.decodeFromJsonElement(LocationSharePositionPayload.serializer(), payload) }.getOrNull()
        ?: return
    val active = locationShares._active.value ?: return
    if (active.share.shareId != position.shareId) return
    // The caller's own fix is not drawn.
    if (position.userId == locationShares.selfId) return

    // Copies the payload fields into the stored position type, which the map keys by userId.
    val update = LocationSharePosition(
        position.userId,
        position.latitude,
        position.longitude,
        position.accuracy,
        position.heading,
        position.at,
    )
    val previous = active.positions[update.userId]
    // Equal timestamps favour the incoming fix: a previous at of 100 and an update at 100 replaces
    // it, while 120 against 100 keeps the old map.
    val next = if (previous == null || previous.at <= update.at) {
        active.positions + (update.userId to update)
    } else {
        active.positions
    }
    locationShares._active.value = active.copy(positions = next)
}
