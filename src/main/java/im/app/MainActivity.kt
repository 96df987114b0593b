/*
 * Sets up the main screen and turns launch intents into pending navigation targets. onCreate
 * applies the theme and parses the launch intent only on a fresh, non-history start. It then shows
 * either the privacy consent screen or the app content, depending on the consent flow from
 * app.graph. onNewIntent swaps in each new intent and parses it the same way. handleOpenIntent
 * writes targets into pending holders on ImApplication, DriveTransferService and
 * LocationShareService, then removes the extras and data it consumed so the same intent is not
 * acted on twice.
 */
package im.app

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import im.app.ui.RebuildLocalDbAction
import kotlinx.coroutines.launch
import im.app.ui.components.EmptyState
import im.app.ui.components.LoadingState
import im.app.ui.login.LoginScreen
import im.app.ui.media.LocalFilePreview
import im.app.call.CallFloatInApp
import im.app.meeting.MeetingFloatInApp
import im.app.ui.orgadmin.OrgAdminNav
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.drive.DriveTransferService
import im.app.locshare.LocationShareMapHost
import im.app.ui.announce.AnnouncementHost
import im.app.locshare.LocationShareService
import im.app.ui.components.ToastHost
import im.app.ui.theme.ImTheme
import im.app.ui.theme.LocalImColors
import im.app.update.UpdateHost

