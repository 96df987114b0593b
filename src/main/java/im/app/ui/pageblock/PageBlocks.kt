/*
 * Server-driven page blocks: PageBlockSlot draws the blocks of one slot (workbench.top,
 * workbench.bottom) that are inside their time window and not dismissed, ordered by sort; a banner,
 * an image, a grid of entries, a menu or a card, each leading to a native page, a web page or an
 * app through PageBlockNav. Closable blocks can be dismissed. MeMenuBlocks draws the menu blocks of
 * the "me" drawer. rememberHiddenEntries gives the entry keys the manifest hides.
 */
package im.app.ui.pageblock

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.ImIcon
import im.app.ui.components.NetImage
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.components.SmallButton
import im.app.ui.components.Toasts
import im.app.ui.components.rememberMinuteNow
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.PageAction
import im.core.presentation.PageBannerLevel
import im.core.presentation.PageBlock
import im.core.presentation.PageBlockContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Keys of the entries the page-block manifest hides ("calendar", "meeting", ...). */
@Composable
fun rememberHiddenEntries(account: AccountSession): Set<String> {
    // Only String entries of the hide list are kept and other element types are dropped. The set
    // is rebuilt only when the data changes.
    val data by account.pageBlockData.collectAsStateWithLifecycle()
    return remember(data) { data.hide.filterIsInstance<String>().toSet() }
}

@JvmName("PageBlockSlot_6PoWaU8")
@Composable
fun PageBlockSlot(account: AccountSession, slot: String, nav: PageBlockNav, top: Dp = 0.dp, bottom: Dp = 0.dp) {
    // Nothing at all is drawn for an empty slot, so the top and bottom padding apply only when at
    // least one block shows.
    val blocks = rememberSlotBlocks(account, slot)
    if (blocks.isEmpty()) return
    // One scope serves all blocks of the slot, for dismissing and for app actions. It is cancelled
    // when the slot leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(top = top, bottom = bottom)) {
        for (block in blocks) {
            Box(Modifier.padding(horizontal = PAGE_GUTTER, vertical = 4.dp)) { BlockView(account, block, nav, scope) }
        }
    }
}

/** The menu blocks of the "me" drawer. */
@Composable
fun MeMenuBlocks(account: AccountSession, nav: PageBlockNav) {
    // Unlike PageBlockSlot, this adds no container or padding, so each menu item becomes a row
    // directly in the caller's layout.
    val blocks = rememberSlotBlocks(account, "me.menu")
    val scope = rememberCoroutineScope()
    for (block in blocks) {
        // Blocks of any other kind in this slot are skipped.
        val menu = block.content as? PageBlockContent.Menu ?: continue
        // The last item of each block draws no divider, so the rows of two consecutive menu blocks
        // meet with no divider between them.
        menu.items.forEachIndexed { i, item ->
            BlockMenuRow(item, i == 0, i == menu.items.lastIndex) { action -> runAction(account, action, nav, scope) }
        }
    }
}

