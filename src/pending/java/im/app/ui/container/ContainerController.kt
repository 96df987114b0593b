/*
 * Holds the Compose-observable state of one hosted web app container: the load phase, the reveal
 * cover, progress, back navigation, toasts and one pending request slot per picker or dialog. A
 * page call such as chooseContact publishes a request object into its slot, so the UI can show it.
 * The call then suspends until the request's deferred result completes, and turns the outcome into
 * a JsResult. Host callbacks such as onClose, onReload and userAgent are no-ops or empty until the
 * host assigns them. sendToPage stays null until the page bridge exists.
 */
package im.app.ui.container

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.app.AccountSession
import im.app.AppGraph
import im.app.media.CacheSweep
import im.app.ui.components.ExternalAppAsk
import im.core.jsapi.JsResult
import im.core.jsapi.SendRateLimiter
import im.core.sync.SendChain
import im.data.network.AuthCodeDto
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull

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
    val gate = SendChain(2)

    val limiter = SendRateLimiter()

    var app by mutableStateOf<DesktopApp?>(null)
    var title by mutableStateOf("")
    var navButton by mutableStateOf<MeDestination?>(null)

    var phase by mutableStateOf<Phase>(Phase.Preparing)

    /**
     * Each lambda reads its property when it runs. A successful reveal drops the loading cover,
     * and a failed one calls whatever onReload the host has assigned by then.
     */
    val reveal = PageReveal(
        onRevealed = { loadingShown = null },
        onRevealFailed = { onReload() },
    )
    var progress by mutableIntStateOf(0)
    var canGoBack by mutableStateOf(false)

    var toast by mutableStateOf<String?>(null)

    val external = ExternalAppAsk { toast = it }

    /** Non-null while the loading cover is up; null thereafter. */
    var loadingShown by mutableStateOf<DesktopApp?>(null)
    /**
     * The predicate is evaluated on every check, so it follows the current cover rather than the
     * state at construction.
     */
    val loading = CacheSweep({ loadingShown != null })

    var modal by mutableStateOf<ModalRequest?>(null)

    var contactPicker by mutableStateOf<ContactPickRequest?>(null)
    var orgMemberPicker by mutableStateOf<OrgMemberPickRequest?>(null)
    var conversationPicker by mutableStateOf<ConversationPickRequest?>(null)
    var shareConfirm by mutableStateOf<ShareConfirm?>(null)

    var scan by mutableStateOf<ScanRequest?>(null)

    var imagePick by mutableStateOf<ImagePickRequest?>(null)
    var videoSource by mutableStateOf<VideoSourceRequest?>(null)
    var videoPick by mutableStateOf<VideoPickRequest?>(null)
    var userAgent: () -> String = { "" }

    var preview by mutableStateOf<PreviewRequest?>(null)
    var location by mutableStateOf<LocationPickRequest?>(null)
    var stacked by mutableStateOf<StackedRequest?>(null)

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
            maxCount = maxCount,
            scopeDeptIds = data.longs("scope_dept_ids"),
            selectedIds = data.longs("selected_ids"),
            multiple = multiple,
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
        @Suppress("UNCHECKED_CAST")
        val convIds = pickConversations(
            data.prim("multiple")?.booleanOrNull ?: false,
            data.prim("max_count")?.intOrNull ?: 5,
            data.prim("allow_group")?.booleanOrNull ?: true,
            data.prim("allow_user")?.booleanOrNull ?: true,
            "选择会话",
        ) as List<Long>? ?: return cancelled()
        // The ids are returned as JSON numbers, in the order the picker returned them.
        return ok {
            put(
                "conv_ids",
                JsonArray(convIds.map { JsonPrimitive(it) }),
            )
        }
    }
}
