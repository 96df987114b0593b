/*
 * Registers the account-scoped destinations on a navigation graph, each bound to one route in
 * AppRoutes. Each destination reads its route arguments from the back stack entry, builds its
 * screen with the shared account session, and passes the screen positional callbacks. Callbacks
 * that move within this graph call the NavHostController directly, and the rest go through TapNav.
 * Two destinations also share state through their entry's saved state handle: the feedback list
 * reads a refresh flag, and the calendar editor reads a chosen place and a prefill list stored
 * under fixed keys.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app

import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.currentComposer
import im.app.reminders.MessageRemindersScreen
import im.app.ui.announce.AnnouncementDetailScreen
import im.app.ui.announce.AnnouncementListScreen
import im.app.ui.calendar.CalendarEditScreen
import im.app.ui.calendar.CalendarEventScreen
import im.app.ui.calendar.CalendarScreen
import im.app.ui.contacts.TenantLinksScreen
import im.app.ui.group.MyGroupsScreen
import im.app.ui.me.MyProfileScreen
import im.app.ui.me.PrivacyScreen
import im.app.ui.me.feedback.FeedbackDetailScreen
import im.app.ui.me.feedback.FeedbackListScreen
import im.app.ui.meeting.MeetingsScreen
import im.app.ui.workbench.AppHomeScreen
import im.core.model.CalendarLocation
import im.core.presentation.CalendarPrefill
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import im.app.ui.chat.SingleChatInfoScreen
import im.app.ui.friends.AddFriendScreen
import im.app.ui.group.GroupSettingsScreen
import im.app.ui.profile.ProfileScreen

/**
 * 账号作用域内的各路由目的地：日历、反馈、隐私、个人资料、群组、应用主页、公告、会议与消息提醒。
 */
