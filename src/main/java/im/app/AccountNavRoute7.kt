/*
 * Renders one destination of the account navigation graph: the object is built with a fixed
 * classId, and each call picks a branch from it. Values 0 to 12 each have a branch, and any other
 * value falls through to the file preview. A branch reads its route arguments from the back stack
 * entry's Bundle and takes the media or auth API from app.graph. It then keeps its callbacks, and
 * for the report and file preview screens its parsed argument object, in the composer's remembered
 * slots inside replace groups, and passes them to the screen composable. Within each group the
 * change checks must run before rememberedValue. Groups must open and close in the same order on
 * every recomposition, or slots are read out of place.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app

import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.media.MediaFiles
import im.app.ui.container.AppContainerScreen
import im.app.ui.location.LocationPickerScreen
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.FilePreviewScreen
import im.app.ui.me.ChangePasswordScreen
import im.app.ui.me.ChangePhoneScreen
import im.app.ui.me.ConversationFilesScreen
import im.app.ui.me.DeactivateScreen
import im.app.ui.me.DownloadsScreen
import im.app.ui.pclogin.PcLoginScreen
import im.app.ui.pclogin.QrLoginScreen
import im.app.ui.report.ReportScreen
import im.app.ui.report.ReportTarget
import im.core.presentation.Place
import im.data.network.AuthApi
import im.data.network.AuthCodeDto
import im.data.network.QrLoginDevice
import im.app.ui.group.GroupQrScreen
import im.app.ui.me.LoginDevicesScreen

/**
 * Destination content for the account navigation graph; [classId] selects the screen.
 */
