/*
 * Shows the account's signed-in devices and lets the user sign another device out after a confirm
 * sheet. A keyed effect loads the list into state, and the layout picks the error, loading or list
 * view from that state. Choosing a device sets a target that opens the sheet. Its action hands the
 * coroutine scope, the verify flow and state setters to logoutDevice, which can reload the list by
 * bumping the same load key. The busy mask and VerifyHost share that verify flow, so the mask
 * stays hidden while verification is on screen.
 */
package im.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.RowDivider
import kotlinx.coroutines.launch
import com.jk.im.R
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.components.ActionSheet
import im.app.ui.components.BusyMask
import im.app.ui.components.EmptyState
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.SheetAction
import im.app.ui.components.sectionPageColor
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.LoginSession
import im.core.presentation.CardUi
import im.core.presentation.VerifyFlow
import im.app.ui.verify.rememberVerifyFlow
import im.app.ui.verify.showing
import im.app.ui.verify.VerifyHost
import java.time.ZoneId

/**
 * Login devices screen: it shows the list of signed-in devices, the error
 * and loading states, and the sheet that signs another device out.
 */
@Composable
fun LoginDevicesScreen(graph: AppGraph, session: AccountSession, onBack: () -> Unit) {
    // One verify flow serves the whole screen: logoutDevice drives it, VerifyHost renders it, and
    // its showing state decides whether the busy mask appears.
    val flow: VerifyFlow = rememberVerifyFlow(graph, session)
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // A null list means no load has finished yet, and the layout shows LoadingState for it.
    val sessionsState = remember { mutableStateOf<List<LoginSession>?>(null) }
    var sessions by sessionsState
    val loadErrorState = remember { mutableStateOf(false) }
    var loadError by loadErrorState
    // Each increment restarts the keyed effect below, which cancels any load still running; retry
    // and the post-logout reload both work this way.
    val loadKeyState = remember { mutableIntStateOf(0) }
    var loadKey by loadKeyState

    // The device being signed out; null hides the confirm sheet.
    var targetToLogout by remember { mutableStateOf<LoginSession?>(null) }
    val logoutBusyState = remember { mutableStateOf(false) }
    var logoutBusy by logoutBusyState

    val authApi = graph.authApi
    // The loader gets setters, not state, so it can write both the error flag and the list from
    // inside the effect coroutine.
    LaunchedEffect(loadKey) {
        loadLoginSessions(loadErrorState, authApi, sessionsState)
    }

    // The zone is captured once per screen instance, so a zone change made while the screen is
    // open is not picked up.
    val zone = remember { ZoneId.systemDefault() }
    // Read on every recomposition, so the relative times that deviceItems shows are only as fresh
    // as the last recomposition.
    val nowMillis = System.currentTimeMillis()

    Column(modifier = Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar(title = "登录设备", onBack = onBack)
        // The error view wins even if an earlier load already filled the list.
        if (loadError) {
            EmptyState(
                icon = R.drawable.ic_cloud_off,
                title = "加载失败",
                subtitle = "网络不可用，请稍后再试",
                actionLabel = "重试",
                onAction = { loadKey++ }
            )
        } else {
            val list = sessions
            when {
                list == null -> LoadingState()
                else -> {
                    Column(
                        modifier = Modifier.fillMaxSize()
                            .stretchOverscroll()
                            .verticalScroll(rememberScrollState())
                    ) {
                        Section(first = true) {
                            deviceItems(
                                sessions = list,
                                zone = zone,
                                nowMillis = nowMillis,
                                requestLogout = { targetToLogout = it }
                            )
                        }
                        // all returns true for an empty list too, so both [] and a list holding
                        // only the current device show this hint.
                        if (list.all { it.current }) { // only this device is signed in
                            Text(
                                text = "没有其他设备登录你的账号",
                                color = colors.text4,
                                style = ImType.caption,
                                modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 10.dp)
                            )
                        }
                        Spacer(Modifier.heightIn(min = 24.dp))
                    }
                }
            }
        }
    }

    // Confirm sheet for signing a device out.
    targetToLogout?.let { s ->
        val deviceName = s.deviceModel.trim().ifEmpty { CardUi.typeLabel(s.deviceType) }
        // The name falls back to the device-type label when the model is blank; for example, a
        // model of "  " trims to empty, so CardUi.typeLabel(deviceType) is used.
        ActionSheet(
            title = "将「$deviceName」下线？下线后这台设备需要重新登录才能使用。",
            actions = listOf(
                SheetAction(
                    label = "下线",
                    danger = true,
                    onClick = {
                        logoutBusy = true
                        scope.launch { removeLoginDevice(flow, s, authApi, sessionsState, loadKeyState, logoutBusyState) }
                    }
                )
            ),
            onDismiss = { targetToLogout = null }
        )
    }

    // Mask the screen while signing out, unless the verify sheet is showing.
    if (logoutBusy && !flow.showing()) BusyMask()
    // Composed on every pass, not only while busy, so the flow can appear whenever it asks to be
    // shown.
    VerifyHost(flow)
}

/** 设备列表：当前设备不能在这里下线，其余点一行下线。 */
@Composable
private fun deviceItems(sessions: List<LoginSession>, zone: ZoneId, nowMillis: Long, requestLogout: (LoginSession) -> Unit) {
    sessions.forEachIndexed { i, s ->
        DeviceRow(s, nowMillis, zone, if (s.current) null else ({ requestLogout(s) }))
        if (i < sessions.lastIndex) RowDivider()
    }
}
