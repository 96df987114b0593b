/*
 * Packs the click handlers of several screens into one Function0<Unit>. Each public constructor
 * stores a fixed branch id plus eight captured values, and invoke() switches on that id, casts the
 * slots back to their real types and runs that screen's action. Storage clearing, location lookup,
 * SMS code and phone-change submits set their busy or error states synchronously, then hand the
 * long work to a coroutine in the captured scope. Scan results are classified and routed to peer,
 * group, URL or text targets. A missing permission launches a system request instead of acting.
 */
package im.app.ui.me

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.view.LifecycleCameraController
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.locshare.LocationShareManager
import im.app.locshare.rememberLocationShareStarterRun
import im.app.media.StorageSpace
import im.app.ui.chat.CodeScan.Found
import im.app.ui.chat.openPersonQr
import im.app.ui.components.Toasts
import im.app.ui.location.LocationViewLocating
import im.app.ui.location.locationViewScreenHasPermission
import im.app.ui.login.submitSmsCode
import im.app.ui.media.WatermarkState
import im.app.ui.media.capture
import im.app.ui.meeting.MeetingEntry
import im.app.ui.meeting.MeetingJoinAction
import im.core.presentation.GroupQr
import im.core.presentation.Place
import im.core.presentation.ScanTarget
import im.core.presentation.VerifyFlow
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The primary constructor is private, so ids and slot layouts come only from the secondary
 * constructors below. Slots are untyped and every branch casts them back, so a constructor and its
 * branch must agree on which value sits in which slot, or invoke() throws ClassCastException.
 */