internal fun NavGraphBuilder.accountSignedInScreenSection(
    account: AccountSession,
    nav: TapNav,
    controller: NavHostController,
) {
    composable(AppRoutes.CALENDAR) { entry ->
        CalendarScreen(
            account = account,
            {
                // 仅在当前目的地处于前台时出栈，避免重复点击连续返回
                if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.popBackStack()
                }
            },
            { eventId -> nav.open(AppRoutes.calendarDetail(eventId)) },
            { day -> nav.open(Routes.calendarEdit(0L, day)) },
        )
    }
    // The flag starts as false when the key is absent, and the list screen receives its current
    // value on every recomposition.
    composable(AppRoutes.FEEDBACK) { entry ->
        val refresh = entry.savedStateHandle
            .getStateFlow("feedback_refresh", false)
            .collectAsStateWithLifecycle()
        FeedbackListScreen(
            account,
            { controller.popBackStack() },
            { dto -> nav.open("me/feedback-detail/${dto.feedbackId}") },
            refresh.value,
            { entry.savedStateHandle["feedback_refresh"] = false },
            currentComposer as ComposerImpl,
            0,
        )
    }
    composable(AppRoutes.FEEDBACK_DETAIL) { entry ->
        val id = entry.arguments!!.getLong("id")
        FeedbackDetailScreen(
            account,
            id,
            { controller.popBackStack() },
        )
    }
    composable(AppRoutes.PRIVACY) {
        PrivacyScreen(
            account,
            { controller.popBackStack() },
            { nav.open("me/block-list") },
        )
    }
    composable(AppRoutes.CALENDAR_DETAIL) { entry ->
        val id = entry.arguments!!.getLong("id")
        CalendarEventScreen(
            account = account,
            id,
            { controller.popBackStack() },
            { eventId -> nav.open(Routes.calendarEdit(eventId)) },
            { userId -> nav.open("profile/$userId") },
            { chatId -> nav.open("chat/$chatId") },
            { link -> nav.open("web?url=" + Uri.encode(link)) },
        )
    }
    composable(AppRoutes.MY_PROFILE) {
        val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) nav.open("avatar/crop?uri=" + Uri.encode(uri.toString()))
        }
        MyProfileScreen(
            account,
            { controller.popBackStack() },
            { nav.open("me/im-id") },
            { nav.open("me/phone") },
            { nav.open("me/password") },
            { nav.open("me/qr") },
            { nav.open("me/work-status") },
            { url -> nav.open("avatar/view?url=" + Uri.encode(url)) },
            { pick.launch("image/*") },
        )
    }
    composable(AppRoutes.MY_GROUPS) {
        MyGroupsScreen(
            account,
            { controller.popBackStack() },
            { chatId -> nav.open("chat/$chatId") },
        )
    }
    composable(AppRoutes.CALENDAR_EDIT) { entry ->
        val handle = entry.savedStateHandle
        // remember keyed on the handle keeps one StateFlow across recompositions; it emits null
        // until something is stored under "calendar_place".
        val placeFlow: StateFlow<List<String>?> = remember(handle) {
            handle.getStateFlow<List<String>?>("calendar_place", null)
        }
        // Only the value 1 counts as opened from a message; this decides what happens after a
        // save.
        val fromMessage = entry.arguments!!.getInt("msg") == 1
        // 预填格式：[标题, 描述, 是否带地点("1"), 地点名, 地址, 纬度, 经度]
        val prefill = remember(handle) {
            val parts = handle.get<List<String>>("calendar_prefill")
            // Lists shorter than seven items give no prefill at all rather than a partial one.
            if (parts != null && parts.size >= 7) {
                // Any marker other than "1" drops the place, even if parts 3 to 6 hold values.
                val location = if (parts[2] == "1") {
                    CalendarLocation(
                        parts[3],
                        parts[4],
                        parts[5].toDoubleOrNull() ?: 0.0,
                        parts[6].toDoubleOrNull() ?: 0.0,
                    )
                } else {
                    null
                }
                CalendarPrefill(parts[0], parts[1], location)
            } else {
                null
            }
        }
        val id = entry.arguments!!.getLong("id")
        val day = entry.arguments!!.getLong("day")
        // A missing "book" key reads as 0, which gives false.
        val book = entry.arguments!!.getInt("book") == 1
        CalendarEditScreen(
            account = account,
            id,
            day,
            book,
            prefill,
            placeFlow,
            { controller.navigate(AppRoutes.CALENDAR_PLACE_PICKER) },
            { handle.set<List<String>?>("calendar_place", null) },
            { controller.popBackStack() },
            { eventId ->
                controller.popBackStack()
                // The editor is popped first, so the event detail takes its place on the stack;
                // when opened from a message, saving only returns to the previous screen.
                if (!fromMessage) controller.navigate(AppRoutes.calendarDetail(eventId))
            },
            { controller.popBackStack() },
        )
    }
    composable(AppRoutes.APP_HOME) { entry ->
        val botId = entry.arguments!!.getLong("botId")
        AppHomeScreen(
            account = account,
            botId,
            { controller.popBackStack() },
            { route -> controller.navigate(route) },
            { chatId ->
                controller.popBackStack()
                // Popping app home before opening the chat means backing out of the chat skips app
                // home.
                nav.open("chat/$chatId")
            },
        )
    }
    composable(AppRoutes.TENANT_LINKS) {
        TenantLinksScreen(
            account,
            { controller.popBackStack() },
            { link -> nav.open("tenant-links/${link.linkId}") },
        )
    }
    composable(AppRoutes.ANNOUNCEMENT_LIST) {
        AnnouncementListScreen(
            account = account,
            { controller.popBackStack() },
            { announcementId -> nav.open("announcements/$announcementId") },
        )
    }
    composable(AppRoutes.ANNOUNCEMENT_DETAIL) { entry ->
        val id = entry.arguments!!.getLong("id")
        AnnouncementDetailScreen(
            account,
            id,
            { controller.popBackStack() },
            { link -> nav.open("web?url=" + Uri.encode(link)) },
        )
    }
    composable(AppRoutes.MEETINGS) { entry ->
        MeetingsScreen(
            account = account,
            {
                // 仅在当前目的地处于前台时出栈，避免重复点击连续返回
                if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.popBackStack()
                }
            },
            { nav.open("meeting/create") },
            { nav.open("meeting/join") },
            { meetingId -> nav.open("meeting/detail/$meetingId") },
            { nav.open("calendar/edit?id=0&day=0&book=1&msg=") },
            { eventId -> nav.open(AppRoutes.calendarDetail(eventId)) },
        )
    }
    composable(AppRoutes.MESSAGE_REMINDERS) {
        // Reminders are opened by both chat id and message id so the target message inside that
        // chat can be shown.
        MessageRemindersScreen(
            account = account,
            { controller.popBackStack() },
            { chatId, messageId -> nav.open(if (messageId > 0) "chat/$chatId?at=$messageId" else "chat/$chatId") },
        )
    }
}

/*
 * Builds the Compose content for four account navigation destinations. The class is a
 * three-argument function that the navigation graph calls with a back-stack entry, a composer and
 * a flags value. Each branch reads its route argument and wraps the held NavHostController,
 * openUser and TapNav in small callback objects. These are cached in composition slots and passed
 * to one screen composable. Callbacks are rebuilt only when their inputs change, so the screens
 * get the same instances across recompositions. The fields are set at construction and only read
 * afterwards.
 */
