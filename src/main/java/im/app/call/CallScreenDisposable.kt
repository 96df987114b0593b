/*
 * Runs the cleanup a Compose DisposableEffect needs when it leaves composition, picking one branch
 * by classId and casting hold to the type that branch expects. Each branch undoes one kind of
 * registration: a lifecycle observer, an activity-result key, back callbacks, lazy-layout content
 * and pins, selection state, dialog and popup windows, call video views, chat and toast
 * registrations, media playback, and the screen-on flag. The creator must pair classId with a hold
 * of the matching type, because a mismatch fails at the cast; classId 0 is the branch written to
 * accept a null hold.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalFoundationApi::class)

package im.app.call

import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.DisposableSaveableStateRegistry
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import androidx.lifecycle.setViewTreeLifecycleOwner

import im.app.ui.chat.ChatViewModel
import im.app.ui.components.Toasts
import im.app.ui.media.Playback

/** DisposableEffect 的 onDispose 回调，按 classId 分派到各自的清理逻辑。 */
class CallScreenDisposable(
    private val hold: Any?,
    private val classId: Int,
) : DisposableEffectResult {

    override fun dispose() {
        when (classId) {
            0 -> {
                // The observer is removed while the lifecycle reference is still set, since
                // clearing lifecycle first would leave nothing to unregister from; set(false) then
                // runs last.
                val proximity = hold as ProximityHold?
                if (proximity != null) {
                    proximity.lifecycle?.removeObserver(proximity)
                    proximity.lifecycle = null
                    proximity.set(false)
                }
            }
            1 -> {
                // 注销结果启动器：ActivityResultLauncherHolder.unregister 释放请求码，并丢弃该 key 尚未投递的结果
                (hold as ActivityResultLauncherHolder<*>).unregister()
            }
            2 -> {
                // remove() cancels every registration of this callback, detaching it from every
                // dispatcher it was added to.
                (hold as OnBackPressedCallback).remove()
            }
            3 -> {
                (hold as OnBackPressedCallback).remove()
            }
            // Clears the cached item's content lambda so the cache no longer holds it.
            4 -> {
                (hold as LazyLayoutItemContentFactory.CachedItemContent)._content = null
            }
            // Dropping the handle provider means this prefetch state has nothing left to create
            // prefetch handles with.
            5 -> {
                (hold as LazyLayoutPrefetchState).prefetchHandleProvider = null
            }
            6 -> {
                // 按当前 pin 计数逐次释放
                val item = hold as LazyLayoutPinnableItem
                // The count is read once before looping, so release() lowering pinsCount does not
                // cut the loop short; with 3 pins, release runs exactly 3 times.
                val pinsCount = item.pinsCount
                for (i in 0 until pinsCount) {
                    item.release()
                }
            }
            7 -> {
                (hold as TextFieldSelectionManager).hideSelectionToolbar()
            }
            8 -> {
                // onRelease runs while hasFocus is still set, and focus is cleared only
                // afterwards.
                val manager = hold as SelectionManager
                manager.onRelease()
                manager.hasFocus = false
            }
            9 -> {
                (hold as DisposableSaveableStateRegistry).dispose()
            }
            10 -> {
                // The dialog is dismissed first, then the composition hosted in its layout is
                // disposed.
                val wrapper = hold as DialogWrapper
                wrapper.dismiss()
                wrapper.dialogLayout.disposeComposition()
            }
            11 -> {
                // The composition is disposed, the layout's view-tree lifecycle owner is cleared, and removeViewImmediate detaches the view from the
                // window manager synchronously.
                val layout = hold as PopupLayout
                layout.disposeComposition()
                layout.setViewTreeLifecycleOwner(null)
                layout.windowManager.removeViewImmediate(layout)
            }
            12 -> {
                // Both video views are cleared before applyVideo runs, so it sees neither a local
                // nor a remote view.
                val manager = hold as CallManager
                manager.localView = null
                manager.remoteView = null
                manager.applyVideo()
            }
            13 -> {
                (hold as ChatViewModel).onLeave()
            }
            14 -> {
                Toasts.hosts.remove(hold)
            }
            15 -> {
                // release() sits inside runCatching so a throwing player cannot stop the rest: the
                // player reference is cleared, playing is set false, and the surface is released
                // and cleared.
                val playback = hold as Playback
                val player = playback.player
                if (player != null) {
                    runCatching { player.release() }
                }
                playback.player = null
                playback.setPlaying(false)
                playback.surface?.release()
                playback.surface = null
            }
            else -> {
                (hold as View).keepScreenOn = false
            }
        }
    }
}
