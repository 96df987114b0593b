/*
 * The live location share's UI: the starter a chat uses to begin sharing (permissions first, a
 * confirm when a share already runs elsewhere), the banner above a chat while its members share,
 * the map window over the app with every member's marker, and the host that opens that window
 * while the map is open or when the share's notification asks for it.
 */
package im.app.locshare

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.AskDialog
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SmallButton
import im.app.ui.components.Toasts
import im.app.ui.location.rememberMapView
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.LocationShareBar
import im.core.presentation.NameResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Loads an avatar into a bitmap of about [size] pixels; null when it cannot be loaded. */
internal suspend fun loadAvatar(context: Context, url: String, size: Int): Bitmap? {
    // Hardware bitmaps are turned off so the decoded result is a software bitmap whose pixels can
    // be read and drawn onto a Canvas; size() keeps the decode near the requested pixel size
    // instead of the source size.
    val request = ImageRequest.Builder(context).data(url).size(size).allowHardware(false).build()
    val result = SingletonImageLoader.get(context).execute(request)
    // Any non-success result fails the cast, so a failed load returns null rather than throwing.
    return (result as? SuccessResult)?.image?.toBitmap()
}

/**
 * Joins the share of chat [cid] unless a join is already running; [busyAsk] receives the chat
 * when the server wants a confirm before replacing the share that runs elsewhere.
 */
fun rememberLocationShareStarterRun(
    session: AccountSession,
    busy: MutableState<*>,
    manager: LocationShareManager,
    busyAsk: MutableState<*>,
    cid: Long,
    replace: Boolean,
) {
    // Although named like a composable, this is a plain function that the composables below call
    // from click and permission callbacks.
    @Suppress("UNCHECKED_CAST")
    val running = busy as MutableState<Boolean>
    // While a join is running, a second call is dropped, not queued. Because the flag is set
    // before the launch, a double tap in the same frame also stops here.
    if (running.value) return
    running.value = true
    @Suppress("UNCHECKED_CAST")
    session.scope.launch(Dispatchers.Main) {
        // The launch runs on the main dispatcher because it receives the Compose states busyAsk
        // and running, which are written on the main thread.
        locationShareStarterRun(manager, cid, replace, busyAsk as MutableState<Long?>, running)
    }
}

/**
 * Permissions, the join and the replace confirm behind one call: fine location is required, and on
 * Android 13 and later the notification permission is asked for before the share starts.
 */
@Composable
private fun rememberLocationShareJoin(session: AccountSession): (Long, Boolean) -> Unit {
    val context = LocalContext.current
    val manager = session.locationShares
    // target and replacing keep the requested chat and the replace flag across the permission
    // dialogs, because the launcher callbacks only receive grant results.
    val target = remember { mutableStateOf(0L) }
    val replacing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val busyAsk = remember { mutableStateOf<Long?>(null) }
    // This callback ignores the grant result. With cid 42 and notifications denied on API 34, the
    // join of 42 still runs, just without the permission.
    val notify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        rememberLocationShareStarterRun(session, busy, manager, busyAsk, target.value, replacing.value)
    }
    // proceed checks fine location again, so a user who grants only coarse location gets the toast
    // and no join.
    val proceed = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // POST_NOTIFICATIONS exists only from API 33, so older devices skip straight to the
            // join.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                notify.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                rememberLocationShareStarterRun(session, busy, manager, busyAsk, target.value, replacing.value)
            }
        } else {
            Toasts.show("需要位置权限才能共享实时位置")
        }
    }
    // Like notify, this callback ignores the result and relies on proceed's own check of fine
    // location.
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { proceed() }
    // A chat id of 0 counts as no pending confirm, the same as null.
    busyAsk.value?.takeIf { it != 0L }?.let { askCid ->
        AskDialog(
            "共享实时位置",
            "你正在其他会话里共享位置，要结束那边并在这里共享吗？",
            "共享",
            {
                busyAsk.value = null
                // On confirm, the chat from busyAsk replaces the stored target and the join is
                // retried with replace set to true.
                target.value = askCid
                replacing.value = true
                proceed()
            },
            { busyAsk.value = null },
        )
    }
    // The returned lambda is keyed only on context, so callers get a stable function. It reads the
    // latest values of target and replacing through their states.
    return remember(context) {
        { cid, replace ->
            target.value = cid
            replacing.value = replace
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                proceed()
            } else {
                location.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
    }
}

/** The chat's "share live location" action: starts sharing in the given chat. */
@Composable
fun rememberLocationShareStarter(session: AccountSession): (Long) -> Unit {
    val join = rememberLocationShareJoin(session)
    // The starter always passes replace as false. A share that runs elsewhere therefore goes
    // through the busyAsk confirm above.
    return remember(join) { { cid -> join(cid, false) } }
}

