/*
 * Dispatches on classId to one of about thirty UI actions, each reading its inputs from the three
 * untyped slots value0, value1 and value2 and casting them to the types that branch expects. The
 * caller must pair a classId with slot contents of exactly those types, or the cast in that branch
 * throws ClassCastException when invoked. A branch does one of three things: writes Compose state,
 * calls a passed callback, or launches a coroutine block on a session, downloads, application or
 * caller scope. The result is always Unit, and any classId outside 0 to 28 falls through to the
 * system media picker branch.
 */
package im.app.ui.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.jk.im.R
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.ui.components.SheetScope
import im.app.ui.components.Toasts
import im.app.ui.components.guard
import im.app.ui.components.once
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.drive.driveTrashRun
import im.app.ui.drive.restore
import im.app.ui.drive.DriveNav
import im.app.ui.drive.cancelTransfer
import im.app.ui.drive.clearFinishedTransfers
import im.app.ui.favorite.saveFavoriteMedia
import im.app.ui.location.Amap
import im.app.ui.login.LoginScreenLambda1
import im.app.ui.me.deleteDownloadRecord
import im.app.ui.me.IdentityRow
import im.app.ui.me.pickIdentity
import im.app.ui.me.DrawerConfirmAction
import im.app.ui.me.feedback.FeedbackSubmitViewModel
import im.core.model.AccountIdentities
import im.core.model.AccountInvite
import im.core.model.DriveTransfer
import im.core.model.Favorite
import im.core.model.GroupMember
import im.core.model.InviteSummary
import im.core.model.PersonTag
import im.core.presentation.AccountTagsUi
import im.core.presentation.AlbumImage
import im.core.presentation.CardUi
import im.core.presentation.CertFields
import im.core.presentation.CertState
import im.core.presentation.Deactivations
import im.core.presentation.DownloadRecord
import im.core.presentation.FilePickItem
import im.core.presentation.FilePickSelection
import im.core.presentation.GroupPermissions
import im.core.presentation.MapApps
import im.core.presentation.OrgSelection
import im.core.presentation.PickSelection
import im.core.presentation.Place
import im.core.presentation.WorkStatuses
import im.core.protocol.DriveNode
import im.core.protocol.DriveResults
import im.core.protocol.FileContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import java.io.File

/**
 * Holds an action id and three untyped argument slots, and invoke runs the matching action; marker
 * is never read and the secondary constructors always pass false.
 */
