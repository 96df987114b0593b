/*
 * The home page of an app's bot (route app-home/{botId}): the app behind the bot with its icon,
 * name and description, its menu (each entry opens the app at its path or a web page), and the
 * buttons to open the app or to message the bot.
 */
package im.app.ui.workbench

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.EmptyState
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.SectionGap
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.AppMenuItem
import kotlinx.coroutines.launch

@Composable
fun AppHomeScreen(account: AccountSession, botId: Long, onBack: () -> Unit, navigate: (String) -> Unit, openChat: (Long) -> Unit) {
    val c = LocalImColors.current
    val apps by remember(account) { account.db.apps.observeAll() }.collectAsStateWithLifecycle(null)
    val app = apps?.firstOrNull { it.botUserId == botId }
    val scope = rememberCoroutineScope()
    LaunchedEffect(account) { runCatching { account.apps.refreshIfStale(60_000L) } }
    Column(Modifier.fillMaxSize().background(c.surfaceSoft)) {
        SecondaryAppBar(app?.name ?: "", onBack)
        if (app == null) {
            if (apps != null) EmptyState(R.drawable.ic_grid_view, "应用不存在或不可见")
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(
                Modifier.fillMaxWidth().background(c.surface).padding(PAGE_GUTTER, 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppIcon(app, 64.dp)
                Text(app.name, Modifier.padding(top = 12.dp), color = c.text, style = ImType.title)
                if (app.description.isNotEmpty()) {
                    Text(app.description, Modifier.padding(top = 6.dp), color = c.text3, style = ImType.caption, textAlign = TextAlign.Center)
                }
                Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PrimaryButton("进入应用", { navigate("app/${app.appId}") }, Modifier.weight(1f))
                    SecondaryButton("发消息", {
                        scope.launch {
                            runCatching { account.openSingleChat(botId) }
                                .onSuccess(openChat)
                                .onFailure { Toasts.show("网络不可用，请稍后再试") }
                        }
                    }, Modifier.weight(1f))
                }
            }
            if (app.menu.isNotEmpty()) {
                SectionGap()
                for (item in app.menu.flatMap { if (it.subItems.isEmpty()) listOf(it) else it.subItems }) {
                    MenuRow(null, item.text, divider = true) { openMenu(app.appId, item, navigate) }
                }
            }
        }
    }
}

/** A menu entry opens the web page it names, or the app at its path. */
private fun openMenu(appId: Long, item: AppMenuItem, navigate: (String) -> Unit) {
    if (item.url.isNotEmpty()) navigate("web?url=" + Uri.encode(item.url))
    else navigate(if (item.path.isEmpty() || item.path == "/") "app/$appId" else "app/$appId?path=${Uri.encode(item.path)}")
}
