/*
 * Renders a left-side drawer over the current page: a scrim and a fixed-width card animate in and
 * out together from one shared transition state, and tapping the scrim dismisses. The card stacks
 * a header, a scrolling menu and a pinned bottom section. The menu holds identity rows, an
 * invitations entry with a pending-count badge, an optional add-identity row and the page-block
 * menu. The identity, add-identity and page-block actions also call onDismiss, so the drawer
 * closes around the switch, naming flag or page opening.
 */
package im.app.ui.me

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jk.im.R

import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.ui.components.PopupWatermark
import im.app.ui.components.SectionGap
import im.app.ui.home.MeEntries
import im.app.ui.pageblock.PageBlockNav
import im.app.ui.theme.ImColors
import im.core.model.AccountIdentities
import im.core.model.User
import im.app.ui.pageblock.MeMenuBlocks

/**
 * Animated drawer overlay. A scrim and the drawer card both follow [visible],
 * so the enter/exit animation runs. Opaque ground card on the left, scrim on
 * the rest of the page to dismiss.
 */
@Composable
private fun MeDrawerOverlay(
    visible: MutableTransitionState<Boolean>,
    onDismiss: () -> Unit,
    width: Dp,
    c: ImColors,
    self: User?,
    account: AccountSession,
    me: MeEntries,
    rows: List<IdentityRow>,
    showAdd: Boolean,
    naming: MutableState<Boolean>,
    graph: AppGraph,
    app: ImApplication,
    go: (String) -> Unit,
    pageNav: PageBlockNav?,
    listed: MutableState<AccountIdentities?>,
    dept: String,
    openInvites: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The scrim fades in over 150 ms and out over 120 ms, shorter than the card's 220 ms
        // slide-in and 180 ms slide-out, so the dim layer settles before the card finishes moving.
        AnimatedVisibility(visible, enter = fadeIn(tween(150)), exit = fadeOut(tween(120))) {
            MeDrawerScrim(0, c, onDismiss)
        }
        // Both AnimatedVisibility blocks read the same visible state, so scrim and card start
        // together. The slide offset of -it starts the card one full width left of its place, so
        // it enters from the left edge; its fade ends early, so the card is opaque for most of the
        // slide.
        AnimatedVisibility(
            visible,
            enter = slideInHorizontally(tween(220)) { -it } + fadeIn(tween(140)),
            exit = slideOutHorizontally(tween(180)) { -it } + fadeOut(tween(120)),
        ) {
            // The background is applied before the status and navigation bar padding, so the
            // ground fill reaches under the system bars while the content stays inset from them.
            Column(
                Modifier.fillMaxHeight().width(width).background(c.ground, RectangleShape).statusBarsPadding().navigationBarsPadding(),
                Arrangement.Top,
                Alignment.Start,
            ) {
                DrawerHeader(self, account.userId, me) { action -> onDismiss(); action() }

                SectionGap()

                // Menu (scrolls)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
                    // Each row's subtitle is the department only for the current non-personal
                    // identity, and empty otherwise. The click is remembered per row, graph and
                    // onDismiss, and it switches identity before dismissing.
                    Spacer(Modifier.height(6.dp))
                    rows.forEach { row ->
                        IdentityDrawerRow(
                            row = row,
                            mineName = if (row.current && !row.personal) dept else "",
                            onClick = remember(row, graph, onDismiss) { fun() { graph.appScope.pickIdentity(graph, row) {}; onDismiss() } },
                        )
                    }
                    // 「企业邀请」入口：带待办角标
                    val invites = listed.value?.invites ?: 0
                    // A null identity listing counts as zero invites, and the badge is hidden at
                    // zero. Above 99 the text is capped, so 150 shows "99+" while 7 shows "7".
                    // Unlike the other actions, this click does not dismiss the drawer.
                    DrawerRow(
                        icon = R.drawable.ic_handshake,
                        label = "企业邀请",
                        trailing = {
                            if (invites > 0) {
                                // The 16 dp minimum size keeps a one-digit count a full circle,
                                // while longer text such as "99+" widens it into a pill.
                                Text(
                                    if (invites > 99) "99+" else "$invites",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier
                                        .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                                        .background(c.danger, CircleShape)
                                        .padding(horizontal = 3.dp, vertical = 1.dp),
                                    textAlign = TextAlign.Center,
                                )
                            }
                        },
                        onClick = remember(go, openInvites) { fun() { openInvites() } },
                    )
                    // Tapping add-identity closes the drawer first and then sets the shared naming
                    // flag to true.
                    if (showAdd) {
                        DrawerRow(
                            icon = R.drawable.ic_person_add,
                            label = "添加身份",
                            trailing = {
                                Text(
                                    "＋",
                                    color = c.accent,
                                    fontSize = 20.sp,
                                    modifier = Modifier.padding(horizontal = 4.dp),
                                )
                            },
                            onClick = remember(onDismiss) { fun() { onDismiss(); naming.value = true } },
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // 页面块菜单：点开前先关闭抽屉
                    pageNav?.let { nav ->
                        val crossNav = remember(nav, onDismiss) {
                            // Both wrapped callbacks dismiss the drawer before opening the page,
                            // normally or transparently. Remembering the wrapper on nav and
                            // onDismiss hands MeMenuBlocks the same instance across
                            // recompositions.
                            PageBlockNav(
                                { page -> onDismiss(); nav.open(page) },
                                { page -> onDismiss(); nav.openTransparent(page) },
                            )
                        }
                        // Page-block entries appear only when a PageBlockNav is supplied.
                        MeMenuBlocks(account, crossNav)
                    }
                }

                // The menu column takes weight(1f), so this bottom section stays pinned below it
                // and does not scroll.
                DrawerBottom(app, account, me) { action -> onDismiss(); action() }
            }
        }
        // The watermark comes last in the Box, so it draws above both the scrim and the drawer
        // card.
        PopupWatermark()
    }
}
