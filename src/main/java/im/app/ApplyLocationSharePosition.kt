/*
 * Decodes a position notification and merges it into the active share's map of positions by user.
 * The whole active value is replaced, so observers of the state see a new object.
 */
package im.app

import im.core.presentation.CardUi
import im.core.protocol.LocationSharePosition
import im.core.protocol.LocationSharePositionPayload
import im.core.protocol.Notify
import im.core.protocol.ProtocolJson

/**
 * Applies a participant's position broadcast to the active share. Fixes for
 * any other share are dropped.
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
    // The stored fixes carry no time, so the incoming fix replaces the user's previous one.
    val next = CardUi.replace(active.positions, listOf(update))
    locationShares._active.value = active.copy(positions = next)
}