/** One row of a menu block: icon, title and value. */
@Composable
fun BlockMenuRow(item: PageBlockContent.MenuItem, first: Boolean, last: Boolean, onClick: (PageAction) -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable { onClick(item.action) }.padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its gap appear only when a URL is given, so titles without icons start at
        // the gutter.
        if (item.iconUrl.isNotEmpty()) {
            NetImage(item.iconUrl, item.title, Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
        }
        Text(item.title, Modifier.weight(1f), color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (item.value.isNotEmpty()) Text(item.value, color = c.text4, style = ImType.meta, maxLines = 1)
        ImIcon(R.drawable.ic_chevron_right, c.text5, 18.dp)
    }
    // The divider is drawn below the row, outside its clickable area.
    if (!last) RowDivider()
}

/** The blocks of [slot] inside their time window and not dismissed, by sort. */
@Composable
private fun rememberSlotBlocks(account: AccountSession, slot: String): List<PageBlock> {
    val data by account.pageBlockData.collectAsStateWithLifecycle()
    val dismissed by account.pageBlocks.dismissed.collectAsStateWithLifecycle()
    // now is a remember key, so the window check runs again each time rememberMinuteNow yields a
    // new value, not on every recomposition.
    val now = rememberMinuteNow()
    return remember(data, dismissed, slot, now) {
        // In the window rules, 0 means no bound, the start is inclusive and the end is exclusive.
        // With startAt 1000 and endAt 2000, now 1000 shows the block and now 2000 hides it.
        // Dismissals are keyed by blockId:rev, so a higher rev brings a dismissed block back.
        // sortedBy is stable, so blocks with equal sort values keep the manifest's order.
        data.items.filterIsInstance<PageBlock>().filter { b ->
            b.slot == slot && (b.startAt == 0L || b.startAt <= now) && (b.endAt == 0L || b.endAt > now) &&
                "${b.blockId}:${b.rev}" !in dismissed
        }.sortedBy { it.sort }
    }
}

@Composable
private fun BlockView(account: AccountSession, block: PageBlock, nav: PageBlockNav, scope: CoroutineScope) {
    val c = LocalImColors.current
    // Null actions do nothing, so blocks without a target can be tapped with no effect.
    val act: (PageAction?) -> Unit = { action -> if (action != null) runAction(account, action, nav, scope) }
    // close is null for blocks that are not closable, and each kind below draws its close icon
    // only when close is set.
    val close: (() -> Unit)? = if (block.closable) ({ scope.launch { dismissPageBlock(account, block) } }) else null
    when (val content = block.content) {
        is PageBlockContent.Banner -> Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(ImRadius.card))
                .background(if (content.level == PageBannerLevel.INFO) c.fillQuiet else c.danger.copy(alpha = 0.12f))
                .clickable(enabled = content.action != null) { act(content.action) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                content.text, Modifier.weight(1f), style = ImType.caption,
                color = if (content.level == PageBannerLevel.ERROR) c.danger else c.text,
            )
            close?.let { ImIcon(R.drawable.ic_close, c.text4, 16.dp, Modifier.clickable(onClick = it)) }
        }
        is PageBlockContent.Image -> Box(
            Modifier.fillMaxWidth().aspectRatio(if (content.ratio > 0f) content.ratio else 2f).clip(RoundedCornerShape(ImRadius.card)),
        ) {
            NetImage(content.url, "", Modifier.fillMaxSize(), onClick = { act(content.action) })
            close?.let { ImIcon(R.drawable.ic_close, c.onInk, 16.dp, Modifier.align(Alignment.TopEnd).padding(6.dp).clickable(onClick = it)) }
        }
        is PageBlockContent.Grid -> Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(ImRadius.card)).background(c.surface).padding(vertical = 8.dp),
        ) {
            if (content.title.isNotEmpty()) Text(content.title, Modifier.padding(horizontal = 12.dp), color = c.text, style = ImType.rowTitle)
            // Columns are clamped, so 0 becomes 1 and 8 becomes 5. Seven items in 3 columns give
            // rows of 3, 3 and 1.
            val columns = content.columns.coerceIn(1, 5)
            content.items.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEach { item ->
                        Column(
                            Modifier.weight(1f).clickable { act(item.action) }.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            NetImage(item.iconUrl, item.text, Modifier.size(32.dp))
                            Text(
                                item.text, Modifier.padding(top = 4.dp), color = c.text, style = ImType.caption,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // A short last row gets one weighted spacer per missing cell, so its cells
                    // keep the width of a full row. A row of 1 item in 3 columns, for example,
                    // adds 2 spacers.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        is PageBlockContent.Menu -> Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(ImRadius.card)).background(c.surface)) {
            // Menu rows here go straight through act, so a null action does nothing.
            content.items.forEachIndexed { i, item -> BlockMenuRow(item, i == 0, i == content.items.lastIndex, act) }
        }
        is PageBlockContent.Card -> Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(ImRadius.card)).background(c.surface).padding(12.dp),
        ) {
            Text(content.card.title, color = c.text, style = ImType.rowTitle)
            Row(Modifier.padding(top = 8.dp)) {
                for (button in content.buttons) {
                    SmallButton(button.text) {
                        // A card button uses the first target that is set: an app id above 0, then
                        // a native page, then a URL. A button with none of these does nothing when
                        // tapped.
                        when {
                            button.appId > 0 -> nav.openApp(button.appId, button.path)
                            button.nativePage.isNotEmpty() -> nav.open(button.nativePage)
                            button.url.isNotEmpty() -> nav.open("web?url=" + Uri.encode(button.url))
                        }
                    }
                    // A gap follows every button, including the last one.
                    Spacer(Modifier.width(8.dp))
                }
            }
        }
    }
}

/** Opens where a block leads: a native page, a web page or an app; otherwise says it needs a newer client. */
private fun runAction(account: AccountSession, action: PageAction, nav: PageBlockNav, scope: CoroutineScope) {
    // Native and URL actions open at once, and the URL is encoded so it travels as a single query
    // value. An app action runs handlePageAction in the given scope, so it is cancelled if that
    // scope's composable leaves composition.
    when (action) {
        is PageAction.Native -> nav.open(action.page)
        is PageAction.OpenUrl -> nav.open("web?url=" + Uri.encode(action.url))
        is PageAction.OpenApp -> scope.launch { handlePageAction(account, action, nav) }
        PageAction.Unsupported -> Toasts.show("该操作需要升级客户端")
    }
}
