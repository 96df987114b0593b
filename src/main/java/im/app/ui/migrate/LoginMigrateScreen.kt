/*
 * Lets the user pick a chat-history account stored on this device, scan a code for it and hand
 * both to the migrate controller to import. Four remembered values drive it: the account list
 * loaded once from the controller, an error message, the selected account, and a busy flag.
 * Rendering checks them in a fixed order. Busy shows the flow screen, a selection shows a
 * full-screen black scanner, and otherwise the list, loading or empty state appears. A scanned
 * code clears the selection and sets busy before importFrom is called, so the next recomposition
 * lands on the flow screen.
 */
package im.app.ui.migrate

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AppGraph
import im.app.DarkSystemBars
import im.app.migrate.MigrateController.LocalAccount
import im.app.ui.components.Avatar
import im.app.ui.components.EmptyState
import im.app.ui.components.LoadingState
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.sectionPageColor
import im.app.ui.container.ScanOverlay
import im.app.ui.container.ScanRequest
import im.app.ui.container.ScanResult
import im.app.ui.theme.ImColors
import im.app.ui.theme.LocalImColors
import im.app.migrate.localAccounts
import im.app.ui.theme.ImType

// Shows the running migration flow while busy, a QR scanner once a local account
// is picked, and otherwise the list of local accounts that can be migrated.
@Composable
fun LoginMigrateScreen(
    graph: AppGraph,
    onBack: () -> Unit
) {
    val controller = graph.migrate
    // Null means the load has not finished yet, which is distinct from an empty list.
    val accounts = remember { mutableStateOf<List<LocalAccount>?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<LocalAccount?>(null) }
    // Seeded from controller.busy, so if the controller is already busy when the screen first
    // composes, the flow screen appears at once instead of the list.
    val busy = remember { mutableStateOf(controller.busy) }

    // Keyed on Unit, so the list loads once each time the screen enters composition. On failure
    // the exception text is kept and the list is set to empty, which makes the empty state show
    // that text instead of loading forever.
    LaunchedEffect(Unit) {
        try {
            accounts.value = controller.localAccounts()
        } catch (e: Exception) {
            message.value = e.message
            accounts.value = emptyList()
        }
    }

    // Busy wins over both the selection and the list. onFinish clears busy before calling onBack.
    if (busy.value) {
        MigrateFlowScreen(
            controller,
            onClose = {
                busy.value = false
                onBack()
            }
        )
        return
    }
    val source = selected.value
    source?.let {
        // Remembered per account, so picking another account creates a fresh request whose result
        // can be awaited again.
        val request = remember(it) { ScanRequest(listOf("qr")) }
        // The selection is cleared whatever the outcome. A null result goes back to the list. A
        // code sets busy first, so the flow screen replaces the scanner on the next recomposition.
        LaunchedEffect(request) {
            val code = (request.result.await() as? ScanResult.Code)?.text
            selected.value = null
            if (code != null) {
                busy.value = true
                controller.importFrom(it, code)
            }
        }
        // Back completes the pending request with null instead of leaving the screen. That resumes
        // the effect above and returns to the list.
        BackHandler(onBack = { request.result.complete(null) })
        DarkSystemBars()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black, RectangleShape),
            contentAlignment = Alignment.TopStart
        ) {
            // The overlay is drawn only while the request is still pending.
            if (!request.result.isCompleted) {
                ScanOverlay(
                    request = request,
                    canRead = false,
                    dismiss = {}
                )
            }
        }
        return
    }
    // Only in the list view does back leave the screen.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(sectionPageColor(), RectangleShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SecondaryAppBar(title = "迁移聊天记录到新手机", onBack = onBack)
        val rows = accounts.value
        // Null shows the spinner. An empty list shows either the stored error text or the default
        // no-history message.
        if (rows == null) {
            LoadingState()
        } else if (rows.isEmpty()) {
            val emptyMessage = message.value
            EmptyState(R.drawable.ic_history, emptyMessage ?: "本机没有可以迁移的聊天记录")
        } else {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                Column(
                    modifier = Modifier
                        .background(LocalImColors.current.surface, RectangleShape),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The click lambda is remembered per account, so each row keeps the same
                    // handler across recompositions.
                    rows.forEach { account ->
                        val onSelect = remember(account) {
                            { selected.value = account }
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = ROW_HEIGHT + 14.dp)
                                .clickable(onClick = onSelect)
                                .padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // A blank name gives the avatar a single "?" to draw from.
                            val display = account.name.ifBlank { "?" }
                            Avatar(display, userId = account.uid, size = 40.dp, avatarUrl = account.avatar)
                            Spacer(Modifier.width(12.dp))
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // A blank name falls back to a title built from the uid, so every
                                // row stays identifiable.
                                val title = account.name.ifBlank { "账号 ${account.uid}" }
                                Text(
                                    title,
                                    style = ImType.panel,
                                    color = LocalImColors.current.text,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    "${account.convs} 个聊天",
                                    style = ImType.caption,
                                    color = LocalImColors.current.text3
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
