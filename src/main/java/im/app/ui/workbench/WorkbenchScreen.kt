/*
 * Builds the workbench tab. WorkbenchScreen observes the account's app and announcement tables,
 * triggers their refreshes, and lays out a LazyColumn of optional sections: an announcement
 * carousel, page-block slots, top cards and an app grid. Announcements with a cover image feed
 * AnnouncementCarouselBlock. The app list is flattened into a Workbench.Grid, which AppGrid
 * renders in rows of four GridCell items. Hidden-entry keys decide which optional sections appear.
 * A reload counter and a refreshFailed flag connect the empty-state retry button back to the app
 * refresh effect. It also holds one lazy-list item lambda that adds 16 dp of vertical space.
 */
@file:JvmName("WorkbenchScreenKt")

package im.app.ui.workbench

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ui.components.NetImage
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.TabAppBar
import im.app.ui.components.stretchOverscroll
import im.app.ui.pageblock.PageBlockNav
import im.app.ui.pageblock.PageBlockSlot
import im.app.ui.pageblock.rememberHiddenEntries
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Announcement
import im.core.model.ImLog
import im.core.model.WorkbenchApp
import im.core.presentation.OrgTree
import im.core.presentation.Workbench
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map

/**
 * Side length of the square icon box that GridCell draws above each label.
 */
val GRID_ICON = 44.dp

/** 公告轮播:多于一张时循环翻页,每 4 秒自动翻到下一页;按住、拖拽或页面离开 RESUMED 时暂停自动播放。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AnnouncementCarouselBlock(slides: List<Announcement>, open: (Announcement) -> Unit) {
    val c = LocalImColors.current
    val count = slides.size
    val loop = count > 1
    // Worked example: with count = 3, 5000 % 3 = 2, so start = 4998 and 4998 % 3 = 0. Starting
    // near the middle of the 10000 virtual pages leaves thousands of pages to swipe in either
    // direction.
    val start = if (loop) 5000 - 5000 % count else 0  // 循环「页索引」从第 0 张起 → 指示点不跳
    // Looping uses a large virtual page count that maps back to slides by modulo. With zero or one
    // slide the pager has exactly count pages and never auto-scrolls.
    val pager = rememberPagerState(start) { if (loop) 10000 else count }
    // 按住 / 拖拽 / 不可见(离开 RESUMED) 任一为真即暂停自动播放
    var held by remember { mutableStateOf(false) }
    val userDrag by pager.interactionSource.collectIsDraggedAsState()
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Auto-play needs at least two slides, no finger down, no drag in progress, and the host
    // lifecycle at RESUMED.
    val running = loop && !held && !userDrag &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // 每次翻页落定后重新计时
    LaunchedEffect(running, pager.settledPage, count) {
        if (!running) return@LaunchedEffect
        delay(4000)
        // Advances one virtual page from the current page; the pager content maps the page index
        // back onto a slide with modulo.
        pager.animateScrollToPage(pager.currentPage + 1)
    }
    Box(Modifier.fillMaxWidth().padding(start = PAGE_GUTTER, top = 8.dp, end = PAGE_GUTTER, bottom = 6.dp)
        .aspectRatio(2f).clip(RoundedCornerShape(10.dp)).background(c.fillQuiet)
        // 在 Initial 阶段只观察按下/抬起,不消费事件,点击仍交给图片
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false together with the Initial pass lets this parent see
                // every press before the image handles it, so a tap still reaches NetImage's
                // onClick.
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                held = true
                try {
                    waitForUpOrCancellation(PointerEventPass.Initial)
                } finally {
                    held = false
                }
            }
        }
    ) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
            val ann = slides[i % count]
            NetImage(ann.coverUrl, ann.title, Modifier.fillMaxSize(), crossfade = false, onClick = { open(ann) })
        }
        if (loop) {
            Row(Modifier.align(Alignment.BottomEnd).padding(10.dp), Arrangement.spacedBy(6.dp), Alignment.Top) {
                // The indicator uses the same modulo, so the dot always matches the visible slide.
                val cur = pager.currentPage % count
                repeat(count) { i ->
                    Box(Modifier.size(6.dp).clip(CircleShape).background(if (i == cur) Color.White else Color.White.copy(alpha = 0.5f)))
                }
            }
        }
    }
}

/** 每行 4 格;grid.more 为真时末尾追加「更多」格,不满一行用空白补齐。 */
@Composable
fun AppGrid(grid: Workbench.Grid, open: (Long) -> Unit, onMore: () -> Unit) {
    // A null entry marks the trailing more cell. For example, 7 apps plus more give 8 cells, which
    // is two full rows. Five apps without more give one row of 4 and one row of 1.
    @Suppress("UNCHECKED_CAST")
    val cells: List<WorkbenchApp?> = (grid.apps as List<WorkbenchApp>) + if (grid.more) listOf(null) else emptyList()
    Column(Modifier.fillMaxWidth().padding(start = PAGE_GUTTER, top = 4.dp, end = PAGE_GUTTER, bottom = 16.dp)) {
        cells.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { app ->
                    if (app != null) {
                        GridCell(app.name, { open(app.appId) }) {
                            NetImage(app.icon, app.name, Modifier.fillMaxSize())
                            // Only a red dot is drawn; the badge number itself is never shown.
                            if (app.badge > 0) {
                                Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(Color.Red))
                            }
                        }
                    } else {
                        GridCell("\u66f4\u591a", onMore) {
                            val c = LocalImColors.current
                            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(c.fillQuiet),
                                contentAlignment = Alignment.Center) {
                                Text("···", color = c.text)
                            }
                            // moreBadge reports badges on the apps folded behind the more cell, so
                            // their unread state stays visible.
                            if (grid.moreDot) {
                                Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(Color.Red))
                            }
                        }
                    }
                }
                // Weighted spacers fill the empty slots of a short last row, so every cell keeps a
                // quarter of the width instead of stretching.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
