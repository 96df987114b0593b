/*
 * Collects the cleanup for several Compose DisposableEffects in one DisposableEffectResult.
 * dispose() casts the three untyped slots to what classId expects and releases that resource:
 * account ViewModel stores, saved or animated UI state, a dialog entry, bar colours, camera
 * objects, a map view or a WebView. A caller must fill the slots in the order its branch reads
 * them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import com.google.common.util.concurrent.ListenableFuture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.camera.view.LifecycleCameraController
import androidx.compose.animation.AnimatedContentTransitionScopeImpl
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.DialogNavigator
import com.amap.api.maps.TextureMapView
import im.app.ui.container.FileChooseRequest
import im.app.ui.scan.WebPreviewAsks
import kotlin.jvm.internal.Ref
import java.util.concurrent.ExecutorService

class AccountNavDisposable(
    private val view: Any?,
    private val stores: Any?,
    private val account: Any?,
    private val classId: Int,
) : DisposableEffectResult {

    /**
     * This camera-provider form stores the disposed flag, the provider future and the executor
     * under classId 5; the scope argument is not kept.
     */
    constructor(
        disposed: Ref.BooleanRef,
        future: ListenableFuture<*>,
        scope: DisposableEffectScope,
        executor: ExecutorService,
    ) : this(disposed, future, executor, 5)

    override fun dispose() {
        when (classId) {
            0 -> {
                var context: Context = (view as View).context
                // Unwraps ContextWrappers until an Activity is reached, so a wrapped or themed
                // view context still finds its host.
                while (context !is Activity && context is ContextWrapper) context = context.baseContext
                // Keep the account's ViewModels across configuration changes.
                if ((context as? Activity)?.isChangingConfigurations != true) {
                    val session = account as AccountSession
                    val stores = stores as AccountViewModelStores
                    // Undoes AccountViewModelStoreOwner: the store registered for this session is
                    // dropped from both collections and its ViewModels are cleared.
                    stores.stores.remove(session.viewModelStores)?.let { store ->
                        session.viewModelStores.stores.remove(store)
                        store.clear()
                    }
                }
            }
            1 -> {
                val holders = view as SnapshotStateList<Any?>
                holders.remove(stores)
                (account as AnimatedContentTransitionScopeImpl<Any?>).targetSizeMap.remove(stores)
            }
            2 -> {
                val impl = stores as SaveableStateHolderImpl
                val map = impl.savedStates as MutableMap<Any, Any>
                val registry = view as SaveableStateRegistry
                val values = registry.performSave()
                // An empty save removes the key instead of keeping an empty map, so a later
                // restore starts fresh.
                if (values.isEmpty()) map.remove(account!!) else map[account!!] = values
                impl.registries.remove(account)
            }
            3 -> {
                val navigator = view as DialogNavigator
                val entry = stores as NavBackStackEntry
                // Marks the dialog entry's transition done before dropping the entry from the
                // tracked list.
                navigator.state.markTransitionComplete(entry)
                (account as SnapshotStateList<NavBackStackEntry>).remove(entry)
            }
            4 -> {
                val window: Window? = view as Window?
                if (window != null) {
                    (stores as Int?)?.let(window::setStatusBarColor)
                    (account as Int?)?.let(window::setNavigationBarColor)
                }
            }
            5 -> {
                (view as Ref.BooleanRef).element = true
                val future = stores as ListenableFuture<*>
                // get() is only called once the future is done, so dispose never blocks. Any
                // failure from get() or unbindAll() is swallowed.
                if (future.isDone) runCatching { (future.get() as ProcessCameraProvider).unbindAll() }
                (account as ExecutorService).shutdown()
            }
            6 -> {
                val observer = stores as LifecycleObserver
                (view as LifecycleRegistry).removeObserver(observer)
                (account as TextureMapView).onDestroy()
            }
            7 -> {
                (stores as MutableState<Boolean>).value = true
                (account as MutableState<Recording?>).value?.close()
                val controller = view as LifecycleCameraController
                controller.unbind()
            }
            else -> {
                (account as MutableState<FileChooseRequest?>).value?.result?.complete(null)
                val asks = view as WebPreviewAsks
                asks.current?.respond?.invoke(false)
                asks.current = null
                while (asks.queue.isNotEmpty()) asks.queue.removeFirst().respond(false)
                asks.systemAsk?.result?.complete(emptyMap())
                val webView = stores as WebView
                // Loading is stopped and the chrome client is cleared before the view is detached
                // and destroyed.
                webView.stopLoading()
                webView.webChromeClient = null
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.destroy()
            }
        }
    }
}
