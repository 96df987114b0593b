/*
 * Decodes a share-changed notification, stores the share on the board under its conversation id,
 * and refreshes the active viewer when it shows the same share. A missing payload, undecodable
 * JSON or a null share ends the handler without any change.
 */
package im.app

import im.core.presentation.CardUi
import im.core.protocol.LocationShareChangedPayload
import im.core.protocol.Notify
import im.core.protocol.ProtocolJson

/**
 * Keeps the board and the active viewer in sync with share lifecycle changes.
 * The active share is replaced by a fresh copy and its positions are pruned
 * to the participants of the changed share.
 */
internal suspend fun AccountSession.applyLocationShareChanged(n: Notify) {
    val payload = n.payload ?: return
    val changed = runCatching { ProtocolJson.decodeFromJsonElement(LocationShareChangedPayload.serializer(), payload) }.getOrNull()
        ?: return
    val share = changed.share ?: return
    // A changed cid of zero or below falls back to the share's own cid; for example, cid 0 with
    // share.cid 42 stores the share under 42.
    val key = changed.cid.takeIf { it > 0 } ?: share.cid
    locationShares.putBoard(key, share)
    val active = locationShares._active.value
    if (active != null && active.share.shareId == share.shareId) {
        if (share.status == 2 || !share.has(locationShares.selfId)) {
            // The share has ended (status 2) or no longer includes us: re-verify it.
            locationShares.verify()
        } else {
            // Positions of users who are not in the changed share are dropped, while the remaining
            // fixes are kept.
            locationShares._active.value = active.copy(
                share = share.copy(),
                positions = CardUi.prune(active.positions, share),
            )
        }
    }
}
