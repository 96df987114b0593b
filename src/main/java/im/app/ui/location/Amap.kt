/*
 * Records privacy consent with the map, location and search SDKs, and wraps a single location fix
 * as a suspend call. init does nothing until the consent flag is stored, and only registers once,
 * so it must run after consent is saved and before any SDK object is built. locateOnce creates its
 * own client on each call and resumes with the fix or null. It destroys that client on the result
 * or on cancellation.
 */
package im.app.ui.location

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import im.core.model.ImLog
import im.core.presentation.Place
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 高德 SDK 胶水层。
 *
 * UI 侧只看到 [Place]、[Nearby] 和回调。
 */
object Amap {

  /**
   * Volatile so a true set on one thread is seen by later callers on any thread, which then return
   * at once.
   */
  @Volatile var initialized = false

  private const val PREFS = "amap"
  private const val KEY_PRIVACY_AGREED = "privacy_agreed"

  /** 逆地理结果：当前点（可能为空）、周边兴趣点和城市编码。 */
  data class Nearby(val here: Place?, val pois: ArrayList<Place>, val cityCode: String)

  /**
   * The flag reads false when nothing was stored, so init stays a no-op until true is written
   * under this key in the amap preferences.
   */
  fun agreed(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PRIVACY_AGREED, false)

  /** 在用户同意隐私政策之后调用，向地图、定位和搜索 SDK 登记隐私同意；只执行一次。 */
  fun init(context: Context) {
    if (initialized || !agreed(context)) return
    val app = context.applicationContext
    MapsInitializer.updatePrivacyShow(app, true, true)
    MapsInitializer.updatePrivacyAgree(app, true)
    AMapLocationClient.updatePrivacyShow(app, true, true)
    AMapLocationClient.updatePrivacyAgree(app, true)
    ServiceSettings.updatePrivacyShow(app, true, true)
    ServiceSettings.updatePrivacyAgree(app, true)
    /**
     * Set only after all six registrations, so if one of them throws, a later call tries the whole
     * sequence again.
     */
    initialized = true
  }

  /** 单次高精度定位，needAddress 时附带地址；取不到返回 null。 */
  suspend fun locateOnce(context: Context, needAddress: Boolean): AMapLocation? =
    suspendCancellableCoroutine { cont ->
      val client =
        try {
          AMapLocationClient(context.applicationContext)
        } catch (e: Exception) {
          ImLog.w("Amap", "location client init failed", e)
          // Resumes before any option or listener is set, so a constructor failure reaches the
          // caller as the same null as a failed fix.
          cont.resume(null)
          return@suspendCancellableCoroutine
        }
      client.setLocationOption(
        AMapLocationClientOption().apply {
          locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
          isOnceLocation = true
          isOnceLocationLatest = true
          this.isNeedAddress = needAddress
          httpTimeOut = 10_000
        })
      // Stops and destroys the client before resuming, so each client serves one fix; a null
      // location and a non-zero errorCode both yield null.
      client.setLocationListener { loc ->
        client.stopLocation()
        client.onDestroy()
        val ok = loc != null && loc.errorCode == 0
        if (!ok) ImLog.w("Amap", "locate failed code=${loc?.errorCode} info=${loc?.errorInfo}")
        if (cont.isActive) cont.resume(if (ok) loc else null)
      }
      // Registered before startLocation, so cancelling at any point after this also releases the
      // client.
      cont.invokeOnCancellation { client.stopLocation(); client.onDestroy() }
      client.startLocation()
    }
}
