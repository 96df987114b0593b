/*
 * Robolectric tests of locations in a chat, driven through the Compose semantics tree from the
 * conversation list. Before each test, the location and notification permissions are granted, and
 * the location client and search settings are given a fixed position and one nearby place through
 * static fields. Those fields are reset after each test. Each test seeds the chat with "李四", opens
 * it, and goes through the input bar's "更多" panel to "位置". Each one then checks the server store:
 * a sent location message, a received location opened on the map, or a live share that starts a
 * foreground service and is then left.
 */
package im.app.ui.location

import android.Manifest
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import androidx.startup.InitializationProvider
import im.app.JobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.idle
import im.app.locshare.LocationShareService
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.Conv
import im.stub.server.o
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Locations in a conversation from the program's start: pick and send one, view one, share live location. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationJobsTest : JobsTest() {
    private val store get() = TestServer.server.store

    /** The phone is at People's Square, with one place nearby. */
    @Before
    fun placeThePhone() {
        // Granted up front, so no system permission prompt stands in the way. The app's own "同意"
        // dialog is separate and is still answered below.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // A static fix is seen by every location client in the process, which is why clear()
        // resets it.
        AMapLocationClient.fix = AMapLocation("gps").apply { latitude = 31.2304; longitude = 121.4737 }
        // The single place lies close to the fix, so the picker's list holds exactly this one
        // entry.
        ServiceSettings.places = arrayListOf(PoiItem("p1", LatLonPoint(31.2306, 121.4739), "人民广场", "黄浦区人民大道"))
    }

    @After
    fun clear() {
        // Reset so that later tests in the same process start with no fix and no places.
        AMapLocationClient.fix = null
        ServiceSettings.places = ArrayList()
    }

    /** Signs 张三 in, lets [seed] post to his chat with 李四, then opens it from the conversation list. */
    private fun openChat(seed: (conv: Conv, peer: Long) -> Unit): Triple<View, Conv, Long> {
        val me = signIn().userId
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" }.id }
        // Seeded under the store's lock and before the activity is built, so the chat opens with
        // the message already in it.
        val conv = synchronized(store) { store.single(me, peer).also { seed(it, peer) } }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        return Triple(decor, conv, me)
    }

    /** The input bar's "more" panel, then its location item. */
    private fun locationSheet(decor: View) {
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" } }
        // The "更多" button is found by its click label. Idling lets the panel compose before "位置"
        // is clicked.
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        click(decor, "位置")
    }

    @Test
    fun aPickedPlaceIsSentAsALocationMessage() {
        val (decor, conv, me) = openChat { c, peer -> store.post(c, peer, "text", o("text" to "你在哪")) }
        waitFor { "你在哪" in texts(decor) }
        locationSheet(decor)
        click(decor, "发送位置")
        // Choosing to send a location shows the app's consent dialog, which must be accepted
        // before the nearby places load.
        click(decor, "同意")
        waitFor { "人民广场" in texts(decor) }
        click(decor, "人民广场")
        click(decor, "发送")
        // Success is judged on the server: a location message from this user whose content names
        // the picked place.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == me && it.type == "location" && "人民广场" in it.content.toString() } } }
    }

    @Test
    fun aLocationMessageOpensOnTheMap() {
        val (decor, _, _) = openChat { c, peer ->
            store.post(c, peer, "location", o("latitude" to 31.2397, "longitude" to 121.4998, "name" to "外滩", "address" to "中山东一路"))
        }
        waitFor { "外滩" in texts(decor) }
        click(decor, "外滩")
        // The map page may first ask for consent, so either screen is awaited and "同意" is clicked
        // only when it shows.
        waitFor { "导航" in texts(decor) || "同意" in texts(decor) }
        if ("同意" in texts(decor)) click(decor, "同意")
        waitFor { texts(decor).containsAll(listOf("导航", "中山东一路")) }
    }

    @Test
    fun liveLocationIsSharedInAConversationAndLeft() {
        // The host installs the app's startup provider, which starts the process lifecycle the share's service waits for.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jk.im.androidx-startup")
        val (decor, conv, me) = openChat { c, peer -> store.post(c, peer, "text", o("text" to "看看你到哪了")) }
        waitFor { "看看你到哪了" in texts(decor) }
        locationSheet(decor)
        click(decor, "共享实时位置")
        // Re-reads the store on each call. It returns this conversation's share with status 1, or
        // null until one exists.
        val share = { synchronized(store) { store.live.shares.values.firstOrNull { it.cid == conv.cid && it.status == 1 } } }
        waitFor { share()?.members?.containsKey(me) == true }
        // The map opens over the chat, and the share runs in the foreground service with its notification.
        waitFor { "结束共享" in texts(decor) }
        // The intent the app started is reused to build the service, so onStartCommand sees the
        // same extras the app sent.
        val started = shadowOf(app()).nextStartedService
        assertEquals(LocationShareService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(LocationShareService::class.java, started).create().startCommand(0, 1).get()
        // The foreground notification must be posted under the id the service uses.
        assertEquals(170001, shadowOf(service).lastForegroundNotificationId)
        // Leaving ends our part in the share.
        val s = share()!!
        click(decor, "结束共享")
        waitFor { synchronized(store) { !s.members.containsKey(me) } }
    }
}
