/*
 * Turns web page bridge calls into native actions on the device. Each call is routed by its api
 * name and checked against its own parameter rules. Results come back to the page as JsResult
 * values. Parameter faults become a ParamException. Dialogs, scanning, previews and the nav bar
 * are not shown here directly: the code sets Compose state fields for the UI to observe. Two calls
 * then suspend until the UI completes the request's result.
 */
package im.app.ui.container

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.app.AccountSession
import im.app.AppGraph
import im.app.media.CacheSweep
import im.app.wechat.MiniProgramLauncher
import im.app.wechat.WeChat
import im.core.jsapi.JsRequest
import im.core.jsapi.JsResult
import im.core.jsapi.MiniProgramLaunch
import im.core.jsapi.WeChatPay
import im.core.model.MessageBody
import im.core.model.WorkbenchApp
import im.core.presentation.CardUi
import im.core.presentation.Place
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Native side of the JS bridge for workbench app pages: each api handled in [handle] maps to
 * one native action, and the Compose UI observes the state it sets.
 */
class ContainerController(
  val appId: Long,
  val context: Context,
  val graph: AppGraph,
  val account: AccountSession,
  val web: WebFeatures,
  val loading: CacheSweep,
) {
  /**
   * Each field is Compose snapshot state, so assigning it from handle recomposes any UI reading
   * it; null means nothing to show.
   */
  var title by mutableStateOf<String?>(null)
  var navButton by mutableStateOf<NavButton?>(null)
  /**
   * The modal and scan requests carry a result that the UI completes; handle suspends on it, so
   * the UI must complete or replace it or the page never gets an answer.
   */
  var modal by mutableStateOf<ModalRequest?>(null)
  var scan by mutableStateOf<ScanRequest?>(null)
  var preview by mutableStateOf<PreviewRequest?>(null)
  var location by mutableStateOf<MessageBody.Location?>(null)

  /** Called when the page asks to close the app. */
  var onClose: () -> Unit = {}

  /** Called when the page asks to navigate back. */
  var onNavigateBack: () -> Unit = {}

  /** Dispatches one bridge call by its api name; missing or invalid params throw [ParamException]. */
  suspend fun handle(app: WorkbenchApp, request: JsRequest): JsResult {
    // The local helpers read params by key. A missing key or a non-integer count gives null, which
    // the callers either turn into a default or into a ParamException.
    val p = request.params
    fun str(k: String) = p.string(k)
    fun int(k: String) = p.prim(k)?.intOrNull
    fun strings(k: String) = p.strings(k)

    // An unknown api name does not throw; it falls through to the final branch and answers Err
    // 1000 naming the api.
    return when (request.api) {
      "setTitle" -> {
        title = str("title") ?: throw ParamException("title required")
        ok()
      }
      "getEnv" -> ok {
        put("deviceId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        put("deviceBrand", Build.MANUFACTURER)
        put("deviceModel", Build.MODEL)
        put("os", "android")
        put("platform", "android")
        put("sdkVersion", Build.VERSION.SDK_INT)
        // The app version falls back to an empty string if the package lookup throws, so getEnv
        // never fails on it.
        put("version", runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrElse { "" })
        put("isLowStorageMode", context.getSystemService(android.app.ActivityManager::class.java).isLowRamDevice)
        put("appId", appId)
        put("appName", app.name)
        put("appVersion", app.version)
        put("storageUsed", graph.cache.appStorage(appId))
        // mockMode is only put when the app's mock url is non-blank, so pages should treat its
        // absence as normal.
        app.urls.mock?.takeIf { it.isNotBlank() }?.let { put("mockMode", it) }
      }
      "navigateBack" -> {
        onNavigateBack()
        ok()
      }
      "showModal" -> {
        val req = ModalRequest(
          title = str("title") ?: "",
          showCancel = p.prim("show_cancel")?.booleanOrNull ?: true,
          content = str("content") ?: "",
          confirmText = str("confirm_text") ?: "确定",
          cancelText = str("cancel_text") ?: "取消",
        )
        // A modal still on screen is completed with false before being replaced, so the earlier
        // suspended showModal call returns confirmed false instead of hanging.
        modal?.takeIf { it !== req }?.result?.complete(false)
        modal = req
        // Only an explicit true confirms; a null from awaitOrNull also counts as not confirmed.
        val confirmed = awaitOrNull(req.result) == true
        JsResult.Ok(buildJsonObject { put("confirmed", confirmed) })
      }
      "showToast" -> {
        toast = str("text") ?: throw ParamException("text required")
        ok()
      }
      "showLoading" -> {
        val text = str("text") ?: ""
        // showLoading keeps the text and passes roots the skipNames value, or the text when that
        // is null; hideLoading clears keep and passes skipNames alone.
        loading.keep = text
        loading.roots(loading.skipNames ?: text)
        ok()
      }
      "hideLoading" -> {
        loading.keep = null
        loading.roots(loading.skipNames)
        ok()
      }
      "setNavRightButton" -> {
        // An empty params object removes the button; any non-empty object sets one, with missing
        // text or icon becoming empty strings.
        navButton = if (p.isEmpty()) null else NavButton(
          text = str("text") ?: "",
          icon = str("icon") ?: "",
        )
        ok()
      }
      "setBadge" -> {
        val count = int("count") ?: throw ParamException("count required")
        // Zero is accepted, for example to clear a badge, while -1 is rejected; a string such as
        // "3" is not read as an int and counts as missing.
        if (count < 0) throw ParamException("count must be >= 0")
        account.apps.setBadge(app.appId, count)
        ok()
      }
      "launchMiniProgram" -> {
        val platform = p.str("platform")?.trim()
        // app_id must be 1 to 32 characters after trimming. path must be non-blank, at most 512
        // characters and must not start with "/", so "/pages/index" is rejected and "pages/index"
        // passes.
        val miniAppId = p.str("app_id")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 32 }
        val path = p.str("path")?.takeIf { it.isNotBlank() && it.length <= 512 && !it.startsWith("/") }
        val target = when {
          miniAppId == null || path == null -> null
          // original_id must start with "gh_" and be longer than 3 characters, so "gh_" alone is
          // rejected and yields the ParamException below.
          platform == "wechat" -> p.str("original_id")?.trim()
            ?.takeIf { it.isNotEmpty() && it.startsWith("gh_") && it.length > 3 && it.length <= 32 }
            ?.let { MiniProgramLaunch.Target.WeChat(miniAppId, it, path) }
          platform == "alipay" -> MiniProgramLaunch.Target.Alipay(miniAppId, path)
          else -> null
        }
          ?: throw ParamException("platform must be wechat or alipay; app_id (at most 32) and path (at most 512, not starting with /) required; wechat requires original_id (gh_…)")
        val gate = MiniProgramLauncher.gate
        // Only one launch at a time, and none before the gate's hold time has passed.
        val acquired = synchronized(gate) {
          if (gate.inFlight || gate.clock() < gate.holdUntil) false
          else {
            gate.inFlight = true
            true
          }
        }
        val result = if (!acquired) {
          JsResult.Err(1006, "another mini program launch is in progress")
        }
        else {
          // The gate is already taken here, so every exit path must release it.
          val launched = try {
            when (target) {
              is MiniProgramLaunch.Target.WeChat -> WeChat.launchMiniProgram(context, target.originalId, target.path)
              is MiniProgramLaunch.Target.Alipay -> MiniProgramLauncher.launchAlipay(context, target)
            }
          } catch (e: Throwable) {
            // A throwing launch still releases the gate, with false, before rethrowing; otherwise
            // inFlight would stay true and block every later launch.
            MiniProgramLauncher.gate.release(false)
            throw e
          }
          // release learns whether the launch answered Ok.
          gate.release(launched is JsResult.Ok)
          launched
        }
        // Only an Err with code 7017 also shows a toast, and its text is chosen by whether the
        // target was the alipay one.
        if (result is JsResult.Err && result.code == 7017) {
          toast = if (target is MiniProgramLaunch.Target.Alipay) "请先安装或升级支付宝" else "请先安装或升级微信"
        }
        result
      }
      "getUserInfo" -> getUserInfo()
      "getLocation" -> {
        val type = str("type") ?: "wgs84"
        if (type != "wgs84" && type != "gcj02") throw ParamException("type must be wgs84 or gcj02")
        val granted = web.ensure(
          listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
          "没有定位权限，可以在系统设置里开启", required = true,
        )
        if (!granted) JsResult.Err(7002, "location permission denied")
        else {
          // A null fix returns Err 1006 straight out of handle, skipping the ok builder.
          val fix = DeviceLocation.current(context, 10000L)
            ?: return JsResult.Err(1006, "location unavailable")
          // Coordinates are always read in wgs84 and converted only when gcj02 is asked for.
          val (lat, lng) = if (type == "gcj02") CardUi.wgs84ToGcj02(fix.latitude, fix.longitude)
          else fix.latitude to fix.longitude
          ok {
            put("latitude", lat)
            put("longitude", lng)
            put("accuracy", fix.accuracy)
            put("type", type)
          }
        }
      }
      "openLocation" -> {
        // Coordinates must be JSON numbers: a quoted "31.2" is dropped by the isString check and
        // leads to the ParamException.
        val lat = p.prim("latitude")?.takeIf { !it.isString }?.doubleOrNull
        val lng = p.prim("longitude")?.takeIf { !it.isString }?.doubleOrNull
        val name = str("name")
        val address = str("address")
        val type = str("type")
        // The point 0,0 is rejected, as are non-finite or out-of-range values. A missing type
        // means gcj02, wgs84 input is converted, and any other type gives null and so the
        // ParamException.
        val place = if (lat != null && lng != null && lat.isFinite() && lng.isFinite() &&
          lat in -90.0..90.0 && lng in -180.0..180.0 && (lat != 0.0 || lng != 0.0)
        ) {
          when (type ?: "gcj02") {
            "gcj02" -> lat to lng
            "wgs84" -> CardUi.wgs84ToGcj02(lat, lng)
            else -> null
          }?.let { (gcjLat, gcjLng) -> CardUi.forSending(Place(gcjLat, gcjLng, name ?: "", address ?: "")) }
        } else null
        location = place ?: throw ParamException("latitude / longitude out of range or type not gcj02 / wgs84")
        ok()
      }
      "vibrate" -> {
        // type "long" vibrates for 400 ms; any other value, or none, gives 15 ms.
        val duration = if (str("type") == "long") 400L else 15L
        // From Android S the default vibrator comes from VibratorManager; older versions use the
        // deprecated VIBRATOR_SERVICE.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
          @Suppress("DEPRECATION")
          context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        ok()
      }
      "chooseImage" -> chooseImage(p)
      "chooseVideo" -> chooseVideo(p)
      "previewImage" -> {
        val urls = strings("urls")
        if (urls.isEmpty()) throw ParamException("urls required")
        // The index is clamped into the list: with 3 urls, current 5 becomes 2 and -1 becomes 0.
        val current = (int("current") ?: 0).coerceIn(0, urls.lastIndex)
        preview = PreviewRequest(current, graph.fileBaseUrl, urls)
        ok()
      }
      "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(app, p)
      "getConversationInfo" -> {
        // A conversation that cannot be found is answered with Err 4000 rather than an exception.
        val cid = p.long("cid") ?: throw ParamException("cid required")
        conversationInfo(cid)?.let { JsResult.Ok(it.toJson()) }
          ?: JsResult.Err(4000, "conversation not found")
      }
      "chooseConversation" -> chooseConversation(p)
      "chooseContact" -> chooseContact(p)
      "chooseOrgMembers" -> chooseOrgMembers(p)
      "openConversation" -> openConversation(p)
      "openApp" -> openApp(p)
      "closeApp" -> {
        onClose()
        ok()
      }
      "makePhoneCall" -> {
        // "+86 10" passes, since it has 6 characters with 4 digits; "+- 1" fails the 3-digit
        // minimum even though its characters are allowed.
        val number = str("phone")?.trim()
          ?.takeIf { it.length in 3..20 && it.all { c -> c in '0'..'9' || c == '+' || c == '-' || c == ' ' } && it.count { c -> c in '0'..'9' } >= 3 }
          ?: throw ParamException("phone must be 3-20 characters of digits, +, - or spaces with at least 3 digits")
        // ACTION_DIAL only opens the dialer with the number filled in. NEW_TASK is added because
        // the intent is started from a Context that may not be an Activity.
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
          context.startActivity(intent)
          ok()
        }
        catch (_: ActivityNotFoundException) {
          toast = "这台设备不能打电话"
          JsResult.Err(1006, "no dialer")
        }
      }
      "scanCode" -> when(val outcome = run {
        val types = strings("types").ifEmpty { listOf("qr", "barcode") }
        val req = ScanRequest(types)
        // A pending scan is completed with null, so its waiting call answers as cancelled before
        // the new request takes over.
        scan?.takeIf { it !== req }?.result?.complete(null)
        scan = req
        awaitOrNull(req.result)
      }) {
        is ScanResult.Code -> JsResult.Ok(buildJsonObject {
          put("text", outcome.text)
          put("type", outcome.type)
        })
        ScanResult.PermissionDenied -> JsResult.Err(7002, "camera permission denied")
        // A null from awaitOrNull is treated the same as an explicit cancel.
        ScanResult.Cancelled, null -> cancelled()
      }
      "shareCard" -> shareCard(app, p)
      "wechatAuth" -> wechat { native -> native.auth(appId) }
      // Merchant transfer: the validated mch_id and package are handed on to WeChat.
      "requestMerchantTransfer" -> {
        // mch_id may be any JSON primitive and is trimmed, but package must be a JSON string of 1
        // to 1024 characters.
        val transfer = (p["mch_id"] as? JsonPrimitive)?.contentOrNull?.trim()
          ?.takeIf { it.isNotEmpty() }
          ?.let { mch ->
            (p["package"] as? JsonPrimitive)?.takeIf { it.isString }?.content
              ?.takeIf { it.isNotEmpty() && it.length <= 1024 }
              ?.let { WeChatPay.Transfer(mch, it) }
          }
          ?: throw ParamException("mch_id and package required, package at most 1024 characters")
        wechat { native -> native.requestMerchantTransfer(appId, transfer) }
      }
      "uploadFile" -> uploadFile(p)
      "sendMessage" -> sendMessage(p)
      else -> JsResult.Err(1000, "unknown api ${request.api}")
    }
  }

  /**
   * Thrown out of handle for missing or invalid params; its message states the rule that was
   * broken.
   */
  class ParamException(msg: String) : Exception(msg)
}
