package im.app.call

import kotlinx.coroutines.Job

/** 仍在進行中的掛斷；沒有或已結束則回 null。 */
internal fun CallManager.activeLastHangup(): Job? = lastHangup?.takeIf { it.isActive }
