/*
 * Sets the disconnected and reconnected banner flags from visibility and connection state; because
 * it is a suspend function, it must be called from a coroutine.
 */
package im.app.ui.components

internal suspend fun runBannerLevel(
    visible: Boolean,
    connected: Boolean,
    showDisconnectedBanner: androidx.compose.runtime.MutableState<Boolean>,
    showReconnectedBanner: androidx.compose.runtime.MutableState<Boolean>
) {
    // 断开超过 3 秒才显示断开横幅；从断开恢复时短暂显示 2 秒已恢复横幅
    if (!visible) {
        // When hidden, both flags are cleared at once, with no delay.
        showDisconnectedBanner.value = false; showReconnectedBanner.value = false; return
    }
    if (connected) {
        if (showDisconnectedBanner.value) {
            showDisconnectedBanner.value = false; showReconnectedBanner.value = true
            kotlinx.coroutines.delay(2000); showReconnectedBanner.value = false
        } else showReconnectedBanner.value = false
    } else {
        showReconnectedBanner.value = false
        // If the coroutine is cancelled during this delay, the disconnected flag stays false.
        kotlinx.coroutines.delay(3000)
        showDisconnectedBanner.value = true
    }
}