fun RowScope.GridCell(label: String, onClick: () -> Unit, icon: @Composable BoxScope.() -> Unit) {
    val c = LocalImColors.current
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(GRID_ICON)) { icon() }
        Spacer(Modifier.height(6.dp))
        Text(
            label, Modifier.fillMaxWidth(), color = c.text, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, maxLines = 1, style = ImType.caption,
        )
    }
}

@Composable
fun WorkbenchScreen(
    account: AccountSession,
    openApp: (Long) -> Unit,
    openAnnouncement: (Announcement) -> Unit,
    top: WorkbenchCardActions,
    onMore: () -> Unit,
    pageNav: PageBlockNav?,
) {
    val db = account.db
    // Remembered per account so recomposition does not create a new flow. Switching accounts
    // builds a flow on the new account's db.
    val appsFlow = remember(account) { db.apps.observeAll() }
    // The initial value null means "not loaded yet", which is distinct from an empty list. The app
    // section stays absent until the first emission arrives.
    val apps by appsFlow.collectAsStateWithLifecycle(null)
    val announcementsFlow = remember(account) {
        // Only announcements with a non-empty cover URL are kept, because each carousel slide is
        // drawn from its cover image.
        db.announcements.observeAll().map { rows -> rows.filter { !it.coverUrl.isNullOrEmpty() } }
    }
    val announcements by announcementsFlow.collectAsStateWithLifecycle(emptyList())
    var refreshFailed by remember { mutableStateOf(false) }
    // 递增即重新触发应用列表刷新
    var reload by remember { mutableStateOf(0) }
    val personal by account.personalIdentity.collectAsStateWithLifecycle()
    // Runs only while the personal identity flag is true. Refresh errors are ignored, but
    // CancellationException is rethrown so cancelling the effect still propagates.
    LaunchedEffect(account, personal) {
        if (!personal) return@LaunchedEffect
        runCatching { account.announcements.refresh() }
            .exceptionOrNull()?.let { if (it is CancellationException) throw it }
    }
    // Reruns when the account changes or reload is incremented. Any other exception is logged and
    // sets refreshFailed, which turns the empty state into an error with a retry button. Success
    // clears the flag.
    LaunchedEffect(account, reload) {
        refreshFailed = try {
            account.apps.refreshIfStale(60_000L)
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Workbench", "refresh apps failed", e)
            true
        }
    }
    // Each string key removes the matching optional section when it is present in the hidden set.
    val hidden = rememberHiddenEntries(account)
    val showCarousel = "announcement_carousel" !in hidden
    val showCalendar = "calendar" !in hidden
    val showMeeting = "meeting" !in hidden
    Column(Modifier.fillMaxSize()) {
        TabAppBar("\u5de5\u4f5c\u53f0")
        // Local copy of the delegated state so the null checks below can smart-cast it.
        val appList = apps
        // 超过 8 个只显示前 7 个,第 8 格为「更多」;被收起的应用有角标时「更多」也带角标
        val grid = remember(appList) {
            appList?.let { list ->
                @Suppress("UNCHECKED_CAST")
                val all = OrgTree.sections(list).flatMap { it.apps as List<WorkbenchApp> }
                if (all.size <= 8) {
                    Workbench.Grid(all, false, false)
                } else {
                    Workbench.Grid(all.take(7), true, all.drop(7).any { it.badge > 0 })
                }
            }
        }
        // Fixed item keys let the LazyColumn keep each section's state when optional sections
        // appear or disappear above it.
        LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
            if (showCarousel && announcements.isNotEmpty()) {
                item(key = "carousel") { AnnouncementCarouselBlock(announcements, openAnnouncement) }
            }
            if (pageNav != null) {
                item(key = "blocks-top") { PageBlockSlot(account, "workbench.top", pageNav, 8.dp) }
            }
            if (showCalendar || showMeeting) {
                item(key = "top-cards") { WorkbenchTopCards(account, top, showCalendar, showMeeting) }
            }
            // Nothing below the top cards is shown until the app flow emits for the first time.
            if (appList != null) {
                if (appList.isEmpty()) {
                    item(key = "empty") {
                        Column(Modifier.fillMaxWidth().padding(vertical = 48.dp),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // With an empty list, the message depends only on whether the last
                            // refresh threw an exception.
                            Text(
                                if (refreshFailed) "应用加载失败" else "暂无可用应用",
                                color = LocalImColors.current.text, style = ImType.caption,
                            )
                            if (refreshFailed) {
                                // Incrementing reload re-keys the app refresh effect above and
                                // runs the refresh again.
                                TextButton(onClick = { reload++ }) { Text("重试") }
                            }
                        }
                    }
                } else {
                    // grid is derived from the same non-null appList, so this check only narrows
                    // its type.
                    if (grid != null) {
                        item(key = "grid") { AppGrid(grid, openApp, onMore) }
                    }
                    // The bottom page-block slot and the end spacer appear only when there is at
                    // least one app.
                    if (pageNav != null) {
                        item(key = "blocks-bottom") { PageBlockSlot(account, "workbench.bottom", pageNav) }
                    }
                    item(key = "end") { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/**
 * The same lambda instance is shared by every place that uses it.
 */
internal val lambda_361956608: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}
