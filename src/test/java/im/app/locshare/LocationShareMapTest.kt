/*
 * Checks three parts of location sharing under Robolectric with a plain Application: fitCamera's
 * framing of member spots on the map, which waits until the map has loaded, the name chain of
 * OverrideNameResolver over LocationShareNameResolver, and Amap.locateOnce driven by the location
 * client's settable fix. AMapLocationClient.fix is static, so clearFix resets it after each test
 * and no later test sees it.
 */
package im.app.locshare

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.TextureMapView
import im.app.ui.location.Amap
import im.core.model.Friend
import im.core.model.User
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationShareMapTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun clearFix() {
        // Runs after each test so a fix set by one test cannot answer another's locate.
        AMapLocationClient.fix = null
    }

    @Test
    fun cameraCentresOnOneSpotThenFramesAllOnce() {
        val map = TextureMapView(app).map
        val loaded = mutableStateOf(false)
        // fitted counts the camera moves fitCamera has made; loaded gates whether it may move at
        // all.
        val fitted = mutableStateOf(0)
        val one = mapOf(1L to Spot(31.0, 121.0, -1.0))
        // Nothing moves before the map has loaded.
        fitCamera(one, 1L, map, 1f, loaded, fitted)
        // With loaded still false, fitCamera leaves fitted at 0.
        assertEquals(0, fitted.value)
        loaded.value = true
        fitCamera(one, 1L, map, 1f, loaded, fitted)
        // One spot: the camera centres on it at zoom 16 and fitted becomes 1.
        assertEquals(1, fitted.value)
        assertEquals(31.0, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(16f, map.cameraPosition.zoom)
        // A second member frames both spots: the camera goes to the middle of the box.
        val two = one + (2L to Spot(33.0, 123.0, -1.0))
        // Spots (31,121) and (33,123) span a box whose centre is (32,122); the second fit raises
        // fitted to 2.
        fitCamera(two, 1L, map, 1f, loaded, fitted)
        assertEquals(2, fitted.value)
        assertEquals(32.0, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(122.0, map.cameraPosition.target.longitude, 1e-9)
    }

    @Test
    fun namesPreferOverrideThenRemarkThenUserName() {
        // Friend 5 has a remark; friend 6 has only a blank remark, and user 6 has a name.
        val friends = mutableStateOf(mapOf(5L to Friend(5L, "老王", 0L), 6L to Friend(6L, "  ", 0L)))
        val users = mutableStateOf(mapOf(6L to user(6L, "Ann")))
        // The override map is consulted first, then the friend remarks, then the user names.
        val names = OverrideNameResolver(linkedMapOf(1L to "我"), LocationShareNameResolver(friends, users))
        assertEquals("我", names.name(1L))
        assertEquals("老王", names.name(5L))
        // A blank remark counts as none.
        assertEquals("Ann", names.name(6L))
        // An id known nowhere falls back to 用户 followed by the id, so 7 gives 用户7.
        assertEquals("用户7", names.name(7L))
    }

    @Test
    fun oneShotLocateGivesTheFixOrNullOnAnError() = runBlocking {
        // No fix set: the location client reports an error and the locate yields null.
        val none = async(start = CoroutineStart.UNDISPATCHED) { Amap.locateOnce(app, false) }
        // UNDISPATCHED runs locateOnce at once up to its first suspension; idling the main looper
        // then delivers the client's result.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(none.await())
        // With a fix set, the same locate returns that fix's coordinates.
        AMapLocationClient.fix = AMapLocation("gps").apply { latitude = 31.2; longitude = 121.5 }
        val found = async(start = CoroutineStart.UNDISPATCHED) { Amap.locateOnce(app, false) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(31.2, found.await()!!.latitude, 1e-9)
    }

    /**
     * Builds a User with the given id and name and empty or zero values for every other field.
     */
    private fun user(id: Long, name: String) =
        User(id, name, "", "", "", "", 0L, 1, 0L, 0, "", 0, "", "", "", 1, 0L, "", 0, null)
}
