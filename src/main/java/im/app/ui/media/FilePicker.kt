/*
 * The file picker: a sliding page with two tabs, files from chats and saved downloads, a row
 * that hands off to the system's document picker, and a bottom bar that confirms the picks. Every
 * outcome (picked files, a system document, or null on back) reaches onResult once, after the
 * page has slid out.
 */
package im.app.ui.media

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.CheckCircle
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.components.InlineEmpty
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.FilePickItem
import im.core.presentation.FilePickSelection
import im.core.presentation.FilePickTab
import java.util.concurrent.CancellationException

/**
 * Shows the picker over the current page. [loadChat] and [loadDownloads] list the two tabs; at
 * most [max] files are picked; [confirm] labels the send button.
 */
@Composable
fun FilePicker(
    loadChat: suspend () -> List<FilePickItem>,
    loadDownloads: suspend () -> List<FilePickItem>,
    max: Int = 9,
    confirm: String = "发送",
    onResult: (FilePickResult?) -> Unit,
) {
    // Set to true once the pick has ended; OverlayPage then slides the page out and calls onClosed
    // after that, so the result is delivered only after the slide.
    val closing = remember { mutableStateOf(false) }
    // Holds the outcome until the slide-out ends; it stays null when the page closes without a
    // confirm or a system document, so onResult then gets null.
    val pending = remember { mutableStateOf<FilePickResult?>(null) }
    // A document from the system picker ends the pick like a confirm does.
    val system = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !closing.value) {
            pending.value = FilePickResult.System(uri)
            closing.value = true
        }
    }
    // runCatching drops any exception thrown by launch, so tapping the row then does nothing. The
    // trailing Unit gives the lambda the () -> Unit type that the page expects.
    val openSystem = { runCatching { system.launch(arrayOf("*/*")) }; Unit }
    // Rebuilt only when one of the four keyed inputs changes. The closing and pending state
    // objects are created once by remember, so every rebuilt body writes to the same two states.
    val body = remember(loadChat, loadDownloads, max, confirm) {
        FilePickerOverlay(loadChat, loadDownloads, max, confirm, openSystem, closing, pending)
    }
    // onClosed reads pending at the moment the slide ends, so whichever outcome was stored last
    // before closing is the one that onResult receives.
    OverlayPage(closing = closing.value, onClosed = { onResult(pending.value) }) {
        body.invoke(this, currentComposer, 0)
    }
}

/**
 * The picker's page. [onResult] gets the picked files on confirm and null on back;
 * [openSystem] opens the system document picker.
 */