/** Content of the account nav destinations; [classId] picks add-friend, chat info, profile or group settings. */
class AccountNavEntryContent(
    private val account: AccountSession,
    private val nav: NavHostController,
    private val openUser: (Long) -> Unit,
    private val go: TapNav,
    private val classId: Int
) : (Any?, Any?, Any?) -> Any? {

    /**
     * Takes go before openUser and fixes classId at 3. That matches none of the 0, 1 and 2
     * branches, so every instance built this way renders the else branch with GroupSettingsScreen.
     */
    constructor(
        account: AccountSession,
        nav: NavHostController,
        go: TapNav,
        openUser: (Long) -> Unit
    ) : this(account, nav, openUser, go, 3)

    /**
     * Dispatches on classId after casting the entry and composer to NavBackStackEntry and
     * ComposerImpl; any other argument types throw ClassCastException. Each branch emits exactly
     * one screen into that composer.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(entryArg: Any?, composerArg: Any?, flagsArg: Any?): Any? {
        when (classId) {
            // Needs no route argument. It builds seven callbacks (one from the controller, one
            // from openUser and four from the same TapNav) and hands them to AddFriendScreen with
            // the account.
            0 -> {
                entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Each startReplaceGroup/end(false) pair holds one cached callback, and the pairs
                // must stay balanced and in this order. rememberedValue reads slots by position,
                // so moving or inserting a block would hand a stored callback to the wrong
                // parameter on the next recomposition.
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                // On first composition the slot holds Composer.Empty, so a wrapper is created and
                // stored. Later passes reuse it unless changedInstance reports a different
                // controller object, in which case a new wrapper replaces the old one.
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    rememberedPopBackStack = PopBackStackLambda(navController, 2)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                // openUser is checked with changed, which compares by equality, while the
                // controller and TapNav use changedInstance, which compares by identity. A new but
                // equal openUser therefore keeps the old MainActivityLambda.
                val changedOpenUser = composer.changed(this.openUser)
                var rememberedOpenUser = composer.rememberedValue()
                if (changedOpenUser || rememberedOpenUser == empty) {
                    rememberedOpenUser = this.openUser
                    composer.updateRememberedValue(rememberedOpenUser)
                }
                val openUserCallback =
                    rememberedOpenUser as (Long) -> Unit
                composer.endReplaceGroup()
                // The next four blocks all wrap the same TapNav and differ only in the integer
                // given to AccountNav4Lambda (4 to 7). Each still needs its own slot so that the
                // four callbacks stay separate cached objects.
                composer.startReplaceGroup(5004770)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                var rememberedTapNav = composer.rememberedValue()
                if (changedTapNav || rememberedTapNav == empty) {
                    rememberedTapNav = TapNavShortcut5(tap)
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val tapNavCallback =
                    rememberedTapNav as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val changedTapNav2 = composer.changedInstance(tap)
                var rememberedTapNav2 = composer.rememberedValue()
                if (changedTapNav2 || rememberedTapNav2 == empty) {
                    rememberedTapNav2 = TapNavShortcut6(tap)
                    composer.updateRememberedValue(rememberedTapNav2)
                }
                val tapNavCallback2 =
                    rememberedTapNav2 as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val changedTapNav3 = composer.changedInstance(tap)
                var rememberedTapNav3 = composer.rememberedValue()
                if (changedTapNav3 || rememberedTapNav3 == empty) {
                    rememberedTapNav3 = TapNavShortcut7(tap)
                    composer.updateRememberedValue(rememberedTapNav3)
                }
                val tapNavCallback3 =
                    rememberedTapNav3 as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val changedTapNav4 = composer.changedInstance(tap)
                var rememberedTapNav4 = composer.rememberedValue()
                if (changedTapNav4 || rememberedTapNav4 == empty) {
                    rememberedTapNav4 = TapNavShortcut8(tap)
                    composer.updateRememberedValue(rememberedTapNav4)
                }
                val tapNavCallback4 =
                    rememberedTapNav4 as () -> Unit
                composer.endReplaceGroup()
                // The trailing 0 passes no change information, so AddFriendScreen checks its
                // arguments itself.
                (::AddFriendScreen as (AccountSession, () -> Unit, (String) -> Unit, () -> Unit, () -> Unit, () -> Unit, () -> Unit, Composer, Int) -> Unit)(
                    this.account,
                    popBackStack,
                    { uid: String -> openUserCallback(uid.toLongOrNull() ?: 0L) },
                    tapNavCallback,
                    tapNavCallback2,
                    tapNavCallback3,
                    tapNavCallback4,
                    composer,
                    0
                )
                // Unit is returned explicitly because the function type declares Any?.
                return Unit
            }

            1 -> {
                // Reads cid and uses it twice. For example, a route carrying cid 42 yields 42,
                // which is passed to SingleChatInfoScreen and also captured in the TapNav
                // callback.
                val entry = entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Route argument; 0 when the entry carries no arguments
                val cid = entry.arguments?.getLong("cid") ?: 0L
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    // The back callback here is an AccountNav15ControllerLambda, not a
                    // PopBackStackLambda. The branches that use it each pass their own integer:
                    // 18, 19, 21 and 22.
                    rememberedPopBackStack = AccountNavPopBackLambda(navController, 18)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val changedOpenUser = composer.changed(this.openUser)
                var rememberedOpenUser = composer.rememberedValue()
                if (changedOpenUser || rememberedOpenUser == empty) {
                    rememberedOpenUser = this.openUser
                    composer.updateRememberedValue(rememberedOpenUser)
                }
                val openUserCallback =
                    rememberedOpenUser as (Long) -> Unit
                composer.endReplaceGroup()
                // This callback captures cid as well as the TapNav, so it is rebuilt when either
                // changes. Say cid goes from 5 to 7 with the same TapNav: changed(cid) is true, so
                // AccountNavActionLambda(tap, 7, 0) replaces the stored callback, which had captured
                // 5.
                composer.startReplaceGroup(-1633490746)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                // Each changed call occupies a slot of its own. Both checks therefore run before
                // being combined, and the slot order stays the same whatever either result is.
                val changedCid = composer.changed(cid) or changedTapNav
                var rememberedTapNav = composer.rememberedValue()
                if (changedCid || rememberedTapNav == empty) {
                    rememberedTapNav = AccountNavActionLambda(tap, cid, 0)
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val tapNavCallback =
                    rememberedTapNav as () -> Unit
                composer.endReplaceGroup()
                (::SingleChatInfoScreen as (AccountSession, Long, () -> Unit, () -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(
                    this.account,
                    cid,
                    popBackStack,
                    tapNavCallback,
                    { uid -> openUserCallback(uid.toString().toLongOrNull() ?: 0L) },
                    composer,
                    0
                )
                return Unit
            }

            2 -> {
                // Reads userId and passes this.openUser to ProfileScreen directly, without
                // caching. The two Long-taking AccountNav15Lambda callbacks (15 and 16) capture no
                // route value, so they depend only on the TapNav's identity.
                val entry = entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Route argument; 0 when the entry carries no arguments
                val userId = entry.arguments?.getLong("userId") ?: 0L
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    rememberedPopBackStack = AccountNavPopBackLambda(navController, 19)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                var rememberedTapNav = composer.rememberedValue()
                if (changedTapNav || rememberedTapNav == empty) {
                    rememberedTapNav = { uid: Long -> tap.open(Routes.report(1, uid)) }
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val onUserTap =
                    rememberedTapNav as (Long) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val changedTapNav2 = composer.changedInstance(tap)
                var rememberedTapNav2 = composer.rememberedValue()
                if (changedTapNav2 || rememberedTapNav2 == empty) {
                    rememberedTapNav2 = { uid: Long -> tap.open("org-admin/member/$uid") }
                    composer.updateRememberedValue(rememberedTapNav2)
                }
                val onStoryTap =
                    rememberedTapNav2 as (Long) -> Unit
                composer.endReplaceGroup()
                (::ProfileScreen as (AccountSession, Long, () -> Unit, (Long) -> Unit, (String) -> Unit, (Long) -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(
                    this.account,
                    userId,
                    popBackStack,
                    this.openUser,
                    { url: String -> this.go.open("avatar/view?url=" + Uri.encode(url)) },
                    onUserTap,
                    onStoryTap,
                    composer,
                    0
                )
                return Unit
            }

            else -> {
                // Every classId other than 0, 1 and 2 lands here, including the 3 set by the
                // secondary constructor. Ten callbacks are built before GroupSettingsScreen runs.
                val entry = entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Route argument; 0 when the entry carries no arguments
                val gid = entry.arguments?.getLong("gid") ?: 0L
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    rememberedPopBackStack = AccountNavPopBackLambda(navController, 21)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.endReplaceGroup()
                // Blocks keyed -1633490746 hold callbacks that capture gid, and they are rebuilt
                // when gid or the TapNav changes. Blocks keyed 5004770 depend on one input only.
                composer.startReplaceGroup(-1633490746)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                val changedGid = composer.changed(gid) or changedTapNav
                var rememberedTapNav = composer.rememberedValue()
                if (changedGid || rememberedTapNav == empty) {
                    rememberedTapNav = { cid: Long -> tap.open("chat/$cid/search") }
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val onAddMembers =
                    rememberedTapNav as (Long) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                val changedTapNav2 = composer.changedInstance(tap)
                val changedGid2 = composer.changed(gid) or changedTapNav2
                var rememberedTapNav3 = composer.rememberedValue()
                if (changedGid2 || rememberedTapNav3 == empty) {
                    rememberedTapNav3 = AccountNavActionLambda(tap, gid, 1)
                    composer.updateRememberedValue(rememberedTapNav3)
                }
                val onFilesTap =
                    rememberedTapNav3 as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val changedOpenUser = composer.changed(this.openUser)
                var rememberedOpenUser = composer.rememberedValue()
                if (changedOpenUser || rememberedOpenUser == empty) {
                    rememberedOpenUser = this.openUser
                    composer.updateRememberedValue(rememberedOpenUser)
                }
                val onOpenUser =
                    rememberedOpenUser as (Long) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                // A second controller callback gets its own slot with integer 22 instead of
                // reusing popBackStack. GroupSettingsScreen therefore receives two distinct
                // controller callbacks.
                val changedPopBackStack2 = composer.changedInstance(navController)
                var rememberedPopBackStack2 = composer.rememberedValue()
                if (changedPopBackStack2 || rememberedPopBackStack2 == empty) {
                    rememberedPopBackStack2 = AccountNavPopBackLambda(navController, 22)
                    composer.updateRememberedValue(rememberedPopBackStack2)
                }
                val popBackStack2 = rememberedPopBackStack2 as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val changedTapNav4 = composer.changedInstance(tap)
                var rememberedTapNav4 = composer.rememberedValue()
                if (changedTapNav4 || rememberedTapNav4 == empty) {
                    rememberedTapNav4 = { uid: Long -> tap.open("profile/$uid") }
                    composer.updateRememberedValue(rememberedTapNav4)
                }
                val onUserTap =
                    rememberedTapNav4 as (Long) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                // Here changedInstance(tap) comes first, and the infix or still evaluates
                // changed(gid) when it is true. A short-circuiting || would skip that slot
                // whenever the TapNav changed, which would shift the slot that rememberedValue
                // reads next.
                val changedTapNav5 = composer.changedInstance(tap) or composer.changed(gid)
                var rememberedTapNav5 = composer.rememberedValue()
                if (changedTapNav5 || rememberedTapNav5 == empty) {
                    rememberedTapNav5 = AccountNavActionLambda(tap, gid, 2)
                    composer.updateRememberedValue(rememberedTapNav5)
                }
                val onLeaveTap =
                    rememberedTapNav5 as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                val changedTapNav6 = composer.changedInstance(tap) or composer.changed(gid)
                var rememberedTapNav6 = composer.rememberedValue()
                if (changedTapNav6 || rememberedTapNav6 == empty) {
                    rememberedTapNav6 = AccountNavActionLambda(tap, gid, 3)
                    composer.updateRememberedValue(rememberedTapNav6)
                }
                val onSearchTap =
                    rememberedTapNav6 as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                val changedTapNav7 = composer.changedInstance(tap) or composer.changed(gid)
                var rememberedTapNav7 = composer.rememberedValue()
                if (changedTapNav7 || rememberedTapNav7 == empty) {
                    rememberedTapNav7 = AccountNavActionLambda(tap, gid, 4)
                    composer.updateRememberedValue(rememberedTapNav7)
                }
                val onBlockTap =
                    rememberedTapNav7 as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                val changedTapNav8 = composer.changedInstance(tap)
                val changedGid8 = composer.changed(gid) or changedTapNav8
                var rememberedTapNav8 = composer.rememberedValue()
                if (changedGid8 || rememberedTapNav8 == empty) {
                    rememberedTapNav8 = AccountNavActionLambda(tap, gid, 5)
                    composer.updateRememberedValue(rememberedTapNav8)
                }
                val onAiTap =
                    rememberedTapNav8 as () -> Unit
                composer.endReplaceGroup()
                // Arguments are positional. Swapping two callbacks of the same type, such as the
                // several () -> Unit ones, still compiles but wires the wrong action into the
                // screen.
                val account = this.account
                val go = this.go
                (@androidx.compose.runtime.Composable {
                    GroupSettingsScreen(
                    account,
                    gid,
                    popBackStack,
                    onUserTap,
                    { go.open("group/$gid/members") },
                    onAddMembers,
                    onBlockTap,
                    onFilesTap,
                    onSearchTap,
                    popBackStack2,
                    )
                } as (Composer, Int) -> Unit)(composer, 0)
                return Unit
            }
        }
    }
}
