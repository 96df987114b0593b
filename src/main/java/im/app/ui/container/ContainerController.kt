/*
 * Holds the Compose-observable state of one hosted web app container: the load phase, the reveal
 * cover, progress, back navigation, toasts and one pending request slot per picker or dialog. A
 * page call such as chooseContact publishes a request object into its slot, so the UI can show it.
 * The call then suspends until the request's deferred result completes, and turns the outcome into
 * a JsResult. Host callbacks such as onClose, onReload and userAgent are no-ops or empty until the
 * host assigns them. sendToPage stays null until the page bridge exists.
 *
 * Connects a script's image-picking call to Compose UI state. chooseImage publishes an
 * ImagePickRequest in the observable imagePick field and suspends until the UI completes that
 * request's result. It then prepares the picked images and registers each file with files, so the
 * caller gets references rather than raw paths.
 *
 * Turns a JS-API request to pick organization members into a Compose-observed picker request and
 * returns the selection as JSON. chooseOrgMembers checks and normalizes the params into
 * OrgMemberChoice.Options and makes sure the local org snapshot has departments. It then publishes
 * an OrgMemberPickRequest through orgMemberPicker and suspends until something completes that
 * request's result. The selection is then matched against the account's user map and org snapshot
 * and built into a users/depts object.
 *
 * Turns a web container's video request into a host file and answers conversation lookups from the
 * account database. chooseVideo parses its JSON options, may publish a source request and then a
 * pick request through observable Compose state, and suspends until the UI completes each
 * request's result. The picked or recorded file is checked for size, probed, and registered with
 * HostFiles, whose id goes back in the result. The two state fields are shared between the
 * suspended call and the UI, and a newer request completes any older pending one with null.
 *
 * Runs a container that hosts a workbench app page. It holds Compose states for the stacked app,
 * the loaded app, the phase and each kind of pending pick, modal or scan request. dispatch
 * receives JS requests from the page. It answers the built-in "__loaded" and "__saveFile" channels
 * itself, checks every other api against JsApis scopes, passes it to handle, and turns exceptions
 * into numeric error codes. emit pushes events back through sendToPage. dispose clears the send
 * chain and host files, then cancels or completes every pending request so that suspended JS calls
 * return.
 *
 * Turns web page bridge calls into native actions on the device. Each call is routed by its api
 * name and checked against its own parameter rules. Results come back to the page as JsResult
 * values. Parameter faults become a ParamException. Dialogs, scanning, previews and the nav bar
 * are not shown here directly: the code sets Compose state fields for the UI to observe. Two calls
 * then suspend until the UI completes the request's result.
 *
 * Drives an embedded H5 app container: it checks the app's visibility, obtains an auth code to
 * build the entry URL, gates URLs against the app's domain whitelist, and serves page requests to
 * stack another app, open or pick conversations, and reveal the page once drawn. Results reach the
 * UI mostly through the Compose MutableState fields passed in (phase, title, stacked app, picker
 * request), not through return values. prepare is expected to run first, since isAllowed rejects
 * every URL until appState holds an app, and each prepare bumps the reveal generation that
 * pageReady checks.
 *
 * Validates a send-message request held in a JSON object, checks the recipient with a gate and a
 * rate limiter, then queues the text on the account's send queue and turns the awaited outcome
 * into a JsResult. Bad parameters throw ParamException, while gate, limit and send failures come
 * back as JsResult.Err. A second method passes overlay text to the loading object.
 *
 * Lets a hosted app share a card into one or more conversations once the user confirms. shareCard
 * parses the card and gets its targets, either through a picker loop or from ids the send chain
 * gate checks. It then posts a ShareConfirmRequest into the observable shareConfirm state and
 * suspends until that request's result completes with a comment or null. Only one confirm request
 * is live at a time, because replaceShareConfirm ends an older open one by marking it superseded
 * and completing it with null. After confirmation the limiter is charged, each target gets the
 * card plus any comment, and the send outcomes are awaited together to build the JSON reply.
 *
 * Serves JavaScript bridge calls for one container app, bound to a single appId and account
 * session. uploadFile checks the params and maps the path handle through HostFiles. It then
 * requests an upload token, puts the bytes to object storage, marks the upload complete and tries
 * to sign the resulting URL. wechat wraps another bridge action and adds a toast for one error
 * code.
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
import android.webkit.CookieManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import im.app.AccountSession
import im.app.AppAccess
import im.app.AppGraph
import im.app.media.MediaException
import im.app.media.isGalleryImage
import im.app.media.prepareContainerImage
import im.app.media.writeContainerDownload
import im.app.ui.components.ExternalAppAsk
import im.app.wechat.MiniProgramLauncher
import im.app.wechat.WeChat
import im.core.jsapi.AlbumSave
import im.core.jsapi.ContainerUrl
import im.core.jsapi.JsApis
import im.core.jsapi.JsRequest
import im.core.jsapi.JsResult
import im.core.jsapi.MiniProgramLaunch
import im.core.jsapi.OpenApp
import im.core.jsapi.OrgMemberChoice
import im.core.jsapi.SendRateLimiter
import im.core.jsapi.UrlGuard
import im.core.jsapi.VideoChoice
import im.core.jsapi.WeChatPay
import im.core.model.ApiException
import im.core.model.ConvType
import im.core.model.ImLog
import im.core.model.Message
import im.core.model.SendStatus
import im.core.model.User
import im.core.model.WorkbenchApp
import im.core.presentation.CardUi
import im.core.presentation.Place
import im.core.protocol.CardContent
import im.core.sync.SendOutcome
import im.data.network.AuthCodeDto
import im.data.network.UserDto
import java.io.File
import java.io.IOException
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ContainerController(
    val appId: Long,
    val path: String,
    val context: Context,
    val graph: AppGraph,
    val account: AccountSession,
    val scope: CoroutineScope,
    /** A code fetched ahead of time, used instead of requesting one. */
    var prefetchedCode: AuthCodeDto?,
) {
    // Set once the page bridge exists; null until then.
    var sendToPage: ((String) -> Unit)? = null

    val files = HostFiles()

    val web = WebFeatures(this, context, graph.media, scope, account.downloads)

    val announcements = AppAnnouncementBoard(appId, account.announcements, scope)

    /**
     * Also serves as the lock for its tails map in chooseContact, so writes to that map happen one
     * thread at a time.
     */
    val gate = SendGate()

    val limiter = SendRateLimiter()

    val appState = mutableStateOf<WorkbenchApp?>(null)
    var app by appState
    val titleState = mutableStateOf("")
    var title by titleState
    var navButton by mutableStateOf<NavButton?>(null)

    val phaseState = mutableStateOf<Phase>(Phase.Preparing)
    var phase by phaseState

    /**
     * Each lambda reads the phase when it runs: the page counts as loading while the phase is
     * Loading, and revealing it sets Loaded.
     */
    val reveal = PageReveal(
        { ContainerResetAction(this, 14)() as Boolean },
        { ContainerResetAction(this, 15)() },
    )
    var progress by mutableIntStateOf(0)
    var canGoBack by mutableStateOf(false)

    var toast by mutableStateOf<String?>(null)

    val external = ExternalAppAsk { toast = it }

    /** The loading text on show, or null while no loading cover is up. */
    var loadingShown by mutableStateOf<String?>(null)
    /**
     * Shows the page's loading text or the host's own through loadingShown.
     */
    val loading = CacheSweep(ToastOrLoadingLambda(1, this))

    val modalState = mutableStateOf<ModalRequest?>(null)
    var modal by modalState

    val contactPickerState = mutableStateOf<ContactPickRequest?>(null)
    var contactPicker by contactPickerState
    val orgMemberPickerState = mutableStateOf<OrgMemberPickRequest?>(null)
    var orgMemberPicker by orgMemberPickerState
    val conversationPickerState = mutableStateOf<ConversationPickRequest?>(null)
    var conversationPicker by conversationPickerState
    val shareConfirmState = mutableStateOf<ShareConfirmRequest?>(null)
    var shareConfirm by shareConfirmState

    val scanState = mutableStateOf<ScanRequest?>(null)
    var scan by scanState

    val imagePickState = mutableStateOf<ImagePickRequest?>(null)
    var imagePick by imagePickState
    val videoSourceState = mutableStateOf<VideoSourceRequest?>(null)
    var videoSource by videoSourceState
    val videoPickState = mutableStateOf<VideoPickRequest?>(null)
    var videoPick by videoPickState
    var userAgent: () -> String = { "" }

    var preview by mutableStateOf<PreviewRequest?>(null)
    var location by mutableStateOf<Place?>(null)
    val stackedState = mutableStateOf<StackedApp?>(null)
    var stacked by stackedState

    var onClose: () -> Unit = {}
    var onNavigateBack: () -> Unit = {}
    var onOpenConversation: (Long) -> Unit = {}
    var onReload: () -> Unit = {}

    var isDark: () -> Boolean = { false }

    /**
     * Every picker that resolves to null returns this same error with code 1.
     */
    fun cancelled(): JsResult.Err = JsResult.Err(1, "cancelled")

    /** MIME type of an image, taken from its file extension. */
    fun mimeOf(name: String): String =
        when (name.substringAfterLast('.', name).lowercase()) {
            "gif" -> "image/gif"
            "png" -> "image/png"
            "heic", "heif" -> "image/heic"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }

    /**
     * Code 7005 gets one message and every other code gets the other; both use the code in the
     * title, for example 7005 gives "APP-7005".
     */
    fun noAccess(code: Int): Phase.Failed =
        if (code == 7005) {
            Phase.Failed("APP-$code", "\u65e0\u6743\u8bbf\u95ee\u8be5\u5e94\u7528", null)
        } else {
            Phase.Failed("APP-$code", "\u8be5\u5e94\u7528\u5df2\u4e0b\u67b6", null)
        }

    /**
     * With no block given, this yields Ok carrying an empty JSON object.
     */
    fun ok(block: JsonObjectBuilder.() -> Unit = {}): JsResult.Ok = JsResult.Ok(buildJsonObject(block))

    /**
     * A normal completion returns its value, and a request that completed with some other
     * exception rethrows it from await.
     */
    suspend fun <T> awaitOrNull(impl: CompletableDeferred<T>): T? = try {
        impl.await()
    } catch (e: kotlinx.coroutines.CancellationException) {
        // A cancelled request reads as null; cancellation of the caller
        // keeps propagating.
        if (impl.isCancelled) null else throw e
    }

    suspend fun chooseContact(data: JsonObject): JsResult {
        val multiple = data.prim("multiple")?.booleanOrNull ?: false
        // A single pick is fixed at 1. For multiple picks, max_count defaults to 50 and is clamped
        // to 1..50, so 80 becomes 50 and 0 becomes 1.
        val maxCount = if (multiple) {
            (data.prim("max_count")?.intOrNull ?: 50).coerceIn(1, 50)
        } else 1
        val req = ContactPickRequest(
            maxCount,
            data.longs("scope_dept_ids"),
            data.longs("selected_ids"),
            multiple,
        )
        // A new pick supersedes the pending one, which resolves with null.
        (contactPicker)?.let { old -> if (old !== req) old.result.complete(null) }
        // Publishing the request into observable state is what lets the UI show the picker.
        contactPicker = req
        // Both a dismissed pick and a superseded one arrive here as null and return the cancelled
        // error.
        val picked = awaitOrNull(req.result) ?: return cancelled()
        // Record the pick time for each picked contact.
        synchronized(gate) {
            val now = System.currentTimeMillis()
            for (id in picked) gate.tails[id] = now
        }
        // Picked ids missing from the current users map are dropped by mapNotNull, so the returned
        // list can be shorter than the pick.
        val users = account.users.value
        return ok {
            put("users", JsonArray(picked.mapNotNull { users[it]?.toJson() }))
        }
    }

    /**
     * By default this is a single pick, max_count is 5, and both groups and users are allowed; a
     * null result means the picker was cancelled.
     */
    suspend fun chooseConversation(data: JsonObject): JsResult {
        val convIds = pickConversations(
            data.prim("multiple")?.booleanOrNull ?: false,
            data.prim("max_count")?.intOrNull ?: 5,
            data.prim("allow_group")?.booleanOrNull ?: true,
            data.prim("allow_user")?.booleanOrNull ?: true,
            "选择会话",
        )?.map { it.cid } ?: return cancelled()
        // The ids are returned as JSON numbers, in the order the picker returned them.
        return ok {
            put(
                "conv_ids",
                JsonArray(convIds.map { JsonPrimitive(it) }),
            )
        }
    }

    /**
     * chooseImage: open the image picker, wait until the selection is confirmed (or dismissed),
     * then prepare the picked images (optionally compressed) and register each with [files].
     * A loading hint covers the preparation. A 1006 envelope when the images cannot be read.
     */
    @Throws(ParamException::class)
    suspend fun chooseImage(params: JsonObject): JsResult {
        // A missing or non-integer count becomes 9, and values are clamped, so 0 gives 1 and 20
        // gives 9.
        val count = (prim("count", params)?.intOrNull ?: 9).coerceIn(1, 9)
        // An absent or empty source list allows both camera and album; sources with neither are
        // rejected below.
        val sources = strings("source", params).ifEmpty { listOf("camera", "album") }.toSet()
        val camera = "camera" in sources
        val album = "album" in sources
        val request = ImagePickRequest(count, camera, album)
        if (!camera && !album) {
            throw ParamException("source must contain camera or album")
        }
        // A request that is still open is completed with null, so the earlier caller returns
        // cancelled instead of hanging.
        imagePick?.let { previous ->
            if (previous !== request) previous.result.complete(null)
        }
        imagePick = request
        // A dismissed picker gives null here and ends as a cancellation, not an error.
        val picked = awaitOrNull(request.result) ?: return cancelled()
        // Any picks beyond count are dropped.
        val uris = picked.take(count)
        if (uris.isEmpty()) return cancelled()
        val compress = prim("compress", params)?.booleanOrNull ?: true
        setLoadingText("")
        try {
            val prepared =
                prepareAll(uris) { uri ->
                    graph.media.prepareContainerImage(uri, compress)
                }
            if (prepared == null) {
                setToast("图片读取失败，请换一张")
                return JsResult.Err(1006, "cannot read the image")
            }
            val images =
                prepared.map { image ->
                    // Outputs ending in .jpg are always reported as image/jpeg.
                    val mime =
                        if (image.path.endsWith(".jpg")) "image/jpeg"
                        else mimeOf(image.path)
                    val ref = files.register(File(image.path), mime)
                    buildJsonObject {
                        put("path", ref)
                        put("width", image.width)
                        put("height", image.height)
                        put("size", image.size)
                    }
                }
            return JsResult.Ok(buildJsonObject { put("images", JsonArray(images)) })
        } finally {
            // Runs on every exit, so the loading hint is also cleared after the 1006 return or a
            // thrown exception.
            setLoadingText(null)
        }
    }

    // Validation and data problems resolve as errors; a dismissed picker resolves as cancelled.
    suspend fun chooseOrgMembers(params: JsonObject): JsResult {
        // An absent or JSON-null title becomes "", which later falls back to the default title.
        // Numeric and boolean primitives fail the isString test and are rejected.
        val title = when (val el = params["title"]) {
            null, is JsonNull -> ""
            is JsonPrimitive -> if (el.isString) el.content else return JsResult.Err(2, "title must be a string")
            else -> return JsResult.Err(2, "title must be a string")
        }
        val multiple = params.bool("multiple", true)
            ?: return JsResult.Err(2, "multiple must be a boolean")
        val selectDepts = params.bool("select_depts", false)
            ?: return JsResult.Err(2, "select_depts must be a boolean")
        val max = params.number("max", 100)
            ?: return JsResult.Err(2, "max must be a number")
        // max_depts is truncated to Int before clamping. For example, 0 becomes 1 and 250 becomes
        // 100.
        val maxDepts = params.number("max_depts", 20)?.toInt()
            ?: return JsResult.Err(2, "max_depts must be a number")
        // max_depts is always clamped to 1..100
        val maxDeptsClamped = maxDepts.coerceIn(1, 100)
        val preselectIds = params.ids("preselected")
            ?: return JsResult.Err(2, "preselected must be an array of user ids")
        val preselectDeptIds = params.ids("preselected_dept_ids")
            ?: return JsResult.Err(2, "preselected_dept_ids must be an array of dept ids")
        val disabledIds = params.ids("disabled")
            ?: return JsResult.Err(2, "disabled must be an array of user ids")
        val rootDeptId = when (val el = params["root_dept_id"]) {
            // 0 means no root restriction, because the existence check further down is skipped for
            // 0.
            null, is JsonNull -> 0L
            is JsonPrimitive -> el.longOf() ?: return JsResult.Err(
                2,
                "root_dept_id must be a number"
            )

            else -> return JsResult.Err(2, "root_dept_id must be a number")
        }
        if (rootDeptId < 0) return JsResult.Err(2, "root_dept_id must be >= 0")
        // disabled ids cap at 1000; over-cap params fail validation instead of being clamped
        if (disabledIds.size > 1000) return JsResult.Err(2, "disabled: at most 1000")
        // checkbox max: multiple=true → clamp(max, 1, 500); multiple=false → 1.
        val effMax = if (multiple) max.toInt().coerceIn(1, 500) else 1
        // Departments can only be selected in multiple mode, so select_depts is ignored for single
        // choice. For example, max 0 gives effMax 1 and max 900 gives 500 when multiple, while
        // multiple=false always gives 1.
        val effSelectDepts = multiple && selectDepts
        // more preselected than the effective max is invalid
        if (multiple && preselectIds.size > effMax) {
            // This check only runs in multiple mode, so a single-choice call may pass several
            // preselected ids with effMax 1.
            return JsResult.Err(2, "preselected: more than max ($effMax)")
        }
        // preselected depts are dropped when depts can't be selected
        val effPreselectDeptIds = if (effSelectDepts) preselectDeptIds else emptyList()
        // The count is checked after preselected depts are dropped. When depts are not selectable,
        // any number of preselected_dept_ids passes.
        if (effPreselectDeptIds.size > maxDeptsClamped) {
            return JsResult.Err(
                2,
                "preselected_dept_ids: more than max_depts ($maxDeptsClamped)",
            )
        }
        // title: trimmed, at most 20 code points, with a default when empty
        val choiceTitle = title.trim().let {
            // Counting code points keeps a surrogate pair as one character, and offsetByCodePoints
            // never cuts one in half. For example, 25 code points are cut to the first 20. A title
            // of only whitespace trims to empty and gets the default.
            if (it.codePointCount(0, it.length) > 20) it.substring(0, it.offsetByCodePoints(0, 20)) else it
        }.ifEmpty {
            // The default title depends on whether departments are selectable.
            if (effSelectDepts) "选择人员或部门" else "选择人员"
        }
        // Disabled ids become a set, so duplicates collapse. The preselected lists keep their
        // order and any duplicates.
        val options = OrgMemberChoice.Options(
            choiceTitle,
            multiple,
            effMax,
            effSelectDepts,
            maxDeptsClamped,
            preselectIds,
            effPreselectDeptIds,
            disabledIds.toSet(),
            rootDeptId,
        )
        // an empty org snapshot triggers one revalidate; if it is still empty → err 1006.
        // root_dept_id must reference a department that exists in this tenant's snapshot.
        var departments = account.db.org.departments()
        if (departments.isEmpty()) {
            // The loading text is shown while revalidating. The finally block clears it with null
            // on success, failure or cancellation.
            setLoadingText("")
            try {
                account.org.revalidate()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the suspended caller is cancelled. Any other failure
                // is only logged, and the empty re-read below turns it into error 1006.
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "Container", "org snapshot for chooseOrgMembers failed", e)
            } finally {
                setLoadingText(null)
            }
            // The snapshot is read again whether or not revalidate threw.
            departments = account.db.org.departments()
            if (departments.isEmpty()) {
                return JsResult.Err(1006, "org snapshot unavailable")
            }
        }
        // The root is checked against the refreshed department list, after any revalidation.
        if (rootDeptId != 0L && departments.none { it.deptId == rootDeptId }) {
            return JsResult.Err(
                2,
                "root_dept_id $rootDeptId is not a department of this tenant",
            )
        }

        // a picker already open is replaced by this caller; its request completes with null.
        val request = OrgMemberPickRequest(options)
        // The previous caller's awaitOrNull then yields null, so that call returns cancelled().
        orgMemberPicker?.takeIf { it !== request }?.result?.complete(null)
        orgMemberPicker = request
        // A null result, from a dismissal or from being replaced, becomes cancelled().
        val sel = awaitOrNull(request.result) ?: return cancelled()
        // snapshot reads after the pick: ids missing from the snapshot are skipped.
        val users = account.users.value
        val memberships = account.db.org.memberships()
        val deptById = account.db.org.departments().associateBy { it.deptId }

        // resolve the picker selection into display values, with each member's dept ids.
        val pickedUsers = sel.users.mapNotNull { uid ->
            val u = users[uid.userId] ?: return@mapNotNull null
            // Selected user ids missing from the user map are dropped silently. The remaining
            // users keep the picker's order.
            OrgMemberChoice.PickedUser(
                u.userId, u.name, u.avatar, u.mainDeptId,
                memberships[u.userId] ?: emptyList(),
            )
        }
        // Unknown dept ids are dropped the same way.
        val pickedDepts = sel.depts.mapNotNull { did ->
            val d = deptById[did.deptId] ?: return@mapNotNull null
            OrgMemberChoice.PickedDept(d.deptId, d.name, d.parentId, d.path)
        }
        val usersArr = JsonArray(pickedUsers.map { u ->
            // dept_ids: the member's dept ids, or [mainDeptId] when there are none and
            // mainDeptId > 0, else [].
            val jointIds = u.deptIds.ifEmpty { listOfNotNull(u.mainDeptId.takeIf { it > 0 }) }
            // For example, a member with no memberships and mainDeptId 7 gets dept_ids [7]. With
            // mainDeptId 0 the member gets [].
            buildJsonObject {
                put("user_id", u.userId)
                put("name", u.name)
                put("avatar", u.avatar)
                put("main_dept_id", u.mainDeptId)
                put("dept_ids", JsonArray(jointIds.map { JsonPrimitive(it) }))
            }
        })
        val deptsArr = JsonArray(pickedDepts.map { d ->
            buildJsonObject {
                put("dept_id", d.deptId)
                put("name", d.name)
                put("parent_id", d.parentId)
                put("path", d.path)
            }
        })
        // result shape: {users:[…],depts:[…]}
        return JsResult.Ok(
            buildJsonObject {
                // If every picked id was missing, the result is still Ok, with empty users and
                // depts arrays.
                put("users", usersArr)
                put("depts", deptsArr)
            }
        )
    }

    /**
     * Lets the user record or pick a video of at most 100 MB and registers it as a host file.
     *
     * `source` may list `camera` and/or `album` (both when missing or empty); `max_duration` is in
     * seconds, defaults to 60 and is clamped to [1, 300].
     */
    @Throws(ParamException::class)
    suspend fun chooseVideo(params: JsonObject): JsResult {
        // Any malformed input makes this block yield null, which becomes the ParamException below
        // instead of a partial set of options.
        val choice: VideoChoice.Options = run {
            val sources = when (val sourceElement = params["source"]) {
                // A missing or null source yields an empty list, so both sources are offered; a
                // non-string item rejects the whole request.
                null, is JsonNull -> emptyList()
                is JsonArray -> sourceElement.map { item ->
                    (item as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@run null
                }
                else -> return@run null
            }
            val requested = sources.ifEmpty { listOf("camera", "album") }
            val camera = requested.contains("camera")
            val album = requested.contains("album")
            // A list of only unknown names, such as ["video"], selects neither source and is
            // rejected.
            if (!camera && !album) return@run null
            val maxDuration = when (val durationElement = params["max_duration"]) {
                null, is JsonNull -> 60.0
                is JsonPrimitive -> {
                    // String durations are trimmed before parsing, so " 30 " reads as 30.0; a
                    // boolean primitive gives no double and is rejected.
                    val parsed = if (durationElement.isString) {
                        durationElement.content.trim().toDoubleOrNull()
                    } else {
                        durationElement.doubleOrNull
                    }
                    // NaN and infinite values are rejected, not clamped.
                    parsed?.takeIf { it.isFinite() } ?: return@run null
                }
                else -> return@run null
            }
            // The duration is rounded before clamping: 0.4 becomes 0 and then 1, 12.5 becomes 13,
            // and 1000 becomes 300.
            VideoChoice.Options(Math.round(maxDuration).coerceIn(1L, 300L).toInt(), camera, album)
        }
            ?: throw ParamException("source must contain camera or album; max_duration must be a number")

        var useCamera = choice.camera
        if (choice.camera && choice.album) {
            // Both sources are allowed: let the user decide which one.
            val ask = VideoSourceRequest()
            // Completing the earlier request with null lets its waiting caller return cancelled
            // instead of waiting for ever.
            videoSource?.takeUnless { it === ask }?.result?.complete(null)
            videoSource = ask
            // A null answer from the UI ends the call before any permission prompt or capture.
            val picked = awaitOrNull(ask.result) ?: return cancelled()
            useCamera = picked
        }

        if (useCamera
            && !web.ensure(
                listOf(Manifest.permission.CAMERA),
                "没有相机权限，可以在系统设置里开启",
                false,
            )
        ) {
            return JsResult.Err(7002, "camera permission denied")
        }

        val maxDuration = choice.maxDurationSec
        // Only camera capture needs a target file and its content URI; album picks pass null.
        val captureTarget = if (useCamera) {
            // The camera app writes into this file, exposed through our FileProvider.
            val media = graph.media
            val file = File(media.cameraDir, "${UUID.randomUUID()}.mp4")
            file to FileProvider.getUriForFile(media.context, media.authority, file)
        } else null

        val pick = VideoPickRequest(useCamera, maxDuration, captureTarget)
        // Same hand-over as for the source question: an earlier pick still pending is completed
        // with null.
        videoPick?.takeUnless { it === pick }?.result?.complete(null)
        videoPick = pick

        val outcome = awaitOrNull(pick.result) ?: return cancelled()
        // The loading text stays set while importing and probing, and the finally block clears it
        // on every exit, early returns included.
        setLoadingText("")
        try {
            val captured = when (outcome) {
                VideoPickResult.Unavailable ->
                    return JsResult.Err(
                        1006,
                        if (useCamera) "no camera app" else "no gallery app",
                    ).also {
                        setToast(if (useCamera) "没有可以录像的相机应用" else "没有可用的相册应用")
                    }

                is VideoPickResult.Captured -> outcome.file

                is VideoPickResult.Picked -> graph.media.importContainerVideo(outcome.uri)
            }

            // A null file comes from an import that gave nothing; it is treated like an oversized
            // video, and any file over 104857600 bytes is deleted first.
            if (captured == null || captured.length() > 104857600L) {
                captured?.delete()
                setToast("视频太大，请重新拍一段短一点的")
                return JsResult.Err(6000, "video exceeds 100 MB")
            }

            val prepared = graph.media.probeVideo(captured)
            val fid = files.register(prepared.file, prepared.mime)
            return ok {
                put("id", fid)
                put("duration", prepared.duration)
                put("thumb_image", prepared.cover.toDataUrl())
                put("thumb_image_width", prepared.cover.width)
                put("thumb_image_height", prepared.cover.height)
            }
        } catch (e: MediaException) {
            ImLog.sink.log('W', "Container", "read video failed", e)
            setToast("无法读取这个视频")
            return JsResult.Err(1006, "cannot read the video")
        } finally {
            setLoadingText(null)
        }
    }

    suspend fun conversationInfo(id: Long): ConversationInfo? {
        val db = account.db
        // An unknown conversation id gives null rather than a placeholder.
        val c = db.conversations.get(id) ?: return null
        return if (c.type == ConvType.GROUP) {
            val g = db.groups.get(c.groupId)
            // A group row that cannot be found still yields an entry, with a default name and a
            // member count of 0.
            ConversationInfo(id, 2, g?.name ?: "群聊", "", g?.memberCount ?: 0, 0, false)
        } else {
            val myId = account.userId
            // The check needs a known user id, so an id of 0 or less never matches a self chat.
            if (myId > 0 && c.type == ConvType.SINGLE && c.peerId == myId) {
                // A chat with oneself is shown as the file transfer helper.
                return ConversationInfo(id, 1, "文件传输助手", "", 1, c.peerId, true)
            }
            // The in-memory user map is tried first and the org table only on a miss; if both
            // miss, name and avatar are empty.
            val u = account.users.value[c.peerId] ?: db.org.user(c.peerId)
            ConversationInfo(
                id,
                1,
                u?.name ?: "",
                u?.avatar ?: "",
                2,
                c.peerId,
                false,
            )
        }
    }

    /** 清理容器级资源并拒绝所有 pending request。 */
    fun dispose() {
        // Both collections are cleared inside one synchronized block on gate, so code that locks
        // the same object never sees one cleared without the other.
        synchronized(gate) {
            gate.scope.clear()
            gate.tails.clear()
        }
        files.files.clear()
        // Picker, scan and modal results are cancelled rather than completed, so their awaiters
        // end without a value.
        contactPickerState.value?.result?.cancel()
        orgMemberPickerState.value?.result?.cancel()
        conversationPickerState.value?.result?.cancel()
        shareConfirmState.value?.result?.cancel()
        scanState.value?.result?.cancel()
        imagePickState.value?.result?.cancel()
        videoSourceState.value?.result?.cancel()
        videoPickState.value?.result?.cancel()
        modalState.value?.result?.cancel()
        // 容器级文件选择 / 权限询问以空结果完成，阻塞中的 JS 调用不悬挂。
        web.fileChoose?.result?.complete(null)
        web.permissionAsk?.result?.complete(emptyMap())
    }

    /** 发 event 给容器内页面。 */
    fun emit(event: String, data: JsonObject) {
        // The page receives one JSON string, for example {"event":"x","data":{...}}.
        sendToPage?.invoke(buildJsonObject { put("event", event); put("data", data) }.toString())
    }

    /** JS API 入口：scope 校验 → handle → JsResult。 */
    suspend fun dispatch(request: JsRequest): JsResult? {
        if (request.api == "__loaded") { pageReady(); return null }   // 内置通道，不经 JsApis 校验。
        if (request.api == "__saveFile") {
            val params = request.params
            val name = string("name", params) ?: ""
            val controller = web.controller
            // The page-reported too_large and failed flags are checked before data is read, so
            // either one only shows a toast.
            if ((params["too_large"] as? JsonPrimitive)?.booleanOrNull == true) {
                controller.setToast("文件太大，无法下载")
                return null
            }
            if ((params["failed"] as? JsonPrimitive)?.booleanOrNull == true) {
                controller.setToast("下载失败")
                return null
            }
            val data = string("data", params) ?: return null
            // 按 base64 长度估算解码后大小，超过 20 MB 不下载。
            if (data.length / 4L * 3 > 20971520L) {
                controller.setToast("文件太大，无法下载")
                return null
            }
            // Only one inline write runs at a time. A second save that arrives while one is still
            // downloading is dropped without a toast.
            if (!web.downloading) {
                web.downloading = true
                web.saveInline(data, params, name)
            }
            return null
        }
        // The app must be loaded before any scope check, otherwise the result is 7000.
        val app = app ?: return JsResult.Err(7000, "app not loaded")
        val violation = when {
            request.api !in (JsApis.scopes as Map<*, *>) -> 1000                  // 未知 api → 1000，不走 scope 闸
            // An empty accepted list opens the api to every app. Otherwise one matching scope is
            // enough: if the accepted scopes are [a, b] and the app has [b], the call passes.
            JsApis.acceptedScopes(request.api).let { it.isNotEmpty() && it.none(app.scopes::contains) } ->
                7002
            else -> null
        }
        if (violation != null) {
            // For example, the reason reads "scope denied: a or b".
            val reason = if (violation == 7002) {
                "scope denied: ${JsApis.acceptedScopes(request.api).joinToString(" or ")}"
            } else {
                "unknown api ${request.api}"
            }
            return JsResult.Err(violation, reason)
        }
        return try {
            handle(app, request) as JsResult?
        } catch (e: CancellationException) {
            throw e
        } catch (e: ParamException) {
            JsResult.Err(2, e.message ?: "")
        } catch (e: ApiException) {
            JsResult.Err(e.code, e.message ?: "")
        } catch (e: MediaException) {
            // 媒体失败 → 1006。
            JsResult.Err(1006, e.message ?: "")
        } catch (e: IOException) {
            // 网络错误不是 [im.core.model.ApiException]，单独映成友好消息。
            JsResult.Err(1006, "network unavailable")
        } catch (e: Exception) {
            // Only the catch-all case is logged. The mapped cases return their code silently.
            ImLog.sink.log('W', "Container", "jsapi ${request.api} failed", e)
            JsResult.Err(1005, e.message ?: "")
        }
    }

    /** 本地用户与 /users/me 资料合并；都取不到就降级空串（请求可能瞬时失败）。 */
    suspend fun getUserInfo(): JsResult.Ok {
        val user: User? = account.users.value[account.userId]
        // Any failure of the /users/me request other than cancellation leaves dto null instead of
        // failing the call.
        val dto = runCatching {
            account.userApi.http.get("/users/me", UserDto.serializer(), emptyMap())
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        return ok {
            // userId prefers the local user, while the profile fields prefer the server copy. If
            // the local user is missing and the request fails, userId is account.userId and the
            // other fields are empty strings.
            put("userId", user?.userId ?: dto?.userId ?: account.userId)
            put("displayName", dto?.name ?: user?.name ?: "")
            put("avatarUrl", dto?.avatar ?: user?.avatar ?: "")
            put("phone", dto?.phone ?: "")
        }
    }

    /**
     * Native side of the JS bridge for workbench app pages: each api handled in [handle] maps to
     * one native action, and the Compose UI observes the state it sets. The modal and scan
     * requests carry a result that the UI completes; handle suspends on it, so the UI must
     * complete or replace it or the page never gets an answer.
     */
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
        put("isLowStorageMode", context.getSystemService(android.app.ActivityManager::class.java)!!.isLowRamDevice)
        put("appId", appId)
        put("appName", app.name)
        put("storageUsed", graph.cache.appStorage(appId))
      }
      "navigateBack" -> {
        onNavigateBack()
        ok()
      }
      "showModal" -> {
        val req = ModalRequest(
          str("title") ?: "",
          p.prim("show_cancel")?.booleanOrNull ?: true,
          str("content") ?: "",
          str("confirm_text") ?: "确定",
          str("cancel_text") ?: "取消",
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
          if (gate.inFlight || gate.now() < gate.holdUntil) false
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
          "没有定位权限，可以在系统设置里开启", any = true,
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
     * prefetchedCode and onOpenConversation are var because prepare consumes the prefetched code and
     * the callback can be replaced after construction.
     */
    /** UrlGuard 门禁：URL 须在当前应用的域名白名单内；应用未加载时一律拒绝. */
    fun isAllowed(url: String): Boolean = app?.domainWhitelist?.let { UrlGuard.allowed(url, it) } ?: false

    /**
     * 以叠层打开另一个 H5 应用：先解析参数，再校验 workbench 可见性并领 code，
     * 成功后设置叠层目标. 可见性探测与 code 拿取期间显示加载文案.
     */
    suspend fun openApp(params: JsonObject): JsResult {
        val apps = account.apps
        // A JSON null or non-primitive app_id becomes null and is then rejected as invalid.
        val appIdPrimitive = (params["app_id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        // app_id 可以是数字，也可以是数字字符串.
        val targetAppId = appIdPrimitive?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
        // The run block yields either Invalid with a reason or Ok, and return@run leaves only the
        // block, not openApp.
        val parsed: OpenApp.Parsed = run {
            if (targetAppId == null || targetAppId <= 0L) {
                return@run OpenApp.Parsed.Invalid("app_id must be a positive integer")
            }
            val element = params["path"]
            // A missing or null path becomes the empty string, and an empty path skips the prefix
            // and length checks.
            val targetPath = if (element == null || element is JsonNull) {
                ""
            } else {
                if (element !is JsonPrimitive || !element.isString) {
                    return@run OpenApp.Parsed.Invalid("path must be a string")
                }
                element.content
            }
            // Example: "/orders" passes, "orders" fails for lacking the leading slash, and a
            // 513-character path starting with / fails on length.
            if (targetPath.isNotEmpty() && (!targetPath.startsWith("/") || targetPath.length > 512)) {
                OpenApp.Parsed.Invalid("path must start with / and be at most 512 characters")
            } else {
                OpenApp.Parsed.Ok(OpenApp.Target(targetAppId, targetPath))
            }
        }
        // Any parse failure returns error 1000 before visibility is checked or loading text is
        // set.
        val target = when (parsed) {
            is OpenApp.Parsed.Invalid -> return JsResult.Err(1000, parsed.reason)
            is OpenApp.Parsed.Ok -> parsed.target
        }
        setLoadingText("")
        // Denied maps to 7005 and Unknown to 1006. The finally clears the loading text on these
        // early returns and also when authCode throws, and that exception propagates to the
        // caller.
        val code = try {
            when (val access = apps.checkVisible(target.appId)) {
                is AppAccess.Visible -> apps.authCode(target.appId)
                AppAccess.Denied ->
                    return JsResult.Err(7005, "app ${target.appId} is not in your workbench")
                AppAccess.Unknown ->
                    return JsResult.Err(1006, "network unavailable")
            }
        } finally {
            setLoadingText(null)
        }
        // Setting stackedState is the only side effect on success, and the code travels with the
        // stacked target rather than being kept on this controller.
        stackedState.value = StackedApp(target.appId, target.path, code)
        return ok()
    }

    /**
     * 打开会话：有 `cid` 直接打开（须本地已知，否则返回 4000），否则按 `user_id`
     * 经 `AccountSession.openSingleChat` 取得单聊会话.
     */
    @Throws(ParamException::class)
    suspend fun openConversation(params: JsonObject): JsResult {
        // Non-positive ids count as absent, so a cid of 0 falls through to user_id. If neither
        // yields an id, ParamException is thrown.
        val cid = params.longOf("cid")?.takeIf { it > 0 }
        val conversationId = cid ?: params.longOf("user_id")?.takeIf { it > 0 }?.let { userId ->
            account.openSingleChat(userId)
        } ?: throw ParamException("cid or user_id required")
        // Every resolved id must already be in the local conversations table, or 4000 is returned
        // and the callback is never invoked.
        account.db.conversations.get(conversationId)
            ?: return JsResult.Err(4000, "conversation not found")
        onOpenConversation(conversationId)
        return ok()
    }

    /**
     * 页面就绪：仍在加载时，等下一帧绘制完成再揭晓 WebView；没有绘制回调时立即揭晓.
     * 旧代 drawn 回调由 PageReveal 的代号围栏拦下.
     */
    fun pageReady() {
        val reveal = this.reveal
        if (!reveal.loading()) return   // 已揭晓：不再处理
        val whenDrawn = reveal.whenDrawn
        if (whenDrawn == null) {
            reveal.reveal()
            return
        }
        // The generation is captured now, so if prepare bumps reveal.gen before the draw callback
        // fires, the stale callback does nothing.
        val gen = reveal.gen
        whenDrawn { if (reveal.gen == gen) reveal.reveal() }
    }

    /** 选择会话：打开选择器 -> 等待结果 -> 选中项转为会话 id 并登记到门控
     * -> 查询 ConversationInfo 元数据；关闭 = null.
     */
    suspend fun pickConversations(
        multiple: Boolean,
        maxCount: Int,
        allowGroup: Boolean,
        allowUser: Boolean,
        title: String,
    ): List<ConversationInfo>? {
        // maxCount is clamped to 1..50 only in multiple mode, so 0 becomes 1 and 80 becomes 50;
        // single mode always uses 1.
        val request = ConversationPickRequest(
            multiple = multiple,
            maxCount = if (multiple) maxCount.coerceIn(1, 50) else 1,
            allowGroup = allowGroup,
            allowUser = allowUser,
            title = title,
            preselected = emptyList(),
            fileHelper = false,
        )
        // 已有未完成的选择请求时，以 null 结束它.
        (conversationPickerState.value as? ConversationPickRequest)?.let { previous ->
            if (previous !== request) previous.result.complete(null)
        }
        // Publishing the request shows the picker, and the coroutine then suspends until the UI
        // completes request.result.
        conversationPickerState.value = request
        val picked: List<PickTarget>? = awaitOrNull(request.result)
        if (picked == null) return null     // 关闭/取消不是错误
        // Conversation 直接取 cid；User 经 `AccountSession.openSingleChat` 取得单聊 cid；
        // FileHelper 不产出 cid，被筛掉.
        setLoadingText("")
        // The loading text covers only cid resolution and is cleared in finally even if
        // openSingleChat throws.
        try {
            val cids: MutableList<Long> = mutableListOf()
            for (t in picked) {
                val cid = when (t) {
                    is PickTarget.Conversation -> t.cid
                    is PickTarget.User -> account.openSingleChat(t.userId)
                    is PickTarget.FileHelper -> continue
                }
                cids.add(cid)
            }
            // Duplicates collapse while keeping first-seen order, so resolved cids [5, 9, 5]
            // become [5, 9].
            val distinct: List<Long> = cids.distinct()
            // 已选集无论是否取得元数据都先登记到门控.
            gate.rememberConversations(distinct)
            // 只返回查得到元数据的项.
            return distinct.mapNotNull { conversationInfo(it) }
        } finally {
            setLoadingText(null)
        }
    }

    /**
     * 准备容器页面：校验可见性与域名白名单并领 code，成功时进入 loading 阶段并返回
     * 带 code 的入口 URL；失败时设置 Failed 阶段并返回 null.
     */
    suspend fun prepare(): String? {
        // Preparing is set before any network call, so the UI leaves any earlier Failed state at
        // once.
        phaseState.value = Phase.Preparing
        val apps = account.apps
        val app = when (val access = apps.checkVisible(appId)) {
            is AppAccess.Visible -> access.app
            // Denied reports no access with code 7005 and returns without touching appState or the
            // title.
            AppAccess.Denied -> { phaseState.value = noAccess(7005); return null }
            AppAccess.Unknown -> {
                // 网络不可用与无权限分开报告.
                phaseState.value = Phase.Failed("NET-APPS", description = "网络不可用，请稍后再试")
                return null
            }
        }
        appState.value = app
        if (titleState.value.isEmpty()) titleState.value = app.name   // 不覆盖打开期名字
        // The homepage itself must pass the whitelist, or the page fails with APP-7007 before any
        // code is requested.
        if (!UrlGuard.allowed(app.homepageUrl, app.domainWhitelist)) {
            phaseState.value = Phase.Failed("APP-7007")
            return null
        }
        return try {
            // 预取的 code 只用一次.
            val authCode = prefetchedCode?.also { prefetchedCode = null } ?: apps.authCode(appId)
            // 新一代页面：旧代的 drawn 回调由代号围栏忽略.
            reveal.gen++
            // 清除残留的加载状态并回调当前文案.
            val loading = this.loading
            if (loading.keep as String? != null) {
                loading.keep = null
                @Suppress("UNCHECKED_CAST")
                (loading.roots as (String?) -> Unit)(loading.skipNames as String?)
            }
            phaseState.value = Phase.Loading
            ContainerUrl.build(app.homepageUrl, authCode.code, appId, path, authCode.tenantId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (api: ApiException) {
            // Codes 7000, 7001 and 7005 are reported as no access, and any other API code such as
            // 7010 becomes Failed("APP-7010").
            phaseState.value = when (api.code) {
                7000, 7001, 7005 -> noAccess(api.code)
                else -> Phase.Failed("APP-${api.code}")
            }
            null
        } catch (cause: Exception) {
            ImLog.sink.log('W', "Container", "auth code failed", cause)
            // 其他异常按网络错误处理.
            phaseState.value = Phase.Failed("NET-CODE")
            null
        }
    }

    suspend fun saveImageToPhotosAlbum(app: WorkbenchApp, params: JsonObject): JsResult {
        val urlStr = params.string("url")?.takeIf { it.isNotBlank() }
            ?: throw ParamException("url required")
        val curA = app

        // Resolve the image source from the `url` param: an inline png / jpeg data URL, an
        // attachment under fileBaseUrl, a signed URL under one of the sign bases, or a link
        // whose domain is on the app's whitelist.
        val base = graph.fileBaseUrl
        val signBases = graph.fileSignBaseUrls
        val source = when {
            urlStr.startsWith("data:", ignoreCase = true) -> {
                val comma = urlStr.indexOf(',')
                if (comma < 0) return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                val mime = urlStr.substring(5, comma).trim().lowercase()
                val outMime = when (mime) {
                    "image/png;base64" -> "image/png"
                    "image/jpeg;base64", "image/jpg;base64" -> "image/jpeg"
                    else -> return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                }
                val b64 = urlStr.substring(comma + 1)
                if (b64.isEmpty()) return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                val pad = b64.length - b64.trimEnd('=').length
                val estBytes = (b64.length.toLong() / 4) * 3 + (if (b64.length % 4 == 0) 0 else b64.length % 4 - 1) - pad
                if (estBytes > 20L * 1024 * 1024) return JsResult.Err(1006, "not a png / jpeg data url within 20 MB")
                AlbumSave.Source.Data(outMime, b64)
            }
            else -> {
                val parsed = runCatching { URI(urlStr) }.getOrNull()
                    ?: return JsResult.Err(7007, "url not in the domain whitelist")
                val scheme = parsed.scheme?.lowercase()
                val plainHttps = scheme == "https" && parsed.host != null && parsed.rawUserInfo == null
                if (plainHttps &&
                    !base.isNullOrEmpty() && urlStr.startsWith(base) && urlStr.let {
                        val path = it.substring(base.length); path.isNotEmpty() && !path.contains('?') && !path.contains('#') && ".." !in path
                    }) {
                    // Attachment: a relative path under fileBaseUrl without query or fragment.
                    AlbumSave.Source.Attachment(urlStr)
                } else if (plainHttps &&
                    signBases.any { b -> b.isNotEmpty() && urlStr.startsWith(b) && urlStr.length > b.length && urlStr.substring(b.length).contains('?') }) {
                    // Signed URL: a sign base followed by a path with a query string.
                    AlbumSave.Source.Signed(urlStr)
                } else if (UrlGuard.allowed(urlStr, curA.domainWhitelist)) {
                    AlbumSave.Source.Link(urlStr)
                } else {
                    return JsResult.Err(7007, "url not in the domain whitelist")
                }
            }
        }

        // Below Android 10 saving to the album needs the storage permission.
        if (Build.VERSION.SDK_INT <= 28) {
            val granted = web.ensure(
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                "没有存储权限，无法保存图片",
                false,
            )
            if (!granted) return JsResult.Err(7002, "storage permission denied")
        }

        val media = graph.media
        setLoadingText("正在保存")
        try {
            val file = try {
                when (source) {
                    is AlbumSave.Source.Data ->
                        withContext(Dispatchers.IO) {
                            media.writeContainerDownload(
                                Base64.getMimeDecoder().decode(source.base64))
                        }
                    is AlbumSave.Source.Attachment -> {
                        val name = urlStr.substringAfterLast('/')
                        media.download(urlStr, name)
                    }
                    is AlbumSave.Source.Link ->
                        withContext(Dispatchers.IO) {
                            media.downloadForContainer(
                                urlStr, buildMap {
                                    userAgent().takeIf { it.isNotEmpty() }?.let { put("User-Agent", it) }
                                    CookieManager.getInstance().getCookie(urlStr)?.let { value ->
                                        put("Cookie", value)
                                    }
                                })
                        }.file
                    is AlbumSave.Source.Signed ->
                        // Signed URLs are downloaded without extra headers.
                        withContext(Dispatchers.IO) {
                            media.downloadForContainer(urlStr, emptyMap())
                        }.file
                    is AlbumSave.Source.Rejected -> error("rejected above")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "Container", "download image for album failed", e)
                return JsResult.Err(1006, "download failed")
            }
            // Only files recognised as gallery images are saved.
            if (!withContext(Dispatchers.IO) { isGalleryImage(file) }) {
                return JsResult.Err(1006, "not an image")
            }
            val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            try {
                media.saveToGallery(file, name)
            } catch (e: IOException) {
                ImLog.sink.log('W', "Container", "save to gallery failed", e)
                return JsResult.Err(1006, "save failed")
            }
            setToast("已保存到相册")
            return ok()
        } finally {
            setLoadingText(null)
        }
    }

    /**
     * Sends a text message to the single chat named by `cid` and waits for its outcome.
     * Code 1004 means the per-minute send limit was reached.
     */
    @Throws(ParamException::class)
    suspend fun sendMessage(params: JsonObject): JsResult {
        val cid = long("cid", params) ?: throw ParamException("cid required")
        val type = string("type", params) ?: "text"
        if (type != "text") throw ParamException("only text messages are supported")
        val text = (params["content"] as? JsonObject)?.let { string("text", it) }
            ?.takeIf { it.isNotBlank() }
            ?: throw ParamException("content.text required")
        // The limit counts code points, not UTF-16 units. A string of 5000 emoji has length 10000
        // but a count of 5000, so it passes.
        if (text.codePointCount(0, text.length) > 5000) {
            throw ParamException("text exceeds 5000 characters")
        }

        // The gate returns an error code when the recipient is not allowed.
        val sendPlan = account.singleChatPeer(cid)
        // The plan is looked up once, before the gate runs, and the lambda returns that same
        // value. Any non-null result is turned into the error code with toInt.
        val recipientError = gate.check(listOf(cid)) { sendPlan }
        if (recipientError != null) {
            return JsResult.Err(recipientError.toInt(), "recipient must come from the picker")
        }
        // The limiter runs only after the gate passes, so a rejected recipient never uses up a
        // permit.
        if (!limiter.tryAcquire(1)) {
            return JsResult.Err(1004, "at most 30 messages per minute")
        }
        val queue = account.client.sendQueue
        val messageId = queue.sendText(cid, text)
        // An Accepted outcome carries no sequence, so it is reported as success with msg_seq 0.
        return when (val outcome = queue.awaitOutcome(messageId, 15000L)) {
            is SendOutcome.Sent -> JsResult.Ok(buildJsonObject { put("msg_seq", outcome.msgSeq) })
            SendOutcome.Accepted -> JsResult.Ok(buildJsonObject { put("msg_seq", 0) })
            is SendOutcome.Failed -> JsResult.Err(outcome.code, "send failed")
        }
    }

    /** Sets the loading overlay text; `null` falls back to the default text. */
    fun setLoadingText(text: String?) {
        // The raw text is stored even when it is null, while roots always gets a value, falling
        // back to keep.
        loading.skipNames = text
        loading.roots.invoke(text ?: loading.keep)
    }
    /** `{card, conversation_ids: long[], comment?}`. Without ids the user picks the targets.
     * Every target and its comment count against the rate limiter. */
    @Throws(ParamException::class)
    suspend fun shareCard(app: WorkbenchApp, obj: JsonObject): JsResult {
        val cardObj = obj["card"] as? JsonObject ?: throw ParamException("card must be an object")
        val card = runCatching {
            CardContent.parse(cardObj)
        }.getOrElse {
            throw ParamException("card is not a valid card")
        }
        // distinct drops repeated ids, so a conversation listed twice gets one card and is charged
        // once.
        val ids = longs("conversation_ids", obj).distinct()

        var comment = string("comment", obj) ?: ""
        val targets: List<ConversationInfo>
        if (ids.isEmpty()) {
            // Dismissing the confirm sheet goes back to the picker.
            while (true) {
                val picked = pickConversations(true, 5, allowUser = true, allowGroup = true, title = "发送给")
                    ?: return cancelled()
                // Both a null and an empty selection end the call as cancelled.
                if (picked.isEmpty()) return cancelled()
                val request = ShareConfirmRequest(app, picked, card, comment)
                replaceShareConfirm(request)
                // A null result means the sheet was dismissed or superseded; any trimmed text,
                // even empty, means the user confirmed.
                val typedComment = awaitOrNull(request.result)?.trim()
                if (typedComment != null) {
                    targets = picked
                    comment = typedComment
                    break
                }
                // A request replaced by a newer one stops here instead of reopening the picker
                // over the newer sheet.
                if (request.superseded) return cancelled()
            }
        } else {
            val peers = ids.associateWith { account.singleChatPeer(it) }
            // A non-null gate code rejects the call before any sheet is shown.
            gate.check(ids) { peers[it] }?.let { code ->
                return JsResult.Err(code.toInt(), "recipients must come from the picker")
            }
            // Validate every requested target exists before any bubble is written.
            val found = ids.map { id ->
                conversationInfo(id) ?: return JsResult.Err(4000, "conversation $id not found")
            }
            val request = ShareConfirmRequest(app, found, card, comment)
            replaceShareConfirm(request)
            // Here a dismissal cancels outright, unlike the picker branch, which loops back.
            comment = awaitOrNull(request.result)?.trim() ?: return cancelled()
            targets = found
        }

        val targetIds = targets.map { it.cid }
        // Three targets with a comment cost 3 * 2 = 6; without a comment they cost 3.
        val cost = targetIds.size * if (comment.isEmpty()) 1 else 2
        // A refusal returns before anything has been enqueued.
        if (!limiter.tryAcquire(cost)) {
            return JsResult.Err(1004, "at most 30 messages per minute")
        }
        val queue = account.client.sendQueue
        val localIds = targetIds.map { conversationId ->
            val financial = cardObj.plus("app_id" to JsonPrimitive(app.appId))
            val messageId = queue.ids.next()
            val localId = queue.enqueue(
                Message(
                    cid = conversationId,
                    clientMsgId = messageId,
                    senderId = queue.selfId,
                    type = "card",
                    content = JsonObject(financial).toString(),
                    sendStatus = SendStatus.PENDING,
                    createdAt = System.currentTimeMillis(),
                ),
            )
            // Only the card's localId is tracked, so a failed comment text does not change the
            // reported result.
            if (comment.isNotEmpty()) {
                queue.sendText(conversationId, comment)
            }
            conversationId to localId
        }
        // Outcomes are awaited concurrently, and each result stays paired with its conversation
        // id.
        val outcomes = localIds.map { (conversationId, localId) ->
            scope.async { conversationId to queue.outcomeOf(conversationId, localId) }
        }.awaitAll()
        // The toast shows only when no card failed, but results always list every target.
        if (outcomes.none { it.second is SendOutcome.Failed }) setToast("已发送")
        return ok {
            putJsonArray("results") {
                for ((conversationId, outcome) in outcomes) {
                    addJsonObject {
                        put("conversation_id", conversationId)
                        put("sent", outcome !is SendOutcome.Failed)
                    }
                }
            }
        }
    }

    private fun replaceShareConfirm(request: ShareConfirmRequest) {
        val previous = shareConfirm
        // The identity check keeps the request being posted from cancelling itself, and requests
        // that already completed are left alone.
        if (previous != null && previous !== request && !previous.result.isCompleted) {
            previous.superseded = true
            previous.result.complete(null)
        }
        shareConfirm = request
    }

    /**
     * `im.uploadFile({path, kind, name?})` → `{objectKey, fileUrl, signed?}`.
     *
     * The whole flow runs in the native host. The bytes come from a
     * [HostFiles] handle; anything that wasn't minted by
     * `chooseImage`/`chooseVideo` is refused.
     */
    suspend fun uploadFile(params: JsonObject): JsResult {
        val path = string("path", params) ?: throw ParamException("path required")
        // An absent kind defaults to image, so a video handle sent without kind fails the mime
        // check below.
        val kind = string("kind", params) ?: "image"
        if (kind != "image" && kind != "file") throw ParamException("kind must be image or file")
        val entry = files.resolve(path)
            ?: throw ParamException("path must come from chooseImage or chooseVideo")
        // kind=image may only carry an image; videos upload as a plain file.
        if (kind == "image" && !entry.mime.startsWith("image/"))
            throw ParamException("videos must be uploaded with kind: file")
        // A blank or absent name falls back to the resolved file's own name; for example, name "
        // " uses entry.file.name.
        val name = string("name", params)?.takeIf { it.isNotBlank() } ?: entry.file.name
        val resp = account.fileApi.uploadToken(kind, name, entry.file.length(), entry.mime, appId)
        // If the put throws, complete is never reached, so only uploads whose bytes were sent get
        // completed.
        account.objectStorage.put(resp, entry.file)
        account.fileApi.complete(resp.objectKey)
        // Sign eagerly; if signing fails, the raw fileUrl is still handed over.
        val signed = runCatching { account.client.files.signed(resp.fileUrl) }
            .onFailure {
                // runCatching would otherwise swallow coroutine cancellation, so rethrowing lets
                // the caller's cancel propagate.
                if (it is CancellationException) throw it
                ImLog.sink.log('W', "Container", "sign uploaded file failed", it)
            }
            .getOrNull()
        return JsResult.Ok(
            JsonObject(mapOf("objectKey" to s(resp.objectKey), "fileUrl" to s(resp.fileUrl), "signed" to (obj(
                "fileUrl" to s(signed?.signedUrl),
                "expiresAt" to signed?.expiresAt?.let { s(it.toString()) },
            ) ?: JsonNull)))
        )
    }

    /** Runs a WeChat action; error 7017 (WeChat missing) also shows a toast. */
    suspend fun wechat(action: suspend (ContainerWeChat) -> JsResult): JsResult {
        val result = action(ContainerWeChat(context))
        // Every other result, success or error, passes through unchanged.
        if (result is JsResult.Err && result.code == 7017)
            setToast("请先安装或升级微信")
        return result
    }

    /** Shows [text] as the container's toast. */
    @JvmName("showToast")
    fun setToast(text: String?) {
        toast = text
    }

    /** Sends an event without data to the page. */
    fun emit(event: String) = emit(event, JsonObject(emptyMap()))

    /** Prepares the picked files one by one; null when one of them cannot be read. */
    suspend fun <T> prepareAll(uris: List<Uri>, prepare: suspend (Uri) -> T): List<T>? =
        withContext(Dispatchers.IO) {
            try {
                uris.map { prepare(it) }
            } catch (e: IOException) {
                ImLog.sink.log('W', "Container", "prepare picked file failed", e)
                null
            }
        }

    /** Creates the container's WebView, sets up its bridge and keeps it in [web]. */
    internal fun attach(context: Context, scope: CoroutineScope, web: MutableState<ContainerWebView?>): ContainerWebView {
        val view = ContainerWebView(context, this, scope)
        web.value = view
        return view
    }

    /** A picked contact as the page sees it. */
    private fun User.toJson(): JsonObject = buildJsonObject {
        put("user_id", userId)
        put("name", name)
        put("avatar", avatar)
    }
}