/**
 * The bar above chat [cid] while some of its members share their location: tapping opens the map
 * when we share here, else asks to join (or to move our share here from another chat).
 */
@Composable
fun LocationShareBanner(session: AccountSession, cid: Long, resolver: NameResolver) {
    val colors = LocalImColors.current
    val manager = session.locationShares
    val board by manager.board.collectAsState()
    val active by manager.active.collectAsState()
    val join = rememberLocationShareJoin(session)
    val asking = remember { mutableStateOf<Any?>(null) }
    // The refresh restarts whenever the banner is shown for a different chat.
    LaunchedEffect(cid) { bannerRefresh(manager, cid) }
    // Without a board entry for this chat the banner draws nothing, and neither of its dialogs can
    // appear.
    val share = board[cid] ?: return
    val mine = active?.share?.cid == cid
    val bar = LocationShareBar(
        when {
            // When the share is ours, the member count is shown even if we are the only member.
            // For others, one member is named and three members read as 3人正在共享实时位置.
            mine -> "你正在共享实时位置（${share.members.size}人）"
            share.members.size == 1 -> "${resolver.name(share.members[0].userId)}正在共享实时位置"
            else -> "${share.members.size}人正在共享实时位置"
        },
        when {
            mine -> LocationShareBar.Tap.OPEN_MAP
            // We share in another chat, so joining here means taking over that share.
            active != null -> LocationShareBar.Tap.ASK_TAKE_OVER
            else -> LocationShareBar.Tap.ASK_JOIN
        },
    )
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp).background(colors.surfaceSoft).clickable {
            // Only OPEN_MAP acts at once. Any other tap is stored in asking, and the matching
            // dialog below is shown.
            if (bar.tap == LocationShareBar.Tap.OPEN_MAP) manager.openMap() else asking.value = bar.tap
        }.padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(R.drawable.ic_location_on, colors.accent, 16.dp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the text take the space between the two fixed icons and end in an
        // ellipsis instead of pushing the chevron out.
        Text(bar.text, Modifier.weight(1f), color = colors.text2, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        ImIcon(R.drawable.ic_chevron_right, colors.text4, 16.dp)
    }
    // asking is typed Any?, so values that are not one of the two ask taps fall into the empty
    // branch.
    when (asking.value) {
        LocationShareBar.Tap.ASK_JOIN -> AskDialog(
            "共享实时位置",
            "加入后，会话中的成员都能看到你的实时位置",
            "加入",
            { asking.value = null; join(cid, false) },
            { asking.value = null },
        )
        LocationShareBar.Tap.ASK_TAKE_OVER -> AskDialog(
            "共享实时位置",
            "你正在其他会话里共享位置，要结束那边并加入这里吗？",
            "加入",
            { asking.value = null; join(cid, true) },
            { asking.value = null },
        )
        else -> {}
    }
}

/**
 * Opens the map window while the share's map is open; a tap on the share's notification (the
 * service's pending request) opens it too.
 */
@Composable
fun LocationShareMapHost(session: AccountSession) {
    val manager = session.locationShares
    val open by manager.mapOpen.collectAsState()
    // The State object itself, not its value, is passed to mapHostOpen. The effect restarts each
    // time the pending request changes.
    val openMapReq = LocationShareService.pendingOpenMap.collectAsState()
    LaunchedEffect(openMapReq.value) { mapHostOpen(manager, openMapReq) }
    // The window is composed only while mapOpen is true. Setting it to false removes MapWindow,
    // whose dispose closes the dialog.
    if (open) MapWindow({ manager._mapOpen.value = false }) { MapPage(session) }
}

/**
 * A window over the whole app hosting [content] in the caller's composition; back goes to
 * [onBack]'s latest value.
 */
@Composable
fun MapWindow(onBack: () -> Unit, content: @Composable () -> Unit) {
    val view = LocalView.current
    val parent = rememberCompositionContext()
    // The latest content lambda is kept in state and read inside setContent, so the dialog
    // recomposes with new content without being recreated.
    val current = remember { mutableStateOf(content) }
    current.value = content
    // The back callback reads currentBack when it fires, so a newer onBack takes effect without
    // re-registering.
    val currentBack = remember { mutableStateOf(onBack) }
    currentBack.value = onBack
    // The effect is keyed only on the host view, so one dialog lives for as long as the window
    // stays in composition.
    DisposableEffect(view) {
        val dialog = ComponentDialog(view.context, android.R.style.Theme_DeviceDefault_NoActionBar)
        val composeView = ComposeView(dialog.context).apply {
            // The parent composition context carries the caller's composition locals, such as the
            // theme colours, into the dialog's separate ComposeView.
            setParentCompositionContext(parent)
            setContent { current.value() }
        }
        dialog.setContentView(composeView)
        // The layout is set after setContentView so the dialog window fills the screen.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The dialog is not cancelable, so back and outside touches do not dismiss it directly.
        // Back reaches only the dispatcher callback.
        dialog.setCancelable(false)
        dialog.onBackPressedDispatcher.addCallback(dialog, MapWindowBackCallback(currentBack))
        dialog.show()
        onDispose { DialogDisposer(dialog, composeView).dispose() }
    }
}