class AccountNavRoute7(
    private val app: ImApplication,
    private val account: AccountSession,
    private val nav: NavHostController,
    private val classId: Int,
) : Function3<NavBackStackEntry, Composer, Int, Unit> {

    /** Same destinations, built with the account passed first. */
    constructor(
        account: AccountSession,
        app: ImApplication,
        nav: NavHostController,
        classId: Int,
    ) : this(app, account, nav, classId)

    /**
     * Called by navigation with the destination's back stack entry in p1 and the active composer
     * in p2; each call composes exactly one screen, chosen by classId.
     */
    override fun invoke(
        p1: NavBackStackEntry,
        p2: Composer,
        p3: Int,
    ) {
        // The branch is fixed for this instance, so every recomposition of the destination takes
        // the same path and meets the same sequence of groups and slots.
        when (classId) {
            0 -> {
                val entry = p1
                val composer = p2
                // If the entry has no arguments Bundle, the !! throws here; if the Bundle lacks
                // "gid", Bundle.getLong returns 0.
                val gid = entry.arguments!!.getLong("gid")
                val graph = app.graph
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                // changedInstance compares nav by identity with the value recorded at the last
                // composition, so the callback is rebuilt only when a different controller
                // instance arrives.
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                // Composer.Empty means the slot has never been written, as on first composition;
                // otherwise the stored callback is reused so the screen sees the same lambda
                // instance and can skip recomposing.
                val next = if (invalid || slot === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 0)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                // The slot only ever holds what this group stored, so the unchecked cast matches
                // the type written a few lines above.
                val back = next as () -> Unit
                composer.endReplaceGroup()
                val mediaApi = graph.media
                // The trailing 0 is passed through as the composer argument the screen expects
                // alongside composer.
                (::GroupQrScreen as (AccountSession, Long, MediaFiles, () -> Unit, Composer, Int) -> Unit)(account, gid, mediaApi, back, composer, 0)
                Unit
            }

            1 -> {
                val composer = p2
                val graph = app.graph
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                val next = if (invalid || slot === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 3)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val back = next as () -> Unit
                composer.endReplaceGroup()
                val mediaApi = graph.media
                (::DownloadsScreen as (AccountSession, MediaFiles, () -> Unit, (FilePreviewArgs) -> Unit, Composer, Int) -> Unit)(account, mediaApi, back, { args -> openPreview(nav, args) }, composer, 0)
                Unit
            }

            2 -> {
                val entry = p1
                val composer = p2
                // Unlike branches using !!, a missing Bundle here gives cid -1; a Bundle present
                // without "cid" still gives Bundle's default of 0.
                val cid = entry.arguments?.getLong("cid") ?: -1L
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                val next = if (invalid || slot === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 20)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val back = next as () -> Unit
                composer.endReplaceGroup()
                // The screen receives the whole app rather than app.graph, and the remembered back
                // callback.
                (::ConversationFilesScreen as (ImApplication, AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(
                    app,
                    account,
                    cid,
                    back,
                    composer,
                    0
                )
                Unit
            }

            3 -> {
                val composer = p2
                val graph = app.graph
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                val next = if (invalid || slot === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 22)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val back = next as () -> Unit
                composer.endReplaceGroup()
                // Login devices take the whole graph rather than a single API from it.
                (::LoginDevicesScreen as (AppGraph, AccountSession, () -> Unit, Composer, Int) -> Unit)(graph, account, back, composer, 0)
                Unit
            }

            4 -> {
                val entry = p1
                val composer = p2
                val graph = app.graph
                composer.startReplaceGroup(-1633490746)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                // The callback also captures the back stack entry, so it must be rebuilt when the
                // entry instance changes, not only when nav does.
                val changed = composer.changedInstance(entry)
                val slot = composer.rememberedValue()
                // Non-short-circuit or makes both changedInstance calls run every time; each one
                // reads and records its own slot, so skipping the second would shift later slots.
                val next = if (invalid or changed || slot === Composer.Empty) {
                    val kRef = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                // Example: same controller but a new entry after navigating here again gives
                // invalid false and changed true, so a fresh callback bound to the new entry is
                // stored.
                val backToLogin = next as () -> Unit
                composer.endReplaceGroup()
                // DeactivateScreen gets the graph, the account and the callback built from nav and
                // entry.
                (::DeactivateScreen as (AppGraph, AccountSession, () -> Unit, Composer, Int) -> Unit)(graph, account, backToLogin, composer, 0)
                Unit
            }

            5 -> {
                val entry = p1
                val composer = p2
                val args = entry.arguments!!
                composer.startReplaceGroup(5004770)
                // Keyed on entry.id alone, so the arguments are parsed once per back stack entry
                // and reused across recompositions of it.
                val changed = composer.changed(entry.id)
                val slot = composer.rememberedValue()
                val next = if (changed || slot === Composer.Empty) {
                    val type = args.getInt("type")
                    val uid = args.getLong("uid")
                    val gid = args.getLong("gid")
                    val cid = args.getLong("cid")
                    // A missing "seqs" becomes an empty string, which the split below turns into
                    // an empty list.
                    val seqs = args.getString("seqs") ?: ""
                    // Splits on commas, trims, and keeps only entries that parse as Long: "12,
                    // 15,x," gives [12, 15], while "" splits to [""] and yields [].
                    val seqList = seqs.split(',').mapNotNull {
                        it.trim().toLongOrNull()
                    }

                    // Fields are passed in the order type, uid, gid, cid, then the parsed seq
                    // list; absent numeric keys arrive as 0 from Bundle.
                    val newTarget = ReportTarget(
                        type,
                        uid,
                        gid,
                        cid,
                        seqList,
                    )
                    composer.updateRememberedValue(newTarget)
                    newTarget
                } else {
                    slot
                }
                val target = next as ReportTarget
                composer.endReplaceGroup()
                val graph = app.graph
                // A second group gives the back callback its own slot after the ReportTarget slot;
                // the two groups must keep this order.
                composer.startReplaceGroup(-1633490746)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val changed2 = composer.changedInstance(entry)
                val slot2 = composer.rememberedValue()
                // Same nav-and-entry check as branch 4, with both checks always evaluated.
                val next2 = if (invalid or changed2 || slot2 === Composer.Empty) {
                    val kRef = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot2
                }
                val onBack = next2 as () -> Unit
                composer.endReplaceGroup()
                val mediaApi = graph.media
                // The report screen gets the remembered target, so re-parsing happens only when
                // entry.id changes.
                (::ReportScreen as (AccountSession, MediaFiles, ReportTarget, () -> Unit, Composer, Int) -> Unit)(
                    account,
                    mediaApi,
                    target,
                    onBack,
                    composer,
                    0
                )
                Unit
            }

            6 -> {
                val composer = p2
                val graph = app.graph
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                val next = if (invalid || slot === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 14)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val onDone = next as () -> Unit
                composer.endReplaceGroup()
                // ChangePhoneScreen receives the graph, the account and the remembered completion
                // callback.
                (::ChangePhoneScreen as (AppGraph, AccountSession, () -> Unit, Composer, Int) -> Unit)(graph, account, onDone, composer, 0)
                Unit
            }

            7 -> {
                val composer = p2
                val graph = app.graph
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                val next = if (invalid || slot === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 15)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val onDone = next as () -> Unit
                composer.endReplaceGroup()
                // Only the auth API from the graph is passed, together with the account and the
                // completion callback.
                (::ChangePasswordScreen as (AccountSession, AppGraph, () -> Unit, Composer, Int) -> Unit)(
                    account,
                    graph,
                    onDone,
                    composer,
                    0
                )
                Unit
            }

            8 -> {
                val composer = p2
                val graph = app.graph
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                val next = if (invalid || slot === Composer.Empty) {
                    // This group keys only on nav, so the callback is rebuilt when the controller
                    // instance changes.
                    val kRef = AccountNavPopBackLambda(nav, 7)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val pop = next as () -> Unit
                composer.endReplaceGroup()
                // A second group stores the pick callback; the order pop-then-pick must stay fixed
                // between compositions.
                composer.startReplaceGroup(5004770)
                val nav2 = nav
                val it2 = nav
                val invalid2 = composer.changedInstance(it2)
                val slot2 = composer.rememberedValue()
                val next2 = if (invalid2 || slot2 === Composer.Empty) {
                    val kRef2: (Place) -> Unit = { place ->
                        nav2.previousBackStackEntry?.savedStateHandle?.set(
                            "calendar_place",
                            listOf(place.latitude.toString(), place.longitude.toString(), place.name, place.address),
                        )
                        nav2.popBackStack()
                    }
                    composer.updateRememberedValue(kRef2)
                    kRef2
                } else {
                    slot2
                }
                // This callback takes the chosen Place, unlike the no-argument callbacks
                // elsewhere.
                val onPick = next2 as (Place) -> Unit
                composer.endReplaceGroup()
                // Compared with branch 12, which passes the route's cid in this position and null
                // for the pick callback, this call passes 0L and supplies onPick.
                (@androidx.compose.runtime.Composable { LocationPickerScreen(account,
                    0L,
                    graph.media,
                    pop,
                    onPick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 48)
                Unit
            }

            9 -> {
                val entry = p1
                val composer = p2
                // A missing "appId" reads as 0 and a missing "path" as an empty string.
                val appId = entry.arguments!!.getLong("appId")
                val path = entry.arguments!!.getString("path") ?: ""
                composer.startReplaceGroup(-1633490746)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val changed = composer.changedInstance(entry)
                val slot = composer.rememberedValue()
                // The back callback depends on both nav and entry, so either changing rebuilds it.
                val next = if (invalid or changed || slot === Composer.Empty) {
                    val kRef = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val back = next as () -> Unit
                composer.endReplaceGroup()
                // Separate group for the app-opening callback, which keys only on nav.
                composer.startReplaceGroup(5004770)
                val nav2 = nav
                val it2 = nav
                val invalid2 = composer.changedInstance(it2)
                val slot2 = composer.rememberedValue()
                val next2 = if (invalid2 || slot2 === Composer.Empty) {
                    val kRef2: (String) -> Unit = { route -> nav2.navigate(route) }
                    composer.updateRememberedValue(kRef2)
                    kRef2
                } else {
                    slot2
                }
                // This callback takes a String argument, unlike the back callback.
                val openApp = next2 as (String) -> Unit
                composer.endReplaceGroup()
                // Passes null for one parameter and the trailing ints through to the callee
                // unchanged.
                (@androidx.compose.runtime.Composable { AppContainerScreen(app,
                    account,
                    appId,
                    path,
                    back,
                    openApp,
                    null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                Unit
            }

            10 -> {
                val entry = p1
                val composer = p2
                val args = entry.arguments!!
                val graph = app.graph
                // A missing "code" becomes an empty string and is passed on as is.
                val code = args.getString("code") ?: ""
                composer.startReplaceGroup(-1633490746)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val changed = composer.changedInstance(entry)
                val slot = composer.rememberedValue()
                val next = if (invalid or changed || slot === Composer.Empty) {
                    val kRef = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val back = next as () -> Unit
                composer.endReplaceGroup()
                // Built fresh on each composition and not remembered; getBoolean defaults to
                // false, so without "pushed" the device is null.
                val device = if (args.getBoolean("pushed")) {
                    // Each missing string field becomes empty, so a pushed entry always yields a
                    // device object even with partial data.
                    QrLoginDevice(
                        args.getString("os") ?: "",
                        args.getString("ver") ?: "",
                        args.getString("model") ?: "",
                    )
                } else {
                    null
                }
                (::QrLoginScreen as (AccountSession, AuthApi, String, () -> Unit, QrLoginDevice?, Composer, Int) -> Unit)(
                    account,
                    graph.authApi,
                    code,
                    back,
                    device,
                    composer,
                    0
                )
                Unit
            }

            11 -> {
                val entry = p1
                val composer = p2
                val graph = app.graph
                composer.startReplaceGroup(-1633490746)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val changed = composer.changedInstance(entry)
                val slot = composer.rememberedValue()
                val next = if (invalid or changed || slot === Composer.Empty) {
                    val kRef = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val back = next as () -> Unit
                composer.endReplaceGroup()
                // PcLoginScreen gets the graph, the account and a back callback bound to both nav
                // and entry.
                (::PcLoginScreen as (AppGraph, AccountSession, () -> Unit, Composer, Int) -> Unit)(graph, account, back, composer, 0)
                Unit
            }

            12 -> {
                val entry = p1
                val composer = p2
                // Unlike branch 2, this reads cid with !!, so a missing Bundle throws rather than
                // defaulting.
                val cid = entry.arguments!!.getLong("cid")
                val graph = app.graph
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot = composer.rememberedValue()
                val next = if (invalid || slot === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 28)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot
                }
                val onBack = next as () -> Unit
                composer.endReplaceGroup()
                val mediaApi = graph.media
                // The route's cid fills the position where branch 8 passes 0L, and no pick
                // callback is supplied.
                (@androidx.compose.runtime.Composable { LocationPickerScreen(account, cid, mediaApi, onBack, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                Unit
            }

            else -> {
                val entry = p1
                val composer = p2
                // Any classId outside 0 to 12 arrives here and is treated as a file preview route.
                val args = entry.arguments!!
                composer.startReplaceGroup(5004770)
                // Keyed on entry.id, so the thirteen arguments are read into FilePreviewArgs once
                // per entry.
                val changed = composer.changed(entry.id)
                val slot = composer.rememberedValue()
                val next = if (changed || slot === Composer.Empty) {
                    // Missing longs read as 0, missing booleans as false, and missing strings are
                    // replaced with empty strings, so construction never sees null text.
                    val args2 = FilePreviewArgs(
                        args.getLong("cid"),
                        args.getLong("seq"),
                        args.getLong("sender"),
                        args.getLong("ts"),
                        args.getString("content") ?: "",
                        args.getString("path") ?: "",
                        args.getString("conv") ?: "",
                        args.getString("senderName") ?: "",
                        args.getBoolean("rec"),
                        args.getLong("dn"),
                        args.getLong("dv"),
                        args.getBoolean("dd"),
                        args.getString("local") ?: "",
                    )
                    composer.updateRememberedValue(args2)
                    args2
                } else {
                    slot
                }
                val previewArgs = next as FilePreviewArgs
                composer.endReplaceGroup()
                // The pop callback lives in a second group after the args slot, keyed only on nav.
                composer.startReplaceGroup(5004770)
                val nav = nav
                val it = nav
                val invalid = composer.changedInstance(it)
                val slot2 = composer.rememberedValue()
                val next2 = if (invalid || slot2 === Composer.Empty) {
                    val kRef = AccountNavPopBackLambda(nav, 4)
                    composer.updateRememberedValue(kRef)
                    kRef
                } else {
                    slot2
                }
                val pop = next2 as () -> Unit
                composer.endReplaceGroup()
                // Receives the whole app and the remembered preview arguments.
                (::FilePreviewScreen as (ImApplication, AccountSession, FilePreviewArgs, () -> Unit, Composer, Int) -> Unit)(
                    app,
                    account,
                    previewArgs,
                    pop,
                    composer,
                    0
                )
                Unit
            }
        }
    }
}
