/*
 * The location picker (map with a centre pin, nearby places, keyword search, send or hand back the
 * chosen place) and the location viewer (the place on a map, the distance from the user, the
 * user's own position on request, and opening the place in an installed map app). Both are built
 * from the pieces beside this file: rememberMapView, startLocationPicker, CameraChangeListener,
 * loadNearbyPlaces, searchPlaces, LocationPickerListContent, LocationPickerSendButton,
 * sendLocation, LocationViewSetup and the locate effects.
 */
package im.app.ui.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.jk.im.R
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.chat.rememberMapGate
import im.app.ui.components.ActionSheet
import im.app.ui.components.FullScreenWindow
import im.app.ui.components.ImIcon
import im.app.ui.components.InlineEmpty
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SheetAction
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardUi
import im.core.presentation.MapApps
import im.core.presentation.Place
import im.core.protocol.LocationContent
import im.core.protocol.ProtocolJson
import im.core.sync.SendChain
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Moves the camera onto a point; a null zoom keeps the current one. */
fun moveTo(map: AMap, lat: Double, lng: Double, zoom: Float? = 16f, animate: Boolean = true) {
    val target = LatLng(lat, lng)
    // newLatLng moves only the target and keeps the current zoom, while newLatLngZoom sets both.
    // For example, moveTo(map, 31.2, 121.5) uses the default zoom of 16.
    val update = if (zoom == null) CameraUpdateFactory.newLatLng(target) else CameraUpdateFactory.newLatLngZoom(target, zoom)
    // animateCamera eases to the point and moveCamera jumps there at once; locateMe passes animate
    // = false, so it jumps.
    if (animate) map.animateCamera(update) else map.moveCamera(update)
}

/** Starts loading the places around a point into the list; [pinned] stays on top. */
fun loadNearby(
    scope: CoroutineScope,
    query: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    cityCode: androidx.compose.runtime.MutableState<String>,
    places: androidx.compose.runtime.MutableState<List<Place>>,
    selected: androidx.compose.runtime.MutableIntState,
    lat: Double,
    lng: Double,
    pinned: Place?,
) {
    // The flag is raised at once, before the coroutine starts, so the list can show its loading
    // state on the next frame. This function never clears it; loadNearbyPlaces gets the same flag.
    loading.value = true
    // The load runs in the caller's scope and is cancelled with it; the city code, places,
    // selection and loading states go to loadNearbyPlaces as they are.
    scope.launch { loadNearbyPlaces(context, lat, lng, pinned, cityCode, places, selected, loading) }
}

/** Locates the user once, centres the map there and loads the places around; a failed fix only tells. */
suspend fun locateMe(
    context: Context,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    me: androidx.compose.runtime.MutableState<Pair<Double, Double>?>,
    map: AMap,
    scope: CoroutineScope,
    query: androidx.compose.runtime.MutableState<String>,
    cityCode: androidx.compose.runtime.MutableState<String>,
    places: androidx.compose.runtime.MutableState<List<Place>>,
    selected: androidx.compose.runtime.MutableIntState,
) {
    // Loading is raised before the fix is requested, so the list shows progress while it waits.
    loading.value = true
    val loc = Amap.locateOnce(context, false)
    // When there is no fix, the flag is dropped here because no nearby load follows to take it
    // over; the map and the list stay as they were, and only the toast tells the user.
    if (loc == null) {
        loading.value = false
        Toasts.show("暂时无法获取你的位置，请稍后再试")
        return
    }
    // The fix is stored as the user's position before the map moves and the list reloads.
    me.value = loc.latitude to loc.longitude
    moveTo(map, loc.latitude, loc.longitude, animate = false)
    // A null pinned means no place is held at the top of the new list.
    loadNearby(scope, query, loading, context, cityCode, places, selected, loc.latitude, loc.longitude, null)
}

/** Whether fine or coarse location is granted. */
fun Context.locationViewScreenHasPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Locates the user for the viewer: stores the distance to [place] and hands the fix to
 * [onLocated]; [quiet] keeps a failure silent (the automatic locate on opening).
 */
