/*
 * Drives QR scanning end to end. qrPng renders a code with ZXing into a 300×300 PNG. scanPhoto
 * signs in, walks to the scanner's album entry, refuses media access if asked, and returns the PNG
 * as the system picker's result. Each test then checks the page the decoded text leads to and the
 * store change that follows confirming. Seeding is done in the shared store under its lock, and
 * one test calls the server's HTTP API directly to obtain a user's QR text.
 */
package im.app.ui.scan

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import im.app.ParkedJobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.idle
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.Account
import im.stub.server.Tenant
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Scanning from the program's start: a code read from a photo, and what it leads to. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanJobsTest : ParkedJobsTest() {
    /**
     * Re-reads the current server's store on each access; reads and writes hold its lock.
     */
    private val store get() = TestServer.server.store

    /** A PNG of the QR code of [text]. */
    private fun qrPng(text: String): File {
        // Encodes text into a 300×300 bit matrix, where true cells are dark modules.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Pixel index it maps to x = it % 300 and y = it / 300 (row-major, stride 300). For
        // example, index 301 is x 1, y 1. Set bits become black, the rest white.
        bmp.setPixels(IntArray(300 * 300) { if (m[it % 300, it / 300]) Color.BLACK else Color.WHITE }, 0, 300, 0, 0, 300, 300)
        // Always writes qr.png in the cache dir, so each call overwrites the previous code.
        return File(app().cacheDir, "qr.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Signs [phone] in, starts the program at MainActivity and scans a photo of the QR code of [text] from the album. */
    private fun scanPhoto(phone: String, text: String): View {
        val png = qrPng(text)
        // Signs in before the activity is built, so it starts on the signed-in home.
        signIn(phone)
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView
        waitFor { "通讯录" in texts(decor) }
        click(decor, "通讯录")
        click(decor, "新的朋友")
        waitFor { "添加好友" in texts(decor) }
        click(decor, "添加好友")
        click(decor, "扫一扫")
        waitFor { "相册" in texts(decor) }
        click(decor, "相册")
        // The album asks for photo access, which is refused; the system photo picker needs none.
        waitFor { "用系统相册选择" in texts(decor) || shadowOf(main).lastRequestedPermission?.requestedPermissions?.any { it.startsWith("android.permission.READ_MEDIA") } == true }
        if ("用系统相册选择" !in texts(decor)) {
            val ask = shadowOf(main).lastRequestedPermission
            // Answers that request with every permission denied, which makes the system-picker
            // fallback appear.
            main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitFor { "用系统相册选择" in texts(decor) }
        click(decor, "用系统相册选择")
        val pick = shadowOf(main).nextStartedActivityForResult
        // Hands the PNG back as the picker's chosen file.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        return decor
    }

    @Test
    fun aGroupCodeScannedFromAPhotoJoinsTheGroup() {
        val (g, dave) = synchronized(store) {
            val alice = store.users.values.first { it.phone == "13800000001" }.id
            val bob = store.users.values.first { it.phone == "13800000002" }.id
            val g = store.social.createGroup(alice, "扫码群", listOf(bob))
            store.social.groupQr["g-scan"] = g.id to alice
            g to store.users.values.first { it.phone == "13800000004" }.id
        }
        val decor = scanPhoto("13800000004", "imqr://group/g-scan")
        // The code leads to the group's join page.
        waitFor { texts(decor).containsAll(listOf("扫码群（2）", "张三 邀请你加入群聊")) }
        click(decor, "加入群聊")
        // Joining is confirmed once the scanning user is in the group's members.
        waitFor { synchronized(store) { dave in g.members } }
    }

    @Test
    fun aPersonsCodeScannedFromAPhotoOpensTheirProfileForAFriendRequest() {
        // 冯十二 of another company shows his QR code: his app asks the stand-in for it.
        val feng = synchronized(store) {
            // A new account and user in a separate new tenant, so he is not already a contact of
            // the scanning user.
            val a = Account(store.id(), "13900000012", "pass1234").also { store.accounts[it.id] = it }
            store.newUser(a, Tenant(store.id(), "外部公司", "T9012", 1).also { store.tenants[it.id] = it }, "冯十二", 0)
        }
        // POSTs JSON to a /api/v1 path, with a bearer token when given, and returns the response's
        // "data" object. getValue throws if it is missing.
        fun post(path: String, body: String, token: String? = null) = OkHttpClient().newCall(
            Request.Builder().url("${TestServer.server.url}/api/v1$path").apply { token?.let { header("Authorization", "Bearer $it") } }
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { Json.parseToJsonElement(it.body.string()).jsonObject.getValue("data").jsonObject }
        // Logs in as the new user to get an access token for the QR request.
        val token = post("/auth/login", """{"phone":"13900000012","password":"pass1234","device_id":"feng-1"}""").getValue("access_token").jsonPrimitive.content
        // The QR text is whatever the server issues, so the scan uses the app's real code format.
        val qr = post("/users/me/qrcode", "{}", token).getValue("qr_text").jsonPrimitive.content
        val decor = scanPhoto("13800000003", qr)
        // The code leads to his profile.
        waitFor { texts(decor).containsAll(listOf("冯十二", "加为好友")) }
        click(decor, "加为好友")
        waitFor { "完成" in texts(decor) }
        click(decor, "完成")
        val carol = synchronized(store) { store.users.values.first { it.phone == "13800000003" }.id }
        // A friend request from the scanning user to him must reach the store.
        waitFor { synchronized(store) { store.social.requests.values.any { it.from == carol && it.to == feng.id } } }
    }
}
