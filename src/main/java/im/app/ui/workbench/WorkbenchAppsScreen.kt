/*
 * The all-apps page (route workbench/apps): every workbench app grouped by category, with a search
 * by name, each opening the app. Also the app icon (AppIcon, drawn through Symbol: the icon image
 * in a rounded square, or a tile while it is not loaded) and two item-content lambdas for its lazy
 * list: an empty-state message and a block of bottom spacing.
 */
package im.app.ui.workbench

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ui.components.BandHeader
import im.app.ui.components.InlineEmpty
import im.app.ui.components.NetImage
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.WorkbenchApp
import im.core.presentation.OrgTree

/**
 * Shown as a list item when no apps match.
 */
internal val lambda_1710113083: @Composable LazyItemScope.() -> Unit = {
    InlineEmpty("没有找到相关应用")
}

internal val lambda_1042070245: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}

@Composable
fun WorkbenchAppsScreen(account: AccountSession, onBack: () -> Unit, openApp: (Long) -> Unit) {
    val c = LocalImColors.current
    val apps by remember(account) { account.db.apps.observeAll() }.collectAsStateWithLifecycle(null)
    var query by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(account) { runCatching { account.apps.refreshIfStale(60_000L) } }
    val sections = remember(apps, query) {
        val q = query.trim()
        OrgTree.sections(apps.orEmpty().filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) })
    }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar("全部应用", onBack)
        SearchField(query, { query = it }, "搜索应用", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
            if (apps != null && sections.isEmpty()) item(key = "empty", content = lambda_1710113083)
            for (section in sections) {
                item(key = "h:" + section.title) { BandHeader(section.title) }
                @Suppress("UNCHECKED_CAST")
                items(section.apps as List<WorkbenchApp>, key = { "a:" + it.appId }) { app ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 64.dp)
                            .clickable(onClick = `WorkbenchAppsScreenKt$WorkbenchAppsScreen$1$1$1$5$1$1`(openApp, app, 0) as () -> Unit)
                            .padding(horizontal = PAGE_GUTTER),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(app, 40.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(app.name, color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (app.description.isNotEmpty()) {
                                Text(app.description, color = c.text4, style = ImType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        if (app.badge > 0) Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(c.danger))
                    }
                    RowDivider()
                }
            }
            item(key = "end", content = lambda_1042070245)
        }
    }
}

/** An app's icon in a rounded square of [size]. */
@JvmName("AppIcon_EUb7tLY")
@Composable
fun AppIcon(app: WorkbenchApp, size: Dp, modifier: Modifier = Modifier, didLoad: Boolean = true) {
    Symbol(app.icon, modifier, RoundedCornerShape(size * 0.22f), didLoad, size)
}

/** The image at [src] clipped to [shape]; a quiet tile instead while there is none or it may not load. */
@JvmName("Symbol_3xixttE")
@Composable
fun Symbol(src: String, modifier: Modifier, shape: RoundedCornerShape, didLoad: Boolean, size: Dp) {
    Box(modifier.size(size).clip(shape).background(LocalImColors.current.fillQuiet)) {
        if (didLoad && src.isNotBlank()) NetImage(src, "", Modifier.fillMaxSize())
    }
}