internal suspend fun locationViewLocateMe(
    context: Context,
    place: Place,
    distance: androidx.compose.runtime.MutableState<*>,
    quiet: Boolean,
    onLocated: Function2<*, *, *>,
) {
    // This function never touches a loading flag; the caller keeps track of whether a locate is
    // running.
    val loc = Amap.locateOnce(context, false)
    if (loc == null) {
        // A quiet call ends here with no message and leaves distance unchanged.
        if (!quiet) Toasts.show("暂时无法获取你的位置，请稍后再试")
        return
    }
    // The casts assume the caller passes a MutableState<Double?> and a (Double, Double) -> Unit,
    // as LocationViewScreen's distance and showMe are. The distance is written before the callback
    // runs.
    @Suppress("UNCHECKED_CAST")
    (distance as androidx.compose.runtime.MutableState<Double?>).value =
        CardUi.distanceMeters(loc.latitude, loc.longitude, place.latitude, place.longitude)
    @Suppress("UNCHECKED_CAST")
    (onLocated as (Double, Double) -> Unit)(loc.latitude, loc.longitude)
}

/** Uploads the map snapshot and queues the location message in the conversation. */
internal suspend fun sendRequest(account: AccountSession, cid: Long, file: File, place: Place) {
    // The snapshot is uploaded as an image/jpeg under its own file name; the message is built and
    // queued only after upload returns its URL.
    val url = SendChain(account.db).upload(account.fileApi, account.objectStorage, "image", file, file.name, "image/jpeg") {}
    // The location body holds the coordinates, the place name, the address and the snapshot URL,
    // encoded with the protocol's serializer.
    val content = ProtocolJson.encodeToJsonElement(
        LocationContent.serializer(),
        LocationContent(place.latitude, place.longitude, place.name, place.address, url),
    )
    // The message is queued under the "location" type, with an empty string and 0 as the last two
    // arguments.
    account.client.sendQueue.enqueueAttachment(cid, "location", content, "", 0L)
}

