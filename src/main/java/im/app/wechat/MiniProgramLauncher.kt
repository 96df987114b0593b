package im.app.wechat

import android.content.Context
import android.content.Intent
import android.net.Uri
import im.core.jsapi.JsResult
import im.core.jsapi.MiniProgramLaunch
import im.core.model.ImLog
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Launches Alipay mini programs on-device through the alipays:// scheme. */
object MiniProgramLauncher {

    // Launch gate clocked by the wall clock.
    val gate = MiniProgramLaunch.LaunchGate(System::currentTimeMillis)

    internal fun launchAlipay(context: Context, alipay: MiniProgramLaunch.Target.Alipay): JsResult {
        // URLEncoder uses form encoding, which turns a space into "+", so swapping in "%20" gives
        // plain percent-encoding; for example "pages/a b" becomes "pages%2Fa%20b".
        val encodedAppId = java.net.URLEncoder.encode(alipay.appId, "UTF-8").replace("+", "%20")
        val encodedPath = java.net.URLEncoder.encode(alipay.path, "UTF-8").replace("+", "%20")
        val uri = Uri.parse("alipays://platformapi/startapp?appId=$encodedAppId&page=$encodedPath")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a non-Activity
        // context.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val installed = try {
            // resolveActivity is the not-installed signal.
            val pm = context.packageManager
            // The ResolveInfoFlags overload exists only from API 33; older levels take the
            // int-flag form.
            val resolved = if (android.os.Build.VERSION.SDK_INT >= 33) {
                pm.resolveActivity(
                    intent,
                    android.content.pm.PackageManager.ResolveInfoFlags.of(
                        android.content.pm.PackageManager.MATCH_DEFAULT_ONLY.toLong()
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                pm.resolveActivity(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
            }
            resolved != null
        } catch (e: Exception) {
            ImLog.sink.log('W', "MiniProgram", "resolve alipay failed", e)
            null  // null ≠ false: unknown visibility must not be reported as not-installed
        }
        // Only an explicit false short-circuits here; null falls through to a real launch attempt.
        if (installed == false) return JsResult.Err(7017, "alipay not installed")
        return try {
            context.startActivity(intent)
            JsResult.Ok(buildJsonObject { put("launched", true) })
        } catch (e: android.content.ActivityNotFoundException) {
            // The handler can still be missing at launch time, for example when resolution threw
            // and was skipped.
            JsResult.Err(7017, "alipay not installed")
        } catch (e: SecurityException) {
            // A SecurityException is a launch fault, not "not installed".
            ImLog.sink.log('W', "MiniProgram", "start alipay failed", e)
            JsResult.Err(1006, "alipay launch failed")
        }
    }
}