/**
 * The shared map: a marker per member with their avatar and name, the own marker on top with its
 * heading; "收起" hides the window, the locate button centres on us, "结束共享" leaves.
 */
@Composable
fun MapPage(session: AccountSession) {
    val context = LocalContext.current
    val colors = LocalImColors.current
    val manager = session.locationShares
    val active by manager.active.collectAsState()
    val users = session.users.collectAsState()
    val friends = session.friendMap.collectAsState()
    val scope = rememberCoroutineScope()
    // px holds the density factor (pixels per dp), for example 3.0 on a 3x screen, not a pixel
    // count.
    val px = LocalDensity.current.density
    val view = rememberMapView()
    val map = view.map
    val loaded = remember { mutableStateOf(false) }
    val fitted = remember { mutableStateOf(0) }
    // These plain maps survive recomposition and are changed in place by syncMarkers. Changing
    // them does not trigger recomposition.
    val markers = remember { HashMap<Long, Marker>() }
    val moving = remember { HashMap<Long, Job>() }
    val shown = remember { HashMap<Long, Spot>() }
    val iconKeys = remember { HashMap<Long, String>() }
    // avatars is a snapshot map, so a newly loaded avatar does trigger recomposition.
    val avatars = remember { mutableStateMapOf<Long, Bitmap?>() }
    val names = remember(session) {
        OverrideNameResolver(linkedMapOf(session.userId to "我"), LocationShareNameResolver(friends, users))
    }
    // With no active share the page draws nothing, and none of the effects below start.
    val current = active ?: return
    // Other members' latest fixes plus our own.
    val spots = buildMap<Long, Spot> {
        current.positions.forEach { (uid, fix) -> put(uid, Spot(fix.latitude, fix.longitude, fix.heading)) }
        // Our own fix is put last, so it replaces any entry under our user id in positions.
        current.me?.let { put(session.userId, Spot(it.latitude, it.longitude, it.heading)) }
    }
    LaunchedEffect(map) { mapPageLoad(map, loaded) }
    // The effect is keyed on the member ids, so avatars are fetched again only when members join
    // or leave, not on every move.
    LaunchedEffect(spots.keys) { fetchAvatars(scope, spots, avatars, users, context, px) }
    // avatars.toMap() takes a copy as the key, so the arrival of an avatar reruns the camera fit
    // and then the marker sync.
    LaunchedEffect(spots, loaded.value, avatars.toMap()) {
        fitCamera(spots, session.userId, map, px, loaded, fitted)
        syncMarkers(
            markers, spots, moving, shown, iconKeys, session.userId, avatars, names, map, px,
            colors.accent.toArgb(), colors.fillMute.toArgb(), colors.text3.toArgb(), scope,
        )
    }
    Box(Modifier.fillMaxSize().background(colors.surface)) {
        AndroidView(LocationShareMapViewLambda(view), Modifier.fillMaxSize())
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Collapsing only hides the window; the share keeps running.
            SmallButton("收起") { manager._mapOpen.value = false }
            Text(
                "${spots.size}人正在共享位置", Modifier.weight(1f).padding(horizontal = 8.dp),
                color = colors.text, style = ImType.head, maxLines = 1,
            )
            SmallButton("结束共享") {
                // The active share is read at tap time, so a share that has already ended makes
                // this a no-op. Its shareId is taken before stopLocal runs.
                manager._active.value?.let {
                    manager.stopLocal(null)
                    manager.leaveRemote(it.share.shareId)
                }
            }
        }
        Box(
            Modifier.align(Alignment.BottomEnd).padding(24.dp).size(44.dp).clip(CircleShape)
                .background(colors.surface).clickable {
                    // spots comes from the last composition, so the button centres on the most
                    // recent fix that was drawn.
                    val spot = spots[session.userId]
                    if (spot == null) Toasts.show("暂时无法获取你的位置，请稍后再试")
                    else map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(spot.latitude, spot.longitude)))
                },
            contentAlignment = Alignment.Center,
        ) {
            ImIcon(R.drawable.ic_location_on, colors.text, 20.dp)
        }
    }
}