/** One place in the picker's list: name, distance and address; [active] marks the chosen one. */
@Composable
fun PlaceRow(place: Place, active: Boolean, distance: String?, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(onClick = onClick)
            .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text all the width the check mark does not use, so the check stays
        // at the end.
        Column(Modifier.weight(1f)) {
            Text(place.name, color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line joins whatever exists of the distance and the address with " | ".
            // For example, "120m" and "X Road" give "120m | X Road"; no distance and an empty
            // address give "", and then the line is not drawn.
            val sub = listOfNotNull(distance, place.address.ifEmpty { null }).joinToString(" | ")
            if (sub.isNotEmpty()) {
                Text(sub, color = colors.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only the chosen row draws the check; other rows leave the end empty.
        if (active) ImIcon(R.drawable.ic_check, colors.accent, 20.dp)
    }
}

/**
 * Picks a place on the map. With [onPick] the place is handed back; otherwise it is sent to
 * conversation [cid] as a location message with a map snapshot.
 */
@Composable
fun LocationPickerScreen(
    account: AccountSession,
    cid: Long,
    media: MediaFiles,
    onBack: () -> Unit,
    onPick: ((Place) -> Unit)? = null,
) {
    val context = LocalContext.current
    val colors = LocalImColors.current
    // view is the map view placed by AndroidView below; map is its AMap, which moveTo and every
    // helper here receives.
    val view = rememberMapView()
    val map = view.map
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // places is the nearby list and selected is an index into it; -1 means nothing is chosen yet.
    val places = remember { mutableStateOf<List<Place>>(emptyList()) }
    val selected = remember { mutableIntStateOf(-1) }
    val query = remember { mutableStateOf("") }
    // loading starts true, so the first frame shows the loading state before any list has arrived.
    val loading = remember { mutableStateOf(true) }
    val cityCode = remember { mutableStateOf("") }
    val me = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val keyword = remember { mutableStateOf("") }
    // results stays null until a search produces a list; while a search is active, null shows the
    // loading state.
    val results = remember { mutableStateOf<List<Place>?>(null) }
    val searchFailed = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    // After the permission dialog, one granted permission (fine or coarse) is enough to locate the
    // user.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) {
            scope.launch { locateMeAfterPermission(context, loading, me, map, scope, query, cityCode, places, selected) }
        } else {
            // Without location the list follows the map centre.
            val centre = map.cameraPosition.target
            // With nothing granted, the nearby list is loaded around the map's current camera
            // target instead.
            loadNearby(scope, query, loading, context, cityCode, places, selected, centre.latitude, centre.longitude, null)
        }
    }
    // Runs once when the screen enters composition; it gets the permission launcher and every
    // shared state.
    LaunchedEffect(Unit) {
        startLocationPicker(focus, keyboard, map, context, permission, places, selected, scope, query, loading, cityCode, me)
    }
    // A new keyword cancels the running search effect and starts another with the new text.
    LaunchedEffect(keyword.value) { searchPlaces(map, context, keyword, searchFailed, results, cityCode) }
    // Any non-blank keyword switches the lower list from nearby places to search results.
    val searching = keyword.value.isNotBlank()

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("位置", onBack, actions = {
            LocationPickerSendButton(onPick, scope, map, media, account, cid, onBack, sending, selected, places)
        })
        // The map and the list each take weight 1, so they split evenly the height left after the
        // bar and the search field.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            AndroidView({ view }, Modifier.fillMaxSize())
            // Lifting the pin by half its height puts its bottom edge on the map centre, which is
            // the camera target the list follows.
            MapPin(Modifier.align(Alignment.Center).offset(y = -MAP_PIN_HEIGHT / 2))
            Box(
                Modifier.align(Alignment.BottomEnd).padding(16.dp).size(40.dp).clip(CircleShape)
                    .background(colors.surface).clickable {
                        // The locate button runs locateMeInScope with the same shared states.
                        scope.launch { locateMeInScope(context, loading, me, map, scope, query, cityCode, places, selected) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                ImIcon(R.drawable.ic_location_on, colors.text, 20.dp)
            }
        }
        // Each keystroke changes keyword, which restarts the search effect above.
        SearchField(keyword.value, { keyword.value = it }, "搜索地点", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        Box(Modifier.fillMaxWidth().weight(1f)) {
            val list = if (searching) results.value else places.value
            when {
                // The loading state shows for a search with no results yet, or for a nearby load
                // that has nothing listed so far. A reload over rows already listed keeps those
                // rows: searching false, loading true and five places still shows the five.
                list == null || (!searching && loading.value && list.isEmpty()) -> LoadingState()
                // An empty list reads as a network failure only after a failed search; every other
                // empty list says that nothing was found nearby.
                list.isEmpty() -> InlineEmpty(if (searching && searchFailed.value) "网络不可用，请稍后再试" else "附近没有找到地点")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    LocationPickerListContent(
                        list, searching, focus, map, scope, context, me, selected, keyword, results, places, query,
                        loading, cityCode,
                    )
                }
            }
        }
    }
}

/**
 * Shows one place on the map with its name, address and distance; the locate button shows the
 * user's own position and "导航" offers the installed map apps.
 */
@Composable
fun LocationViewScreen(place: Place, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalImColors.current
    val view = rememberMapView()
    val map = view.map
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The pin size is turned into whole pixels for LocationViewSetup.
    val pinWidth = with(density) { MAP_PIN_WIDTH.roundToPx() }
    val pinHeight = with(density) { MAP_PIN_HEIGHT.roundToPx() }
    // distance stays null until a locate succeeds, and the distance line is drawn only after that.
    val distance = remember { mutableStateOf<Double?>(null) }
    // locating is raised on a tap and handed to LocationViewLocating; while it is true, further
    // taps do nothing.
    val locating = remember { mutableStateOf(false) }
    // A non-null apps opens the action sheet, and setting it back to null closes it.
    var apps by remember { mutableStateOf<List<MapApps.Target>?>(null) }
    // Turns on the map's own-position layer once the user has been located.
    val showMe = remember(map) {
        { _: Double, _: Double ->
            map.setMyLocationStyle(MyLocationStyle().myLocationType(0).showMyLocation(true))
            map.setMyLocationEnabled(true)
        }
    }
    // After the permission dialog, the user is located only if something was granted; a refusal
    // does nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) scope.launch { LocationViewPermissionLocate(showMe, context, place, distance)(this) }
    }
    // Keyed on place, so showing another place runs the setup again; the setup gets the pin size
    // in pixels, showMe and distance.
    LaunchedEffect(place) { LocationViewSetup(place, map, context, pinWidth, pinHeight, showMe, distance)(this) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("位置", onBack)
        Box(Modifier.fillMaxWidth().weight(1f)) {
            AndroidView({ view }, Modifier.fillMaxSize())
            Box(
                Modifier.align(Alignment.BottomEnd).padding(16.dp).size(40.dp).clip(CircleShape)
                    .background(colors.surface).clickable {
                        // Taps are ignored while a locate is running.
                        if (!locating.value) {
                            // With permission, the locate starts at once. Without it, the dialog
                            // asks for fine and coarse together, and a grant carries on in the
                            // launcher above.
                            if (context.locationViewScreenHasPermission()) {
                                locating.value = true
                                scope.launch { LocationViewLocating(showMe, map, context, place, distance, locating)(this) }
                            } else {
                                permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                ImIcon(R.drawable.ic_location_on, colors.text, 20.dp)
            }
        }
        Row(Modifier.fillMaxWidth().padding(PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The heading falls back to the address when the name is empty, and the address
                // line is then skipped so it does not appear twice. For example, name "" and
                // address "A St" show only "A St", as the heading.
                Text(place.name.ifEmpty { place.address }, color = colors.text, style = ImType.head, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (place.address.isNotEmpty() && place.name.isNotEmpty()) {
                    Text(place.address, color = colors.text3, style = ImType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The distance in metres is formatted by CardUi.distanceText.
                distance.value?.let { Text("距你 ${CardUi.distanceText(it)}", color = colors.text3, style = ImType.caption) }
            }
            PrimaryButton("导航", {
                // The installed apps are checked again on every tap, so an app added or removed
                // since the screen opened is counted correctly.
                val installed = mapAppsFor(context, place)
                if (installed.isEmpty()) Toasts.show("手机上没有安装高德、百度或腾讯地图") else apps = installed
            })
        }
    }
    apps?.let { list ->
        ActionSheet({ apps = null }, list.map { target ->
            SheetAction(target.label.orEmpty()) {
                // The sheet closes before the launch, so it is gone whether the app opens or not.
                apps = null
                // setPackage keeps the link in the chosen app; an app gone meanwhile ends in the toast.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(target.uri)).setPackage(target.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }.onFailure { Toasts.show("打不开" + target.label) }
            }
        })
    }
}

/** The map apps installed here, each with a route link to [place]. */
private fun mapAppsFor(context: Context, place: Place): List<MapApps.Target> {
    // The app name and the place name go through CardUi.enc before they are put into the links;
    // the coordinates go in as plain Double text.
    val appName = CardUi.enc(context.getString(R.string.app_name))
    val name = CardUi.enc(place.name)
    val lat = place.latitude
    val lng = place.longitude
    // The three targets always come in this order, and each link names its own parameters; the
    // Baidu link declares the coordinates as gcj02. The filter keeps a target only when
    // getPackageInfo succeeds for its package, and a missing package throws and drops the target.
    return listOf(
        MapApps.Target("高德地图", "com.autonavi.minimap", "amapuri://route/plan/?dlat=$lat&dlon=$lng&dname=$name&dev=0&t=0&sourceApplication=$appName"),
        MapApps.Target("百度地图", "com.baidu.BaiduMap", "baidumap://map/direction?destination=name:$name|latlng:$lat,$lng&coord_type=gcj02&mode=driving&src=$appName"),
        MapApps.Target("腾讯地图", "com.tencent.map", "qqmap://map/routeplan?type=drive&to=$name&tocoord=$lat,$lng&referer=$appName"),
    ).filter { runCatching { context.packageManager.getPackageInfo(it.packageName!!, 0) }.isSuccess }
}

/**
 * The viewer over the current page in a full-screen window, opened once the map privacy terms
 * are accepted; declining closes it.
 */
@Composable
fun LocationViewOverlay(place: Place, onBack: () -> Unit) {
    // ready turns true only through the gate's accept callback; until then the overlay draws
    // nothing.
    var ready by remember { mutableStateOf(false) }
    val gate = rememberMapGate({ ready = true }, onBack)
    // Keyed on Unit, so the block returned by LocationViewOverlayGate(gate) runs once, when the
    // overlay enters composition.
    LaunchedEffect(Unit, LocationViewOverlayGate(gate))
    // The viewer opens in a full-screen window only after the terms are accepted, and closing the
    // window calls onBack.
    if (ready) FullScreenWindow(onBack) { LocationViewScreen(place, onBack) }
}