@Composable
fun FilePickPage(
    loadChat: suspend () -> List<FilePickItem>,
    loadDownloads: suspend () -> List<FilePickItem>,
    max: Int,
    confirm: String,
    onResult: (FilePickResult?) -> Unit,
    openSystem: () -> Unit,
) {
    val colors = LocalImColors.current
    // The chat tab is shown first, and this choice survives recomposition but is lost when the
    // page leaves composition.
    val tab = remember { mutableStateOf(FilePickTab.CHAT) }
    // A null list means that tab is still loading, which the content area shows as LoadingState.
    // An empty list means the tab loaded nothing or its load failed.
    val chat = remember { mutableStateOf<List<FilePickItem>?>(null) }
    val downloads = remember { mutableStateOf<List<FilePickItem>?>(null) }
    // The selection starts empty, and its capacity is fixed to the max value from the first
    // composition.
    val selection = remember { mutableStateOf(FilePickSelection(max)) }
    // The two loads run in separate effects, so each tab fills in as soon as its own load
    // finishes. Keying the effects on Unit means a new loader lambda on recomposition does not
    // start the load again.
    LaunchedEffect(Unit) { chat.value = safeLoad("chat files", loadChat) }
    LaunchedEffect(Unit) { downloads.value = safeLoad("downloads", loadDownloads) }
    // Back, like the app bar's back button, reports null and picks nothing.
    BackHandler { onResult(null) }
    // Maps each key to its item across both tabs, so picks from either tab can be totalled
    // together. If both lists share a key, the item from downloads wins because it comes later.
    val byKey = (chat.value.orEmpty() + downloads.value.orEmpty()).associateBy { it.key }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("选择文件", { onResult(null) })
        Row(Modifier.fillMaxWidth().height(44.dp)) {
            for ((t, label) in listOf(FilePickTab.CHAT to "聊天文件", FilePickTab.DOWNLOADS to "下载")) {
                Box(
                    Modifier.weight(1f).fillMaxWidth().height(44.dp).clickable { tab.value = t },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (tab.value == t) colors.accent else colors.text2, style = ImType.panel)
                }
            }
        }
        Divider()
        SystemEntryRow(openSystem)
        Divider()
        val items = if (tab.value == FilePickTab.CHAT) chat.value else downloads.value
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                items == null -> LoadingState()
                items.isEmpty() -> InlineEmpty(if (tab.value == FilePickTab.CHAT) "聊天里还没有文件" else "还没有下载过文件", R.drawable.ic_folder)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Row keys follow item.key, so the remembered click handler stays tied to its
                    // item when the list changes.
                    items(items.size, key = { items[it].key }) { i ->
                        val item = items[i]
                        // Blank parts are left out, so a file with no sender shows only "size ·
                        // chat" without a trailing separator.
                        val subtitle = listOf(CardUi.format(item.size), item.chat, item.sender).filter { it.isNotBlank() }.joinToString(" · ")
                        // indexOf returns -1 for an item that is not picked, which becomes order 0
                        // and draws an empty circle. The second item picked gets order 2. The last
                        // row is drawn without a divider.
                        FileRow(item, subtitle, selection.value.keys.indexOf(item.key) + 1, i < items.size - 1,
                            remember(item.key) { FilePickAction(item, max, selection, 0) })
                    }
                }
            }
        }
        Divider()
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().height(52.dp).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picks are kept in selection order, and any key missing from both loaded lists is
            // dropped. For example, keys [b, a] with both items loaded give [b, a], and the bar
            // shows "已选 2/9".
            val picked = selection.value.keys.mapNotNull { byKey[it] }
            Text("已选 ${picked.size}/$max · ${CardUi.format(picked.sumOf { it.size })}", color = colors.text3, style = ImType.caption)
            Spacer(Modifier.weight(1f))
            // The button is disabled with no picks. With picks its label carries the count, for
            // example "发送(2)".
            TopBarButton(
                label = if (picked.isEmpty()) confirm else "$confirm(${picked.size})",
                enabled = picked.isNotEmpty(),
                onClick = { onResult(FilePickResult.Files(ArrayList(picked))) },
            )
        }
    }
}

/** One file: check circle (with its pick order), name, and size and source. */
@Composable
fun FileRow(item: FilePickItem, subtitle: String, order: Int, divider: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // order > 0 means the item is picked, and the badge shows its position in the pick
            // order.
            if (order > 0) PickBadge(order) else CheckCircle(false)
            Spacer(Modifier.width(12.dp))
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(colors.fillMute),
                contentAlignment = Alignment.Center,
            ) {
                ImIcon(R.drawable.ic_folder, colors.text3, 20.dp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // MiddleEllipsis keeps both the start and the end of a long name, so the file
                // extension stays visible.
                Text(item.name, color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                Text(subtitle, color = colors.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (divider) Divider(Modifier.padding(start = PAGE_GUTTER + 52.dp))
    }
}

/** The row that opens the system's document picker. */
@Composable
fun SystemEntryRow(onClick: () -> Unit) {
    val colors = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().height(52.dp).clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(R.drawable.ic_smartphone, colors.text2, 20.dp)
        Spacer(Modifier.width(12.dp))
        Text("从手机文件中选择", Modifier.weight(1f), color = colors.text, style = ImType.rowTitle)
        ImIcon(R.drawable.ic_chevron_right, colors.text4, 16.dp)
    }
}

/** Runs [load]; a failure is logged under [what] and gives an empty list. */
internal suspend fun safeLoad(what: String, load: suspend () -> List<FilePickItem>): List<FilePickItem> =
    try {
        load()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "FilePicker", "load $what failed", e)
        // Treating a failed load as an empty list makes the tab show its empty message instead of
        // loading forever.
        emptyList()
    }
