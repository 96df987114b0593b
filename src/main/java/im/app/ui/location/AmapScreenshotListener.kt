/*
 * Hands a map screenshot to a Bitmap? continuation; both overloads resume with the bitmap or null,
 * and the isActive checks make a repeat or post-cancellation callback do nothing.
 */
package im.app.ui.location

import android.graphics.Bitmap
import com.amap.api.maps.AMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** 地图截图完成后以截图恢复 continuation。 */
internal class AmapScreenshotListener(private val cont: CancellableContinuation<Bitmap?>) :
  AMap.OnMapScreenShotListener {

  override fun onMapScreenShot(bitmap: Bitmap?) {
    if (cont.isActive) cont.resume(bitmap)
  }

  override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
    val bmp = bitmap ?: run { if (cont.isActive) cont.resume(null); return }
    if (cont.isActive) cont.resume(bmp)
  }
}