/**
 * 应用入口 Activity。
 *
 * 职责：
 * - 安装 Theme 与 Compose 内容树（[ImTheme] 包裹 [AppRoot]）。
 * - 解析可能携带的"打开会话"意图（UID/CID），写入 [ImApplication.pendingOpenUid]/[ImApplication.pendingOpenCid]。
 */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // 先于 super.onCreate 应用 Theme.Im，让首帧就带该主题的背景。
    setTheme(R.style.Theme_Im)
    super.onCreate(savedInstanceState)
    // The application object must be an ImApplication, or this cast throws.
    val app = application as ImApplication

    // 从最近任务重新启动时，Intent 仍带着上次的 extra，不再重复解析。
    val launchedFromHistory = (intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
    if (savedInstanceState == null && !launchedFromHistory) {
      // 通知深链：仅首次创建时解析（savedInstanceState 非 null 表示重建，重播会重复开会话）。
      handleOpenIntent(app, intent)
    }

    setContent {
      ImTheme {
        // 在 ImTheme 内接管系统栏外观。
        ThemedSystemBars()
        // 深色模式整窗底色用纯黑，浅色模式用 ImColors.ground。
        val windowGround = if (SystemChrome.getDark()) Color.Black else LocalImColors.current.ground
        Box(
          modifier = Modifier
            .fillMaxSize()
            .background(windowGround, RectangleShape)
            .systemBarsPadding(),
        ) {
          // 隐私协议闸门：未同意就不渲染 AppRoot。
          // collectAsStateWithLifecycle：Activity 不在前台时不继续收集。
          val agreed by app.graph.privacyAgreed.collectAsStateWithLifecycle()
          if (!agreed) {
            // Keyed on app, so the same callback instance is reused across recompositions.
            val onDismiss = remember(app) { { app.onPrivacyAgreedRun() } }
            PrivacyConsentScreen(onDismiss)
          } else {
            // 内容宽度上限 760dp，宽屏时水平居中。
            Box(
              modifier = Modifier.fillMaxSize(),
              contentAlignment = Alignment.TopCenter,
            ) {
              Box(
                modifier = Modifier
                  .fillMaxHeight()
                  .widthIn(max = 760.dp)
                  .fillMaxWidth(),
              ) { AppRoot(app) }
            }
            // Composed only after consent, as a sibling of the centered box, so the 760dp width
            // limit does not apply to it.
            UpdateHost(app.graph.updater)
          }

          // 全局提示宿主，放在内容之后以浮在其上。
          ToastHost()
        }
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent, so the extras removed below are removed from the intent the
    // Activity keeps.
    setIntent(intent)
    handleOpenIntent(application as ImApplication, intent)
  }

  companion object {
    /**
     * 解析通知深链 extra 与 jkim://push/chat 链接，写入 pending 表。
     * 由 [onCreate]（首次创建）与 [onNewIntent] 调用。
     */
    @JvmStatic
    fun handleOpenIntent(app: ImApplication, intent: Intent?) {
      // A missing extra or a value of 0 or less leaves the pending conversation unchanged.
      val cid = intent?.getLongExtra("im.app.OPEN_CID", 0L) ?: 0L
      val pendingCid = app.pendingOpenCid
      val pendingUid = app.pendingOpenUid
      if (cid > 0L) {
        // A uid of 0 or less becomes null, which clears any earlier uid instead of pairing it with
        // the new cid. Every branch writes the uid before the cid.
        val uid = intent?.getLongExtra("im.app.OPEN_UID", 0L)?.takeIf { it > 0L }
        pendingUid.value = uid
        pendingCid.value = cid
        intent?.removeExtra("im.app.OPEN_CID")
        intent?.removeExtra("im.app.OPEN_UID")
      }

      // 推送深链 jkim://push/chat?cid=..&uid=..：解析后清掉 data，避免重复处理。
      val data = intent?.data
      if (data != null && data.scheme == "jkim" && data.host == "push" && data.path == "/chat") {
        val linkCid = data.getQueryParameter("cid")?.toLongOrNull()?.takeIf { it > 0L }
        if (linkCid != null) {
          pendingUid.value = data.getQueryParameter("uid")?.toLongOrNull()?.takeIf { it > 0L }
          pendingCid.value = linkCid
        }
        // The data is cleared even when cid is missing or invalid, so a bad link is dropped rather
        // than parsed again.
        intent?.data = null
      }

      if (intent?.getBooleanExtra("im.drive.open_transfers", false) == true) {
        intent.removeExtra("im.drive.open_transfers")
        DriveTransferService.pendingOpen.value = true
      }

      // 位置共享常驻通知点击：记下要打开的共享地图，并打开对应会话。
      val openMapCid = intent?.getLongExtra("im.locshare.open_map", 0L) ?: 0L
      // This block runs after the earlier ones. If an intent carries both OPEN_CID and a map cid,
      // the map cid wins and the uid becomes null.
      if (openMapCid > 0L) {
        intent?.removeExtra("im.locshare.open_map")
        LocationShareService.pendingOpenMap.value = openMapCid
        pendingUid.value = null
        pendingCid.value = openMapCid
      }
      // 日程提醒通知点击：记下会话与提醒序号。
      val reminderCid = intent?.getLongExtra("im.app.OPEN_REMINDER_CID", 0L) ?: 0L
      if (reminderCid > 0L) {
        // A missing sequence is stored as 0 alongside the cid.
        val reminderSeq = intent?.getLongExtra("im.app.OPEN_REMINDER_SEQ", 0L) ?: 0L
        app.pendingOpenReminder.value = reminderCid to reminderSeq
        intent?.removeExtra("im.app.OPEN_REMINDER_CID")
        intent?.removeExtra("im.app.OPEN_REMINDER_SEQ")
      }
      // 打开指定日程。
      val eventUid = intent?.getLongExtra("im.app.OPEN_CALENDAR_EVENT", 0L) ?: 0L
      // An event uid of 0 or less is ignored, and its extra is left on the intent.
      if (eventUid > 0L) {
        app.pendingOpenEvent.value = eventUid
        intent?.removeExtra("im.app.OPEN_CALENDAR_EVENT")
      }
    }
  }
}

/**
 * Chooses what the window shows: the login screen, the switching notice, the local-database repair
 * screen, the login screen for adding an account, or the signed-in app of the current account.
 */
@Composable
fun AppRoot(app: ImApplication) {
  val graph = app.graph
  val auth by graph.auth.collectAsStateWithLifecycle()
  val corrupt by graph.dbCorrupt.collectAsStateWithLifecycle()
  val adding by graph.addingAccount.collectAsStateWithLifecycle()
  when (val state = auth) {
    AppGraph.AuthState.LoggedOut -> LoginScreen(graph)
    AppGraph.AuthState.Switching -> {
      val text by graph.switchingText.collectAsStateWithLifecycle()
      LoadingState(text)
    }
    is AppGraph.AuthState.LoggedIn -> when {
      corrupt != null -> LocalDbHost(graph)
      adding -> LoginScreen(graph, adding = true, onBack = { graph.addingAccount.value = false })
      // Keyed on the session, so switching identity builds a fresh navigation state.
      else -> key(state.account) { AccountNav(app, state.account) }
    }
  }
}

/** The repair screen for a local database found broken: rebuilding it resyncs from the server. */
@Composable
fun LocalDbHost(graph: AppGraph) {
  val scope = rememberCoroutineScope()
  val rebuilding = remember { mutableStateOf(false) }
  // The flag is set before the launch, so the screen shows the rebuild as started at once.
  val rebuild = remember(scope, graph) { { rebuilding.value = true; scope.launch(block = RebuildLocalDbAction(graph)) } }
  if (rebuilding.value) {
    LoadingState("正在重建本机数据…")
  } else {
    EmptyState(
      R.drawable.ic_cloud_off,
      "本机聊天记录已损坏",
      "重建后会重新同步服务器上保留的消息",
      "重建",
      { rebuild() },
    )
  }
}

/** Hosts one account's screens: its ViewModels live as long as the session (AccountViewModelStores). */
@Composable
fun AccountNav(app: ImApplication, session: AccountSession) {
  val stores: AccountViewModelStores = viewModel()
  val owner = remember(session) { AccountViewModelStoreOwner(stores, session) }
  val view = LocalView.current
  DisposableEffect(session) { AccountNavDisposable(view, stores, session, 0) }
  CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
    NotificationPermission()
    AccountNavContent(app, session)
    // A minimized call or meeting floats over every page of the account.
    CallFloatInApp(session)
    MeetingFloatInApp(session)
    LocationShareMapHost(session)
  }
}

