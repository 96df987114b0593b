/*
 * The system floating window of a minimized call: a ComposeView added to the WindowManager as an
 * application overlay (it needs the "display over other apps" permission), drawing the same card
 * as the in-app float. update keeps the latest call state for the card; showCall and hideCall add
 * and remove the window; showing tells the in-app float to stay hidden while the window is up.
 * observer counts the app's foreground changes in foreground, so the decision is made again each
 * time. Tapping the card runs onTap, which opens the call screen.
 */
package im.app.call

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import im.core.model.ImLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 系统悬浮窗：通话最小化且有悬浮窗权限时浮在其他应用上层。 */
class OverlayFloat(private val context: Context, private val onTap: () -> Unit) {
    private val _showing = MutableStateFlow(false)
    /** True while the system window is added. */
    val showing: StateFlow<Boolean> = _showing.asStateFlow()

    private val _foreground = MutableStateFlow(0)
    /** Bumped on every app start and stop; only used to make the show decision again. */
    val foreground: StateFlow<Int> = _foreground.asStateFlow()

    /** Registered on the process lifecycle. */
    val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) { _foreground.value++ }
        override fun onStop(owner: LifecycleOwner) { _foreground.value++ }
    }

    private val state = MutableStateFlow<CallManager.Ui?>(null)
    private var view: ComposeView? = null
    private var owner: FloatOwner? = null

    /** The latest call state, drawn by the card. */
    fun update(ui: CallManager.Ui?) {
        state.value = ui
    }

    fun showCall(window: FloatWindow) {
        if (view != null || !Settings.canDrawOverlays(context)) return
        val manager = window.manager as CallManager
        val wm = context.getSystemService(WindowManager::class.java) ?: return
        val floatOwner = FloatOwner().also { it.saved.performRestore(null) }
        val compose = ComposeView(context).apply {
            setViewTreeLifecycleOwner(floatOwner)
            setViewTreeSavedStateRegistryOwner(floatOwner)
            setContent {
                val ui by state.collectAsStateWithLifecycle()
                ui?.let { u -> Box(Modifier.clickable { onTap() }) { CallFloatCard(manager, u) } }
            }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END }
        runCatching { wm.addView(compose, params) }
            .onSuccess {
                floatOwner.registry.currentState = Lifecycle.State.RESUMED
                view = compose
                owner = floatOwner
                _showing.value = true
            }
            .onFailure { ImLog.w("OverlayFloat", "add overlay failed", it) }
    }

    fun hideCall() {
        val v = view ?: return
        view = null
        runCatching { context.getSystemService(WindowManager::class.java)?.removeView(v) }
        owner?.registry?.currentState = Lifecycle.State.DESTROYED
        owner = null
        _showing.value = false
    }

    /** Removes the window for good (logout). */
    fun close() {
        hideCall()
        state.value = null
    }
}

/** The float window of one account's call: its manager, system window and the scope that drives it. */
class FloatWindow(
    val context: Context,
    val manager: Any,
    val overlay: OverlayFloat,
    val scope: kotlinx.coroutines.CoroutineScope,
)