@Suppress("UNCHECKED_CAST")
class FilePickerLambda6(
    @JvmField val classId: Int,
    @JvmField val value0: Any?,
    @JvmField val value1: Any?,
    @JvmField val value2: Any?,
    @Suppress("UNUSED_PARAMETER") marker: Boolean,
) : () -> Any? {

    /**
     * Builds action 27 with images in value0, preview in value1 and selection in value2, matching
     * the casts in that branch.
     */
    constructor(selection: MutableState<*>, images: Map<*, *>, preview: MutableState<*>) :
        this(27, images, preview, selection, false)

    /**
     * The parameter order here is value0, value2, value1, classId, unlike the primary constructor,
     * so callers must pass arguments by this order and not the primary one.
     */
    constructor(value0: Any?, value2: Any?, value1: Any?, classId: Int) :
        this(classId, value0, value1, value2, false)

    /**
     * Builds action 23 with context in value0, onUri in value1 and file in value2.
     */
    constructor(onUri: Function1<*, *>, context: Context, file: File) :
        this(23, context, onUri, file, false)

    /**
     * Nothing is cached between calls, so every invoke rereads the current state values from the
     * slots.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // The selection is read at call time, so picks made since construction are
                // included.
                val selection = (value2 as MutableState<FilePickSelection>).value
                val index = value0 as Map<String, FilePickItem>
                val picked = ArrayList<FilePickItem>()
                // Keys missing from the index are dropped silently, and the result follows the
                // order of selection.keys.
                selection.keys.forEach { k -> index[k]?.let { picked += it } }
                // With no keys, or only unknown ones, no callback is made; keys {a, b} with only b
                // indexed yield Files([b]).
                if (picked.isNotEmpty()) {
                    (value1 as (FilePickResult) -> Unit).invoke(FilePickResult.Files(picked))
                }
            }
            1 -> {
                // Forwards the current values of both holders, e.g. dest 3 and bring true calls
                // value0(3, true).
                val dest = (value2 as MutableState<Int>).value
                val bring = (value1 as MutableState<Boolean>).value
                (value0 as (Int, Boolean) -> Unit).invoke(dest, bring)
            }
            2 -> {
                val request = value0 as OrgMemberPickRequest
                // Reads the deferred without suspending: if it has not completed yet, result is
                // null and only the flag below is cleared; getCompleted rethrows if the deferred
                // finished with an exception.
                val result: OrgSelection? =
                    if (request.result.isCompleted)
                        request.result.getCompleted()
                    else null
                (value2 as MutableState<Boolean>).value = false
                if (result != null) {
                    // A selection with neither users nor departments leaves the stored selection
                    // as it was instead of clearing it.
                    if (result.users.isNotEmpty() || result.depts.isNotEmpty()) {
                        (value1 as MutableState<OrgSelection?>).value = result
                    }
                }
            }
            3 -> {
                val session = value0 as AccountSession
                val node = value1 as DriveNode
                // The restore call for the node is built here and handed to the launched block
                // together with the message, session and badge counter.
                val restore: suspend () -> DriveResults = { session.drive.api.restore(listOf(node.nodeId)) }
                val pendingBadge = value2 as MutableIntState
                // Launched on session.scope, whereas actions 4 and 5 use the scope passed in
                // value0.
                session.scope.launch { driveTrashRun(restore, "已恢复", session, pendingBadge) }
            }
            4 -> {
                val session = value1 as AccountSession
                val transfer = value2 as DriveTransfer
                (value0 as CoroutineScope).launch { cancelTransfer(session, transfer) }
            }
            // Same shape as action 4, but the block gets the badge counter instead of a transfer.
            5 -> {
                val session = value1 as AccountSession
                val pendingBadge = value2 as MutableIntState
                (value0 as CoroutineScope).launch { clearFinishedTransfers(session, pendingBadge) }
            }
            // The place is stored before the callback runs, so the callback already sees the new
            // value.
            6 -> {
                (value2 as MutableState<Place?>).value = value0 as Place
                (value1 as () -> Unit).invoke()
            }
            7 -> {
                val session = value0 as AccountSession
                val favorite = value2 as Favorite
                val files = value1 as MediaFiles
                session.scope.launch { saveFavoriteMedia(session, files, favorite) }
            }
            8 -> {
                // A null member runs the no-argument callback in value2; otherwise only the
                // member's userId is passed to value1.
                val pick = value0 as GroupMember?
                if (pick == null) {
                    (value2 as () -> Unit).invoke()
                } else {
                    (value1 as (Long) -> Unit).invoke(pick.userId)
                }
            }
            9 -> {
                // With notice-edit permission the state is set to the key notice; without it the
                // fallback callback runs instead.
                if ((value0 as GroupPermissions).canEditNotice) {
                    (value2 as MutableState<String?>).value = "notice"
                } else {
                    (value1 as () -> Unit).invoke()
                }
            }
            10 -> {
                val context = value0 as Context
                val onAgreed = value1 as () -> Unit
                (value2 as MutableState<Boolean>).value = false
                // The flag is written first and read back on the next line; apply writes to disk
                // later, but the in-memory preferences already hold true, so the check below
                // passes.
                context.getSharedPreferences("amap", 0).edit()
                    .putBoolean("privacy_agreed", true).apply()
                // The AMap SDKs refuse to work until the privacy consent has been passed to each of them.
                if (!Amap.initialized && context.getSharedPreferences("amap", 0).getBoolean("privacy_agreed", false)) {
                    val appContext = context.applicationContext
                    MapsInitializer.updatePrivacyShow(appContext, true, true)
                    MapsInitializer.updatePrivacyAgree(appContext, true)
                    AMapLocationClient.updatePrivacyShow(appContext, true, true)
                    AMapLocationClient.updatePrivacyAgree(appContext, true)
                    ServiceSettings.updatePrivacyShow(appContext, true, true)
                    ServiceSettings.updatePrivacyAgree(appContext, true)
                    // Set only after all six consent calls, so a later agreement skips repeating
                    // them.
                    Amap.initialized = true
                }
                // Runs whether or not the SDK calls were made on this pass.
                onAgreed.invoke()
            }
            11 -> {
                val context = value1 as Context
                // The place name and app name are encoded through CardUi.enc before going into the
                // links; the coordinates are inserted as they are.
                val appName = context.getString(R.string.app_name)
                val place = value0 as Place
                val name = CardUi.enc(place.name)
                val source = CardUi.enc(appName)
                val latitude = place.latitude
                val longitude = place.longitude
                // Each target holds a display label, the package to look for and a route deep
                // link; the second link declares its coordinates as gcj02.
                val targets = listOf(
                    MapApps.Target(
                        "高德地图", "com.autonavi.minimap",
                        "amapuri://route/plan/?dlat=$latitude&dlon=$longitude&dname=$name" +
                            "&dev=0&t=0&sourceApplication=$source"
                    ),
                    MapApps.Target(
                        "百度地图", "com.baidu.BaiduMap",
                        "baidumap://map/direction?destination=name:$name|latlng:$latitude,$longitude" +
                            "&coord_type=gcj02&mode=driving&src=" + CardUi.enc(appName)
                    ),
                    MapApps.Target(
                        "腾讯地图", "com.tencent.map",
                        "qqmap://map/routeplan?type=drive&to=$name&tocoord=$latitude,$longitude" +
                            "&referer=" + CardUi.enc(appName)
                    ),
                )
                // Only offer map apps that are actually installed.
                val installed = targets.filter { target ->
                    runCatching {
                        // getPackageInfo throws NameNotFoundException for a package that isn't
                        // installed, which runCatching turns into a failure that filters that
                        // target out.
                        context.packageManager.getPackageInfo(target.packageName!!, 0)
                    }.isSuccess
                }
                // With no target installed a toast is shown and the state keeps its previous
                // value.
                if (installed.isEmpty()) {
                    Toasts.show("手机上没有安装高德、百度或腾讯地图")
                } else {
                    (value2 as MutableState<List<MapApps.Target>?>).value = installed
                }
            }
            12 -> {
                val st = value0 as CertState
                // While a submission is running the action is ignored entirely.
                if (!st.submitting) {
                    // Nothing entered yet: leave directly; otherwise ask before discarding.
                    if (st.photos.isEmpty() && st.fields == CertFields()) {
                        (value1 as (Any?) -> Unit).invoke(null)
                    } else {
                        (value2 as MutableState<Boolean>).value = true
                    }
                }
            }
            13 -> {
                // The summary is only opened while the Long state in value2 is null; otherwise the
                // tap is ignored.
                if ((value2 as MutableState<Long?>).value == null) {
                    (value1 as MutableState<InviteSummary?>).value = value0 as InviteSummary
                }
            }
            14 -> {
                val tenantName = (value2 as AccountTagsUi.Group).tenantName
                (value0 as (PersonTag, String?) -> Unit).invoke(value1 as PersonTag, tenantName)
            }
            // Sets the step counter to 1 and then preselects a scope.
            15 -> {
                (value1 as MutableIntState).intValue = 1
                // If the identities cover a single scope only, preselect it.
                val identities = value0 as AccountIdentities
                (value2 as MutableState<String?>).value = Deactivations.scopes(identities.items).singleOrNull()
            }
            16 -> {
                (value2 as MutableState<String?>).value = value0 as String?
                (value1 as MutableState<Any?>).value = null
            }
            17 -> {
                (value2 as MutableState<DownloadRecord?>).value = null
                val session = value0 as AccountSession
                val id = (value1 as DownloadRecord).id
                session.downloads.remove(id)
            }
            18 -> {
                val session = value0 as AccountSession
                val record = value2 as DownloadRecord
                val files = value1 as MediaFiles
                session.scope.launch { deleteDownloadRecord(files, record, session) }
            }
            19 -> {
                if ((value2 as MutableState<Pair<*, *>?>).value == null) {
                    (value1 as MutableState<AccountInvite?>).value = value0 as AccountInvite
                }
            }
            20 -> {
                val row = value0 as IdentityRow
                // Choosing the identity that is already current starts nothing, but the closing
                // callback below still runs.
                if (!row.current) {
                    val graph = value1 as AppGraph
                    val onBusy: (Boolean) -> Unit = {}
                    val appScope = graph.appScope
                    // Busy is set to true before the launch, and the launched block receives the
                    // same callback.
                    onBusy.invoke(true)
                    appScope.pickIdentity(graph, row, onBusy)
                }
                (value2 as () -> Unit).invoke()
            }
            21 -> {
                val onPick = value1 as (WorkStatuses.ClearOption) -> Unit
                val option = value2 as WorkStatuses.ClearOption
                // The pick is passed to close as its follow-up action, together with the chosen
                // option.
                val afterClose = LoginScreenLambda1(29, onPick, option) as () -> Unit
                (value0 as SheetScope).close(afterClose)
            }
            22 -> {
                val imageRequest = PickVisualMediaRequest(ImageOnly)
                val model = value0 as FeedbackSubmitViewModel
                val launcher = value1 as ManagedActivityResultLauncher<*, *>
                val fallbackLauncher = value2 as ManagedActivityResultLauncher<*, *>
                // The launch logic, holding both launchers and an image-only request, is handed to
                // once under the key picker:feedback.
                once(
                    "picker:feedback",
                    { DrawerConfirmAction(model, launcher, imageRequest, fallbackLauncher, 5).invoke() }
                )
            }
            23 -> {
                // Assumes the application context is ImApplication; any other application class
                // makes this cast throw.
                val media = ((value0 as Context).applicationContext as ImApplication).graph.media
                val file = value2 as File
                // FileProvider throws IllegalArgumentException if the file lies outside the paths
                // configured for that authority.
                val out: Uri = FileProvider.getUriForFile(media.context, media.authority, file)
                (value1 as (Uri) -> Unit).invoke(out)
            }
            24 -> {
                val session = value0 as AccountSession
                val args = value1 as FilePreviewArgs
                val state = value2 as MutableState<Any?>
                session.scope.launch { state.value = driveExport(session, args) }
            }
            25 -> {
                val content = value2 as FileContent
                val session = value0 as AccountSession
                val args = value1 as FilePreviewArgs
                // The completion action built here is passed into the launched block along with
                // the args and session.
                val onDone: suspend () -> Boolean = { knownExpired(args, content, session) }
                session.scope.launch { favorite(onDone, args, session) }
            }
            26 -> {
                // Opens the folder picker in save mode with no preselected items, passing the file
                // URL and the string in value2.
                val file = value1 as FileContent
                (value0 as DriveNav).pickFolder(
                    "save",
                    emptyList(),
                    file.url,
                    value2 as String
                )
            }
            27 -> {
                val sel = (value2 as MutableState<PickSelection>).value
                val map = value0 as Map<Long, AlbumImage>
                // Ids with no album entry are skipped, so the preview list follows sel.ids order;
                // preview always starts at index 0, even when the list is empty.
                val previewed: List<AlbumImage> =
                    sel.ids.mapNotNull { id -> map[id] }
                (value1 as MutableState<PreviewAt?>).value = PreviewAt(previewed, 0)
            }
            28 -> {
                val ctx = value0 as Context
                // Below Android 13 this action goes straight to the app settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Walk the wrapper chain to the hosting Activity.
                    var act: Activity? = null
                    var current: Context? = ctx
                    // Stops at the first Activity; a wrapper chain with none leaves act null,
                    // which leads to the settings path.
                    while (current is ContextWrapper) {
                        if (current is Activity) {
                            act = current
                            break
                        }
                        current = current.baseContext
                    }
                    // shouldShowRequestPermissionRationale returns true only after an earlier
                    // denial without "don't ask again", so only then is the request shown again; a
                    // first request or a permanent denial opens settings instead.
                    if (act != null && act.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)) {
                        val permissions = when {
                            // On Android 14 and later the selected-media permission is requested
                            // as well, so the user can grant access to chosen items only.
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                            )
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                            )
                            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                        }
                        // The dialog flag and permission launcher are passed on together with the
                        // permission set chosen above.
                        albumPageAsk(
                            value2 as MutableState<Boolean>,
                            value1 as ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
                            permissions
                        )
                    } else {
                        openAppSettings(ctx)
                    }
                } else {
                    openAppSettings(ctx)
                }
            }
            else -> {
                // Any classId not matched above lands here and must carry a MediaPickRequest in
                // value0.
                val request = value0 as MediaPickRequest
                // withVideos widens the request from images only to images and videos.
                val type = if (request.withVideos) ImageAndVideo else ImageOnly
                val pickRequest = PickVisualMediaRequest(type)
                val multiLauncher = value1 as ManagedActivityResultLauncher<PickVisualMediaRequest, *>
                val singleLauncher = value2 as ManagedActivityResultLauncher<PickVisualMediaRequest, *>
                // The launch only happens when guard.allow accepts the current elapsedRealtime for
                // the key picker:media; a refused call does nothing.
                if (guard.allow(SystemClock.elapsedRealtime(), "picker:media")) {
                    runCatching {
                        // A max above 1 uses the multi-select launcher, so a max of 1, 0 or a
                        // negative value all use the single launcher.
                        if (request.max > 1) {
                            multiLauncher.launch(pickRequest)
                        } else {
                            singleLauncher.launch(pickRequest)
                        }
                    }.onFailure {
                        // launch throws ActivityNotFoundException when no app can handle the
                        // request, and that failure becomes a toast.
                        Toasts.show("没有可用的相册应用")
                    }
                }
            }
        }
        // Every branch ends here, so callers always receive Unit.
        return Unit
    }
}