/** The NavHost over [AccountNavGraph], plus the pending targets that notifications and links leave behind. */
@Composable
fun AccountNavContent(app: ImApplication, session: AccountSession) {
  val nav = rememberNavController()
  val lifecycle = LocalLifecycleOwner.current.lifecycle as LifecycleRegistry
  val tapNav = remember(nav, lifecycle) { TapNav(nav, lifecycle) }
  val publicSubscribed = remember { mutableStateOf(false) }
  val graph = remember(nav, tapNav, app, session) {
    AccountNavGraph(
      nav, tapNav, app, session,
      onItem = `MainActivityKt$$ExternalSyntheticLambda8`(nav, 2) as (String) -> Unit,
      state = publicSubscribed,
      orgAdminNav = OrgAdminNav(
        { dept: Long -> nav.navigate("org-admin/member-form?dept=$dept") },
        { uid: Long -> nav.navigate("org-admin/member-form?uid=$uid") },
        { uid: Long -> nav.navigate("org-admin/member/$uid") },
        { dept: Long -> nav.navigate("org-admin/dept/$dept") },
        { nav.navigate("org-admin/left") },
        { nav.navigate("org-admin/invites") },
        { nav.navigate("org-admin/admins") },
        { uid: Long -> nav.navigate("org-admin/role/$uid") },
      ),
      onSelect = `MainActivityKt$$ExternalSyntheticLambda8`(nav, 10) as (String) -> Unit,
      onScan = `MainActivityKt$$ExternalSyntheticLambda8`(nav, 11) as (String) -> Unit,
      onAssistant = { nav.navigate("assistant/history") },
      onHistory = { sid: String -> nav.navigate("assistant?sid=$sid") },
    )
  }
  Box(Modifier.fillMaxSize().background(PageMotion.UNDERLAY)) {
    // Files tapped in chats, records, the drive and favorites open the file preview route.
    CompositionLocalProvider(LocalFilePreview provides remember(nav) { { args -> openFilePreview(nav, args) } }) {
    NavHost(
      nav,
      startDestination = "home",
      enterTransition = AccountNavContentLambda1(0) as AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
      exitTransition = AccountNavContentLambda1(11) as AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
      popEnterTransition = AccountNavContentLambda1(22) as AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
      popExitTransition = AccountNavLambda4(0) as AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
      builder = graph,
    )
    }
  }

  // Targets left by notifications, links and other accounts; each is consumed once.
  val pendingCid = app.pendingOpenCid.collectAsStateWithLifecycle()
  LaunchedEffect(pendingCid.value) { openPendingAccount(app, session, nav, pendingCid) }
  val pendingUser = app.pendingOpenUser.collectAsStateWithLifecycle()
  LaunchedEffect(pendingUser.value) { openPendingUser(app, session, nav, pendingUser) }
  val pendingReminder = app.pendingOpenReminder.collectAsStateWithLifecycle()
  LaunchedEffect(pendingReminder.value) { navigateToPendingReminder(app, nav, pendingReminder) }
  val pendingEvent by app.pendingOpenEvent.collectAsStateWithLifecycle()
  LaunchedEffect(pendingEvent) {
    val id = pendingEvent ?: return@LaunchedEffect
    app.pendingOpenEvent.value = null
    nav.navigate("calendar/event/$id")
  }
  val openTransfers = DriveTransferService.pendingOpen.collectAsStateWithLifecycle()
  LaunchedEffect(openTransfers.value) { driveTransfersNavEffect(openTransfers, nav) }
  // Force alerts not acknowledged yet pop up over every page of the account.
  AnnouncementHost(session, true) { url -> tapNav.open("web?url=" + Uri.encode(url)) }
}

