/*
 * Keeps the bar colours and light-appearance flags, and puts them back when the effect is
 * disposed.
 */
package im.app.ui.chat

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class ViewerWindowRestore(
  val window: Window?,
  val controller: WindowInsetsControllerCompat?,
  val lightStatus: Boolean,
  val lightNav: Boolean,
  val status: Int?,
  val nav: Int?,
) : DisposableEffectResult {
  override fun dispose() {
    // Colours come back only when the window and the saved value exist; flags need only a
    // controller.
    window?.let { w ->
      status?.let { w.statusBarColor = it }
      nav?.let { w.navigationBarColor = it }
    }
    controller?.isAppearanceLightStatusBars = lightStatus
    controller?.isAppearanceLightNavigationBars = lightNav
  }
}
