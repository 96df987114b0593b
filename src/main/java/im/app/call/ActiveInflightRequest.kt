/*
 * The hangup runs before the job check, so it happens even when no active inflight request is
 * returned.
 */
package im.app.call

import im.app.call.CallManager.Phase
import kotlinx.coroutines.Job

/**
 * 本地通話尚未結束時先掛斷，再回傳仍在進行中的 inflightRequest；
 * 沒有或已結束則回 null。
 */
internal fun CallManager.activeInflightRequest(): Job? {
    // 本地還握著未結束的通話 → 先掛斷。
    val s = _state.value
    if (s != null && s.phase != Phase.ENDED) hangup(null)
    return inflightRequest?.takeIf { it.isActive }
}