class StorageScreensActions private constructor(
    private val `$id`: Int,
    private val `$arg0`: Any?,
    private val `$arg1`: Any?,
    private val `$arg2`: Any?,
    private val `$arg3`: Any?,
    private val `$arg4`: Any?,
    private val `$arg5`: Any?,
    private val `$arg6`: Any?,
    private val `$arg7`: Any?,
) : Function0<Unit> {

    /**
     * Branch 1, start location sharing. Slots differ from parameter order: 0 context, 1 permission
     * launcher, 2 minutes, 3 dialog, 4 manager, 5 requestFg, 6 notification launcher, 7 session.
     */
    constructor(
        context: Context,
        permissionLauncher: ManagedActivityResultLauncher<*, *>,
        minutes: MutableState<*>,
        notificationLauncher: ManagedActivityResultLauncher<*, *>,
        session: AccountSession,
        dialog: MutableState<*>,
        manager: LocationShareManager,
        requestFg: MutableState<*>,
    ) : this(1, context, permissionLauncher, minutes, dialog, manager, requestFg, notificationLauncher, session)

    /**
     * Branch 3, locate on the map: 0 permission launcher, 1 scope, 2 locWaiting, 3 loc, 4 place, 5
     * context, 6 callback, 7 map.
     */
    constructor(
        permissionLauncher: ManagedActivityResultLauncher<*, *>,
        scope: CoroutineScope,
        locWaiting: MutableState<*>,
        context: Context,
        callback: Function2<*, *, *>,
        map: AMap,
        place: Place,
        loc: MutableState<*>,
    ) : this(3, permissionLauncher, scope, locWaiting, loc, place, context, callback, map)

    /**
     * Branch 2, handle a scan result: 0 found, 1 scope, 2 scanText, 3 app, 4 session, 5
     * onOpenPeer, 6 onOpenUrl, 7 onOpenGroup.
     */
    constructor(
        found: Found,
        app: ImApplication,
        onOpenPeer: Function1<*, *>,
        scope: CoroutineScope,
        onOpenUrl: Function1<*, *>,
        onOpenGroup: Function1<*, *>,
        session: AccountSession,
        scanText: MutableState<*>,
    ) : this(2, found, scope, scanText, app, session, onOpenPeer, onOpenUrl, onOpenGroup)

    /**
     * Id 7 has no case of its own and lands in the else branch: 0 entry, 1 session, 2 input, 3
     * meetingDiag, 4 context, 5 meetingLoadGen, 6 busy, 7 onJoined.
     */
    constructor(
        entry: MeetingEntry,
        input: MutableState<*>,
        session: AccountSession,
        onJoined: Function0<*>,
        meetingDiag: MutableState<*>,
        meetingLoadGen: MutableState<*>,
        context: Context,
        busy: MutableState<*>,
    ) : this(7, entry, session, input, meetingDiag, context, meetingLoadGen, busy, onJoined)

    /**
     * Branch 0, clear storage; here the slots follow the parameter order, name in slot 0 through
     * clearDialog in slot 7.
     */
    constructor(
        name: String,
        scope: CoroutineScope,
        dialog: MutableState<*>,
        busy: MutableState<*>,
        space: StorageSpace,
        blocked: MutableState<*>,
        clearRound: MutableState<*>,
        clearDialog: MutableState<*>,
    ) : this(0, name, scope, dialog, busy, space, blocked, clearRound, clearDialog)

    /**
     * Branch 6, camera capture: 0 context, 1 scope, 2 previewAltHeadline, 3 watermarkText, 4
     * onCapture, 5 animatable, 6 controller, 7 watermark.
     */
    constructor(
        scope: CoroutineScope,
        context: Context,
        previewAltHeadline: MutableState<*>,
        animatable: Animatable<*, *>,
        controller: LifecycleCameraController,
        watermark: WatermarkState,
        onCapture: Function1<*, *>,
        watermarkText: MutableState<*>,
    ) : this(6, context, scope, previewAltHeadline, watermarkText, onCapture, animatable, controller, watermark)

    /**
     * Branch 5, phone change submit: 0 flow, 1 scope, 2 busy, 3 error, 4 onDone, 5 phoneInput, 6
     * acceptedTerms, 7 session.
     */
    constructor(
        scope: CoroutineScope,
        busy: MutableState<*>,
        error: MutableState<*>,
        flow: VerifyFlow,
        session: AccountSession,
        onDone: Function0<*>,
        phoneInput: MutableState<*>,
        acceptedTerms: MutableState<*>,
    ) : this(5, flow, scope, busy, error, onDone, phoneInput, acceptedTerms, session)

    /**
     * Branch 4, SMS code submit: 0 input, 1 scope, 2 submitting, 3 smsCodeInput, 4 graph, 5 part0,
     * 6 handler, 7 completion.
     */
    constructor(
        scope: CoroutineScope,
        submitting: MutableState<*>,
        smsCodeInput: MutableState<*>,
        handler: Function2<*, *, *>,
        input: String,
        completion: Function2<*, *, *>,
        part0: MutableState<*>,
        graph: AppGraph,
    ) : this(4, input, scope, submitting, smsCodeInput, graph, part0, handler, completion)

    override fun invoke() {
        when (`$id`) {
            0 -> {
                val scope = `$arg1` as CoroutineScope
                @Suppress("UNCHECKED_CAST")
                val busy2 = `$arg2` as MutableState<Boolean?>
                @Suppress("UNCHECKED_CAST")
                val blocked2 = `$arg5` as MutableState<String?>
                @Suppress("UNCHECKED_CAST")
                val clearRound2 = `$arg6` as MutableState<Int>
                @Suppress("UNCHECKED_CAST")
                val clearDialog2 = `$arg7` as MutableState<Boolean>
                // Slot 2 is the dialog state, not busy; it is cleared to null before the clear
                // begins.
                busy2.value = null
                @Suppress("UNCHECKED_CAST")
                val busy = `$arg3` as MutableState<Boolean>
                // The real busy state goes true synchronously, before the coroutine starts;
                // clearStorage receives the same state object.
                busy.value = true
                val name = `$arg0` as String
                val space = `$arg4` as StorageSpace
                // The clear runs in the captured scope, so the click returns at once and the work
                // is cancelled together with that scope.
                scope.launch {
                    clearStorageRun(name, space, busy, blocked2, clearRound2 as MutableState<Int?>, clearDialog2 as MutableState<Int>)
                }
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                val minutes2 = `$arg2` as MutableState<Number>
                val ctx0 = `$arg0` as Context
                // Fine location is checked on every tap; without it, fine and coarse are both
                // requested and this tap returns without starting anything.
                val fine0 = ContextCompat.checkSelfPermission(ctx0, Manifest.permission.ACCESS_FINE_LOCATION)
                if (fine0 != PackageManager.PERMISSION_GRANTED) {
                    @Suppress("UNCHECKED_CAST")
                    (`$arg1` as ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>).launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                    return
                }
                // Number.toLong truncates, so a minutes value of 15.9 becomes 15.
                val mins = minutes2.value.toLong()
                val s = `$arg7` as AccountSession
                // On Android 13 (API 33) and later the notification permission is also needed;
                // when it is missing it is requested and sharing is not started on this tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(ctx0, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    @Suppress("UNCHECKED_CAST")
                    (`$arg6` as ManagedActivityResultLauncher<String, Boolean>).launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val dialog2 = `$arg3` as MutableState<Boolean?>
                    val mgr = `$arg4` as LocationShareManager
                    @Suppress("UNCHECKED_CAST")
                    val requestFg2 = `$arg5` as MutableState<Int>
                    // Both permissions are in place here, so the duration in minutes and false go
                    // to the starter along with the dialog and requestFg states.
                    rememberLocationShareStarterRun(
                        s,
                        dialog2,
                        mgr,
                        requestFg2,
                        mins,
                        false,
                    )
                }
            }

            2 -> {
                val found = `$arg0` as Found
                @Suppress("UNCHECKED_CAST")
                val scanText2 = `$arg2` as MutableState<String?>
                val app = `$arg3` as ImApplication
                app.graph.server
                // The host comes from a fixed base URL: runCatching turns a parse failure into
                // null, Locale.ROOT keeps lowercasing independent of the device language, and an
                // empty host also becomes null. For this URL the host is im.example.
                val host = runCatching { URI("https://im.example/api/v1".trim()).host }.getOrNull()
                    ?.lowercase(Locale.ROOT)
                    ?.takeIf { it.isNotEmpty() }
                // GroupQr.of classifies the scanned text against that host, and the when routes
                // each ScanTarget kind to a callback, the scanText state or a toast.
                when (val target = GroupQr.of(found.text, host)) {
                    is ScanTarget.Person -> {
                        @Suppress("UNCHECKED_CAST")
                        val onOpenPeer = `$arg5` as (Long) -> Unit
                        val scope = `$arg1` as CoroutineScope
                        val code = target.code
                        // A person without a code opens the peer directly; with a code,
                        // imageViewerImageActions runs in a coroutine and is handed onOpenPeer
                        // too.
                        if (code == null) {
                            onOpenPeer(target.userId)
                        } else {
                            val session = `$arg4` as AccountSession
                            scope.launch {
                                openPersonQr(session, target, code, onOpenPeer)
                            }
                        }
                    }

                    is ScanTarget.Group -> {
                        // Slot 7 holds onOpenGroup, which receives the group code.
                        @Suppress("UNCHECKED_CAST")
                        (`$arg7` as (String) -> Unit)(target.code)
                    }
                    is ScanTarget.Text -> scanText2.value = target.text
                    is ScanTarget.Web -> {
                        // Slot 6 holds onOpenUrl, which receives the scanned URL.
                        @Suppress("UNCHECKED_CAST")
                        (`$arg6` as (String) -> Unit)(target.url)
                    }
                    is ScanTarget.Login -> Toasts.show("请用「扫一扫」扫描电脑上的二维码")
                    is ScanTarget.WebLogin, is ScanTarget.App, is ScanTarget.Migrate -> Toasts.show("请用「扫一扫」扫描这个二维码")
                }
            }

            3 -> {
                @Suppress("UNCHECKED_CAST")
                val locWaiting2 = `$arg2` as MutableState<Boolean>
                // Taps are ignored while a lookup is pending. The flag is set before the coroutine
                // starts, so a second quick tap cannot launch a second load.
                if (!locWaiting2.value) {
                    val ctx = `$arg5` as Context
                    // Without permission, fine and coarse location are requested instead and
                    // nothing is loaded on this tap.
                    if (ctx.locationViewScreenHasPermission()) {
                        locWaiting2.value = true
                        val place = `$arg4` as Place
                        @Suppress("UNCHECKED_CAST")
                        val loc2 = `$arg3` as MutableState<Boolean?>
                        val callback = `$arg6` as Function2<*, *, *>
                        val map = `$arg7` as AMap
                        val scope = `$arg1` as CoroutineScope
                        scope.launch {
                            // LocationViewLocating receives locWaiting2 together with the map,
                            // place and loc states, and clears the flag when the locate ends.
                            LocationViewLocating(callback, map, ctx, place, loc2, locWaiting2)(this)
                        }
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        (`$arg0` as ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>).launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            )
                        )
                    }
                }
            }

            4 -> {
                @Suppress("UNCHECKED_CAST")
                val submitting2 = `$arg2` as MutableState<Boolean>
                // submitting goes true and smsCodeInput is cleared to null synchronously, before
                // the coroutine starts.
                submitting2.value = true
                @Suppress("UNCHECKED_CAST")
                val smsCodeInput2 = `$arg3` as MutableState<String?>
                smsCodeInput2.value = null
                @Suppress("UNCHECKED_CAST")
                val part0 = `$arg5` as MutableState<String?>
                val graph = `$arg4` as AppGraph
                val handler = `$arg6` as Function2<*, *, *>
                val input = `$arg0` as String
                val completion = `$arg7` as Function2<*, *, *>
                val scope = `$arg1` as CoroutineScope
                scope.launch {
                    // submitSmsCode gets both of those states back along with the input, part0,
                    // graph, handler and completion.
                    submitSmsCode(
                        graph,
                        input,
                        (part0 as MutableState<String>).value,
                        handler as (im.core.model.InvitePending?) -> Unit,
                        completion as (String) -> Unit,
                        smsCodeInput2,
                        part0,
                        submitting2,
                    )
                }
            }

            5 -> {
                @Suppress("UNCHECKED_CAST")
                val busy2 = `$arg2` as MutableState<Boolean>
                // busy is set and the error state (slot 3, held as premium2) is cleared before
                // launching, so an earlier error is gone while the new submit runs.
                busy2.value = true
                @Suppress("UNCHECKED_CAST")
                val premium2 = `$arg3` as MutableState<String?>
                premium2.value = null
                val s = `$arg7` as AccountSession
                @Suppress("UNCHECKED_CAST")
                val phoneInput = `$arg5` as MutableState<String?>
                @Suppress("UNCHECKED_CAST")
                val acceptedTerms = `$arg6` as MutableState<String?>
                val flow = `$arg0` as VerifyFlow
                @Suppress("UNCHECKED_CAST")
                val active3 = `$arg4` as Function0<Unit>
                val scope = `$arg1` as CoroutineScope
                scope.launch {
                    submitPhoneChange(flow, s, active3, phoneInput as MutableState<String>, acceptedTerms as MutableState<String>, premium2 as MutableState<String>, busy2)
                }
            }

            6 -> {
                val scope = `$arg1` as CoroutineScope
                val onCapture = `$arg4` as Function1<*, *>
                @Suppress("UNCHECKED_CAST")
                val watermarkText2 = `$arg3` as MutableState<String?>
                @Suppress("UNCHECKED_CAST")
                val previewAltHeadline2 = `$arg2` as MutableState<String?>
                // Unlike the other branches, no coroutine is launched here: viewfinderCapture is
                // called on the spot and receives the scope itself.
                @Suppress("UNCHECKED_CAST")
                capture(
                    scope,
                    `$arg0` as Context,
                    previewAltHeadline2 as MutableState<Boolean>,
                    `$arg5` as Animatable<Float, AnimationVector1D>,
                    `$arg6` as LifecycleCameraController,
                    `$arg7` as WatermarkState,
                    onCapture as (java.io.File) -> Unit,
                    watermarkText2 as MutableState<Boolean>,
                )
            }

            else -> {
                // The else branch serves id 7. The input text is read once, at tap time, so edits
                // made after the tap do not change what is joined.
                @Suppress("UNCHECKED_CAST")
                val value = (`$arg2` as MutableState<String>).value
                val entry = `$arg0` as MeetingEntry
                val attempt = entry.attempt
                val session = `$arg1` as AccountSession
                @Suppress("UNCHECKED_CAST")
                val meetingLoadGen2 = `$arg5` as MutableState<String?>
                val context = `$arg4` as Context
                @Suppress("UNCHECKED_CAST")
                val onJoined = `$arg7` as Function0<Unit>
                @Suppress("UNCHECKED_CAST")
                val meetingDiag2 = `$arg3` as MutableState<String?>
                @Suppress("UNCHECKED_CAST")
                val busy2 = `$arg6` as MutableState<Long?>
                // entry.attempt takes the dropped meeting id (none here) and the join, which it
                // runs once the microphone is allowed.
                val join: suspend (Boolean) -> Unit = { replace ->
                    MeetingJoinAction(
                        session,
                        value,
                        onJoined,
                        meetingDiag2 as MutableState<Boolean>,
                        meetingLoadGen2 as MutableState<Boolean>,
                        context,
                    ).run(replace)
                }
                attempt(0L, join as (Boolean, kotlin.coroutines.Continuation<in Unit>) -> Any)
            }
        }
    }
}
