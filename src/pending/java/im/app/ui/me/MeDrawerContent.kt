/*
 * Builds the drawer's composable body. It keeps the page-block density, slides a panel in from the
 * left edge and hosts MeColumn inside it. Each MeColumn callback is wired either to navigation
 * through go, to ImApplication account actions that then dismiss the drawer, or to coroutines on
 * graph.appScope that write through MeEntries or the account's chat. The visible transition state
 * drives both the slide animation and whether the panel can take focus. The two delegate states
 * are passed in as the listed and naming values, and the rename callback writes namingDelegate, so
 * a rename shows up on the next recomposition.
 */
package im.app.ui.me

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Density

import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.ui.home.MeEntries
import im.app.ui.pageblock.PageBlockNav
import im.app.ui.theme.ImColors
import im.app.ui.theme.KeepDensity
import im.core.model.User

import kotlinx.coroutines.launch

/**
 * Drawer panel content. The body composes under the page-block density.
 */
private fun MeDrawerContent(
    pageDensity: Density, visible: MutableTransitionState<Boolean>, colors: ImColors,
    onDismiss: () -> Unit, width: Float, self: User?, account: AccountSession, me: MeEntries,
    go: (RouteKey) -> Unit, app: ImApplication, rows: List<SettingsRow>,
    openInvites: () -> Unit, showAdd: Boolean, pageNav: PageBlockNav, dept: String,
    graph: AppGraph, listedDelegate: MutableState<Boolean>, namingDelegate: MutableState<SharedDevice?>,
): @Composable () -> Unit = {
                KeepDensity(pageDensity) {
                    // The accent is read once from colors per composition and passed to MeColumn
                    // as its own argument, next to the full palette.
                    val accent = colors.accent
                    // The offset lambdas return the negative of the panel's full width. So the
                    // panel enters from fully off the left edge and exits back to it, with a fade
                    // over the same DRAWER_MS tween. Driving this from the MutableTransitionState
                    // lets the caller flip targetState while this body keeps animating toward it.
                    AnimatedVisibility(
                        visibleState = visible,
                        enter = slideInHorizontally(tween(DRAWER_MS)) { -it } + fadeIn(tween(DRAWER_MS)),
                        exit = slideOutHorizontally(tween(DRAWER_MS)) { -it } + fadeOut(tween(DRAWER_MS)),
                        // Drawer panel, inset from the top-left edge and kept below the notch.
                        modifier = Modifier.padding(
                            start = Metrics.cardEdge,
                            top = Metrics.cardEdge + Metrics.notchGap,
                            bottom = Metrics.cardEdge,
                        ),
                    ) {
                        // Switch-account and logout call the app first and only then onDismiss, so
                        // the drawer closes after the action has been started. Device selection,
                        // rename, voice-session cancel, favorite removal and planned charges
                        // launch on graph.appScope rather than a composition scope. Those writes
                        // are therefore not tied to this composition and continue after the drawer
                        // leaves. Selection passes null as the name, while rename passes the new
                        // name and the device's current selected flag. Rename sets namingDelegate
                        // before launching the write. The focus modifier reads
                        // visible.targetState, so the panel stops being focusable as soon as an
                        // exit begins, not only when the animation ends.
                        MeColumn(
                            self = self,
                            id = account.id,
                            width = width,
                            accent = accent,
                            categories = me.categories,
                            onNavigate = go,
                            onEditProfile = { go(RouteKey.EditProfile) },
                            onSwitchAccount = { app.selectAccount(it); onDismiss() },
                            onLogout = { app.logout(it); onDismiss() },
                            colors = colors,
                            shape = cardFor(pageNav),
                            orgRows = rows,
                            onOpenInvites = openInvites,
                            showAddAction = showAdd,
                            aiEnabled = me.aiEnabled,
                            pendingJoins = me.pendingJoins,
                            onOpenPendingJoins = { go(RouteKey.PendingJoins) },
                            onOpenInvoices = { go(RouteKey.Invoices) },
                            sharedDevices = me.sharedDevices,
                            onOpenSharedDevices = { go(RouteKey.SharedDevices) },
                            onOpenSharedDevice = { go(RouteKey.SharedDeviceChat(it.deviceId)) },
                            onConnectSharedDevice = { connectSharedDevice(app, it, onDismiss) },
                            useCloudSharedDevice = { useCloudSharedDevice(app, it, onDismiss) },
                            onSelectSharedDevice = { device, selected ->
                                graph.appScope.launch { me.setDeviceSelection(device.deviceId, null, selected) }
                            },
                            onRenameSharedDevice = { device, name ->
                                namingDelegate.value = device
                                graph.appScope.launch { me.setDeviceSelection(device.deviceId, name, device.selected) }
                            },
                            voiceSessions = me.voiceSessions,
                            taskFavorites = me.taskFavorites,
                            onCancelVoiceSession = { sessionId -> graph.appScope.launch { me.cancelVoiceSession(sessionId) } },
                            onRemoveTaskFavorite = { execId -> graph.appScope.launch { me.removeTaskFavorite(execId) } },
                            listedShared = listedDelegate.value,
                            namingShared = namingDelegate.value,
                            launcherMode = visibleLauncherMode(me.gatewayTier, me.sharedDevices, me.appsPublic),
                            appsPublic = me.appsPublic,
                            onPlannedCharge = { charge -> graph.appScope.launch { account.chat.send(account.chat.support(), charge) } },
                            depKind = me.depKind(), depName = me.depName, depStatus = me.depStatus,
                            modifier = Modifier.padding(start = Metrics.cardEdge)
                                .focusProperties { canFocus = visible.targetState },
                        )
                    }
                }
            }
