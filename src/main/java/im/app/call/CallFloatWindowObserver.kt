/*
 * Turns every change of call state, minimized flag or foreground value into one show or hide call
 * on the same OverlayFloat.
 */
package im.app.call

import androidx.lifecycle.ProcessLifecycleOwner


import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 在进程生命周期上注册前后台观察者；通话状态、最小化状态或前后台变化时，
 * 重新判定是否显示系统浮层。
 */
internal suspend fun observeCallFloatWindow(
    window: FloatWindow,
) {
    val foreground = window.overlay
    ProcessLifecycleOwner.get().lifecycle.addObserver(foreground.observer)
    val call = window.manager as CallManager
    val overlayGate = CallFloatOverlayGate(window)
    // distinctUntilChanged stops repeated show or hide calls when an input changes but the
    // decision stays the same.
    val shouldShow =
        combine(
            call.state,
            call.minimized,
            foreground.foreground,
            overlayGate::canShowCall,
        ).distinctUntilChanged()
    shouldShow.collect { show ->
        if (show) {
            foreground.showCall(window)
        } else {
            foreground.hideCall()
        }
    }
}