/** The system bar icons follow the theme: dark icons on the light palette, light ones on the dark. */
@Composable
fun ThemedSystemBars() {
  val view = LocalView.current
  val dark = LocalImColors.current.dark
  SideEffect {
    val window = (view.context as? Activity)?.window ?: return@SideEffect
    if (SystemChrome.getDark()) return@SideEffect
    WindowCompat.getInsetsController(window, view).apply {
      isAppearanceLightStatusBars = !dark
      isAppearanceLightNavigationBars = !dark
    }
  }
}

/** While shown, a screen with dark chrome (a viewer) gets bars in the page colour again. */
@Composable
fun LightSystemBars() {
  val view = LocalView.current
  val colors = LocalImColors.current
  DisposableEffect(view, colors) { LightSystemBarsEffect(view, colors.ground.toArgb(), !colors.dark).invoke(this) }
}

/** While shown, both system bars are black with light icons. */
@Composable
fun DarkSystemBars() {
  val view = LocalView.current
  DisposableEffect(view) { WindowEffect(view, 0).invoke(this) }
}

/** While shown, the status bar takes [color]. */
@JvmName("StatusBarColor_ek8zF_U")
@Composable
fun StatusBarColor(color: Color) {
  val view = LocalView.current
  DisposableEffect(view, color) {
    val window = (view.context as? Activity)?.window
    if (window == null) {
      EmptySystemBarsDisposable()
    } else {
      val before = window.statusBarColor
      window.statusBarColor = color.toArgb()
      StatusBarColorDisposable(window, before)
    }
  }
}

/** Asks once for the notification permission (Android 13 and later). */
@Composable
fun NotificationPermission() {
  val context = LocalContext.current
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
  LaunchedEffect(Unit) { requestNotificationPermission(context, launcher) }
}

/** Whether [entry] is a page that rises from the bottom instead of sliding in (Routes.assistant rise). */
fun rises(entry: NavBackStackEntry): Boolean = entry.arguments?.getBoolean("rise") == true

/** Whether this controller's screen is the one on top (its activity resumed). */
fun NavHostController.topResumed(): Boolean =
  currentBackStackEntry?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true

/** Opens the mini app [appId]. */
fun NavHostController.navigateToApp(appId: Long, path: String = "", builder: NavOptionsBuilder.() -> Unit = {}) {
  navigate(if (path.isEmpty()) "app/$appId" else "app/$appId?path=${Uri.encode(path)}", builder)
}

/** Opens the home page of the bot [botId]. */
fun NavHostController.navigateToAppHome(botId: Long) {
  navigate("app-home/$botId")
}
