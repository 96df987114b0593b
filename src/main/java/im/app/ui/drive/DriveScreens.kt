/*
 * The drive's main screens: the home with its spaces, one folder, the shared and recent lists and
 * the transfer list, plus what they share: the entry row, the bulk bar under a selection, the
 * transfer row and the loaders behind a folder and a list. Navigation goes through the DriveNav
 * that LocalDriveNav provides; without one the screens draw nothing.
 */
package im.app.ui.drive

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.EmptyState
import im.app.ui.components.FileTypeIcon
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.app.ui.components.InlineEmpty
import im.app.ui.components.InputSheet
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SheetAction
import im.app.ui.components.Spinner
import im.app.ui.components.TabAppBar
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.rememberMinuteNow
import im.app.ui.components.sectionPageColor
import im.app.ui.media.LocalFilePreview
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ApiException
import im.core.model.DriveTransfer
import im.core.presentation.CardUi
import im.core.presentation.DriveNames
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode
import im.core.protocol.DriveSpacesResp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 文件夹内的排序：按名字，或按更新时间（新的在前）；文件夹总在文件之前。 */
enum class DriveSort { NAME, TIME }

/** 云盘首页：主空间、共享与最近、传输列表、知识库与团队空间。 */
@Composable
fun DriveHomeScreen(session: AccountSession) {
    val nav = LocalDriveNav.current ?: return
    val c = LocalImColors.current
    // `spaces` stays null until the first load succeeds. `failed` is only read while `spaces` is
    // null, so a failed refresh after a good load keeps the old spaces on screen.
    val spaces = remember { mutableStateOf<DriveSpacesResp?>(null) }
    val failed = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // Each increment of this counter restarts the effect on the next line. The retry button bumps
    // it, and so can `watchDriveChanges`, which is handed this same state.
    val reload = remember { mutableIntStateOf(0) }
    val personal by session.personalIdentity.collectAsStateWithLifecycle()
    // The effect is keyed on the counter's value, so it runs once with 0 on first composition and
    // again for every increment.
    LaunchedEffect(reload.intValue) { loadDriveSpaces(session, spaces, failed, refreshing) }
    // The effect is keyed on the session alone, so it lives as long as this screen and session and
    // is not restarted by reloads.
    LaunchedEffect(session) { watchDriveChanges(session, reload) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        TabAppBar("云盘") {
            IconButton48(R.drawable.ic_swap_vert, onClick = DriveNavAction(nav, 0))
        }
        val s = spaces.value
        when {
            // The failure screen only appears when nothing was ever loaded. If a load failed while
            // earlier spaces exist, the `else` branch keeps drawing them.
            s == null && failed.value -> EmptyState(R.drawable.ic_cloud_off, "云盘加载失败", actionLabel = "重试", onAction = { reload.intValue++ })
            s == null -> LoadingState()
            else -> {
                // `driveHome` is recomputed on each recomposition from the loaded spaces and the
                // collected personal flag. Switching identity changes which entries show without a
                // reload.
                val home = driveHome(s, personal)
                LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        // This synthetic root node uses the main space's role, root id and space
                        // id, with the display title as its name. Both the icon and the folder
                        // opened on tap come from it.
                        val root = DriveNode(home.main.role, home.main.rootId, home.main.spaceId, home.title)
                        Row(
                            Modifier.fillMaxWidth().background(c.surface).clickable { nav.openFolder(root) }
                                .padding(horizontal = PAGE_GUTTER, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            NodeIcon(root)
                            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                                Text(home.title, color = c.text, style = ImType.rowTitle)
                                Text(home.meta, color = c.text3, style = ImType.meta)
                            }
                            ImIcon(R.drawable.ic_chevron_right, c.text4, 18.dp)
                        }
                        // `home.shared` is the negation of `personal`, so the shared-with-me entry
                        // is hidden under the personal identity.
                        if (home.shared) EntryRow(R.drawable.ic_groups, "共享给我", null, DriveNavAction(nav, 1))
                        EntryRow(R.drawable.ic_schedule, "最近", null, DriveNavAction(nav, 2))
                        // This row uses the same `DriveNavAction(nav, 0)` as the swap icon in the
                        // app bar.
                        EntryRow(R.drawable.ic_swap_vert, "传输列表", null, DriveNavAction(nav, 0))
                    }
                    val teams = home.teams
                    // The gap and header item exist only when a knowledge base or a team list is
                    // present. Under the personal identity `teams` is null, so only `kb` can bring
                    // this block in.
                    if (home.kb != null || teams != null) {
                        item {
                            Box(Modifier.fillMaxWidth().height(8.dp).background(c.surfaceSoft))
                            // The knowledge base row and its trailing gap are drawn only when `kb`
                            // is non-null. Its title comes from `DriveUi.spaceName` rather than
                            // the raw name.
                            home.kb?.let { kb ->
                                EntryRow(R.drawable.ic_menu_book, "企业知识库", null) {
                                    nav.openFolder(DriveNode(kb.role, kb.rootId, kb.spaceId, DriveUi.spaceName(kb.kind, kb.name)))
                                }
                                Box(Modifier.fillMaxWidth().height(8.dp).background(c.surfaceSoft))
                            }
                            if (teams != null) {
                                Text(
                                    "团队空间",
                                    modifier = Modifier.padding(start = PAGE_GUTTER, top = 12.dp, bottom = 6.dp),
                                    color = c.text3,
                                    style = ImType.fieldLabel,
                                )
                            }
                        }
                    }
                    // A non-null but empty team list gets an inline empty hint, while a null list
                    // shows nothing at all.
                    if (teams != null && teams.isEmpty()) item { InlineEmpty("还没有团队空间", R.drawable.ic_groups) }
                    val list = teams.orEmpty()
                    // `orEmpty` turns a null team list into zero rows. Keys are the space ids,
                    // which LazyColumn requires to be unique within the list.
                    items(list.size, key = { list[it].spaceId }) { i ->
                        val team = list[i]
                        EntryRow(R.drawable.ic_folder_fill, team.name, DriveUi.usage(team.used, team.quota)) {
                            nav.openFolder(DriveNode(team.role, team.rootId, team.spaceId, team.name))
                        }
                    }
                }
            }
        }
    }
}

/** 首页顶区：有企业空间时以它为主空间（用量看企业总量），个人身份下不列共享与团队空间。 */
private fun driveHome(s: DriveSpacesResp, personal: Boolean): DriveUi.Home {
    // The corporate space wins over the personal one whenever the response carries it.
    val main = s.corp ?: s.personal
    val corp = s.corp != null
    // With a corporate space the meta line shows tenant-wide usage, not the corporate space's own
    // used and quota figures. Without one it shows the personal space's figures.
    val meta = if (corp) DriveUi.usage(s.tenant.used, s.tenant.quota) else DriveUi.usage(main.used, main.quota)
    // The argument order is: main space, corp flag, title, meta, shared = not personal, kb, teams.
    // Note that `kb` is passed even under the personal identity, while `teams` is nulled there.
    return DriveUi.Home(main, corp, DriveUi.spaceName(main.kind, main.name), meta, !personal, s.kb, if (personal) null else s.teams)
}

/** 图标 + 标题 + 可选的右侧说明 + 箭头的入口行。 */
@Composable
fun EntryRow(@DrawableRes icon: Int, title: String, detail: String?, onClick: () -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().background(c.surface).clickable(onClick = onClick)
            .heightIn(min = ROW_HEIGHT).padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(icon, c.text2, 22.dp)
        // The title takes the remaining width and is cut to one line with an ellipsis, so a long
        // name never pushes the detail or the chevron off the row.
        Text(title, Modifier.padding(start = 12.dp).weight(1f), color = c.text, style = ImType.panel, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The detail text is skipped both when it is null and when it is an empty string.
        if (!detail.isNullOrEmpty()) Text(detail, Modifier.padding(start = 8.dp), color = c.text3, style = ImType.meta)
        ImIcon(R.drawable.ic_chevron_right, c.text4, 18.dp)
    }
}

/** 一个文件夹：路径、条目（可多选）、上传、新建文件夹、节点菜单与批量操作。 */
@Composable
fun DriveFolderScreen(account: AccountSession, nodeId: Long, onBack: () -> Unit) {
    val nav = LocalDriveNav.current ?: return
    val c = LocalImColors.current
    val context = LocalContext.current
    val preview = LocalFilePreview.current
    // Folder state is keyed on `nodeId`, so opening another node starts from a fresh
    // `FolderState`. The other remembered values below are not keyed.
    val st = remember(nodeId) { FolderState() }
    val sort = remember { mutableStateOf(DriveSort.NAME) }
    val refreshing = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    // `null` means not in multi-select mode. An empty set means the mode is on with nothing ticked
    // yet, which is what the "多选" menu entry sets.
    val selected = remember { mutableStateOf<Set<Long>?>(null) }
    val showMenu = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    // Holds the node ids waiting for delete confirmation. While non-null, the `AskDialog` near the
    // end is shown.
    val deleting = remember { mutableStateOf<List<Long>?>(null) }
    val menu = remember { DriveItemMenu() }
    val uploader = remember(account) { DriveUploader(context, account) }
    val names = rememberNames(account)
    val now = rememberMinuteNow()
    val scope = rememberCoroutineScope()
    // Picked document URIs go straight to the uploader as uploads into this folder.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> uploader.start(nodeId, uris) }
    // When no file preview is provided by the composition, tapping a file does nothing.
    val openPreview: (DriveNode) -> Unit = remember(preview) { { n -> if (preview != null) openDriveFile(preview, n) } }
    LaunchedEffect(nodeId, block = driveFolderInitialLoad(account, nodeId, st, onBack, sort, refreshing))
    // This is skipped while the counter is 0 so it does not repeat the initial load started on the
    // line above. Only retries and change notifications that bump the counter reload here.
    LaunchedEffect(reload.intValue) { if (reload.intValue > 0) account.runDriveFolderLoad(nodeId, st, onBack, sort, refreshing) }
    LaunchedEffect(nodeId) { account.drive.changed.collect(DriveFolderCollector(nodeId, reload)) }
    // Edit actions need space status 1, and upload and new folder additionally need a folder role
    // of at least 3. For example, role 2 in a status-1 space shows neither menu entry.
    val editable = st.spaceStatus == 1
    val canUpload = editable && st.role >= 3
    Column(Modifier.fillMaxSize().background(c.surface)) {
        val sel = selected.value
        if (sel != null) {
            // In selection mode the app bar shows the count, and both its back action and close
            // icon leave the mode by nulling the selection.
            SecondaryAppBar(
                "已选 ${sel.size} 项", { selected.value = null },
                back = { IconButton48(R.drawable.ic_close, onClick = { selected.value = null }) },
            )
        } else {
            SecondaryAppBar(st.node?.name ?: "", onBack, subtitle = st.spaceName.ifEmpty { null }, actions = {
                IconButton48(R.drawable.ic_more_vert, onClick = { showMenu.value = true })
            })
        }
        // The path drops the current node, which is drawn last in grey instead. For example, path
        // [root, A, current] renders root, A, then current's name, with only the first two
        // clickable.
        val path = st.path.filter { it.nodeId != nodeId }
        if (path.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                path.forEachIndexed { i, a ->
                    Text(
                        if (i == 0) st.spaceName.ifEmpty { a.name } else a.name,
                        Modifier.clickable { nav.openAncestor(a.nodeId) },
                        color = c.link, style = ImType.caption,
                    )
                    ImIcon(R.drawable.ic_chevron_right, c.text4, 14.dp)
                }
                Text(st.node?.name ?: "", color = c.text3, style = ImType.caption)
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // A load in progress takes priority over a previous failure, so retrying shows the
                // spinner rather than the error.
                st.loading -> LoadingState()
                st.failed -> EmptyState(R.drawable.ic_cloud_off, "加载失败", actionLabel = "重试", onAction = { reload.intValue++ })
                else -> DriveFolderBoxContent(
                    st, canUpload, picker, names, now, sel, nav, openPreview, account, nodeId, onBack,
                    menu, selected, sort, refreshing,
                )
            }
        }
        if (sel != null) {
            // Only selected ids still present in the loaded items count, so ids no longer listed
            // drop out of the bulk checks.
            val nodes = st.items.filter { it.nodeId in sel }
            // Download and send require every selected node to be a file. Selecting one folder and
            // one file turns both off, while copy can still show if all roles are at least 2.
            val files = nodes.isNotEmpty() && nodes.none { it.isFolder }
            // With an empty selection every flag is false, so the bar draws its divider with no
            // buttons.
            val bulk = DriveUi.Bulk(
                download = files && nodes.all { it.role >= 2 },
                send = files && nodes.all { it.role >= 2 },
                move = editable && nodes.isNotEmpty() && nodes.all { it.role >= 4 },
                copy = nodes.isNotEmpty() && nodes.all { it.role >= 2 },
                delete = editable && nodes.isNotEmpty() && nodes.all { it.role >= 4 },
            )
            BulkBar(
                bulk,
                { selected.value = null; scope.launch { downloadAll(account, ArrayList(nodes)) } },
                { selected.value = null; scope.launch { exportForChatAndForward(account, nodes.map { it.nodeId }, menu) } },
                DriveScreensLambda21(sel, nav, selected, 0),
                DriveScreensLambda21(sel, nav, selected, 1),
                { deleting.value = nodes.map { it.nodeId } },
            )
        }
    }
    if (showMenu.value) {
        val node = st.node
        // The sheet is built from the current flags on each recomposition, so entries appear only
        // when they apply at that moment.
        ActionSheet({ showMenu.value = false }, buildList {
            if (canUpload) add(SheetAction("上传文件", onClick = DrivePickerLaunch(showMenu, picker, 0)))
            if (canUpload) add(SheetAction("新建文件夹") { creating.value = true })
            if (st.items.isNotEmpty()) add(SheetAction("多选") { selected.value = emptySet() })
            // The node-based entries need the folder node to be loaded; before that, only upload,
            // new folder and multi-select can appear.
            if (node != null) add(SheetAction("回收站", onClick = DriveScreensLambda28(nav, node, 0)))
            // Space members is offered only on a space root (parent id 0) in a space of kind 2.
            // Permissions, on the next line, is offered only on non-root nodes.
            if (node != null && node.parentId == 0L && st.spaceKind == 2) add(SheetAction("空间成员", onClick = DriveScreensLambda28(nav, node, 1)))
            if (node != null && node.parentId != 0L) add(SheetAction("权限", onClick = DriveScreensLambda28(nav, node, 2)))
        })
    }
    if (creating.value) {
        // Confirm is enabled only when `DriveNames.error` finds nothing in the trimmed text. The
        // error line stays blank while the field is empty.
        InputSheet(
            "新建文件夹", "", { creating.value = false },
            { name -> creating.value = false; account.scope.launch { createFolder(account, nodeId, name.trim()) {} } },
            placeholder = "文件夹名称",
            canConfirm = { DriveNames.error(it.trim()) == null },
            error = { if (it.isEmpty()) null else DriveNames.error(it.trim()) },
        )
    }
    // Confirming clears both the dialog and the selection, then deletes in the account scope with
    // `reload` handed to the delete block.
    deleting.value?.let { ids ->
        AskDialog(
            "删除 ${ids.size} 项？", "删除后可在回收站保留 30 天", "删除",
            { deleting.value = null; selected.value = null; account.scope.launch(block = driveFolderDelete(account, ids, reload)) },
            { deleting.value = null },
            danger = true,
        )
    }
    // The conflict sheet is shown whenever the uploader holds a pending question.
    uploader.asking?.let { ConflictSheet(it) }
    // The item menu host gets the same `editable` flag as the bulk bar, and bumps `reload` through
    // its callback.
    DriveItemMenuHost(account, menu, editable) { reload.intValue++ }
}

/** 打开文件夹：节点与路径、子节点（按 [sort] 排好）、所在空间的名字与状态；文件夹已不可见时提示并返回。 */
internal suspend fun AccountSession.load(
    nodeId: Long,
    st: FolderState,
    onBack: () -> Unit,
    sort: MutableState<DriveSort>,
    refreshing: MutableState<Boolean>,
    silent: Boolean,
) {
    // A silent load leaves the loading flag alone, so the current list stays visible during a
    // refresh.
    if (!silent) st.loading = true
    try {
        val api = drive.api
        // The three requests run one after another. `st` is only written after all three succeed,
        // so any failure leaves the previously shown state untouched.
        val detail = api.node(nodeId)
        val page = api.children(nodeId)
        // The space is looked up by id among all spaces. If it is missing, the space name, kind
        // and status keep their previous values.
        val space = api.spaces().getAll().firstOrNull { it.spaceId == detail.node.spaceId }
        st.node = detail.node
        st.path = detail.path
        // The first page is ordered with the sort in effect when the load runs.
        st.items = sorted(page.items, sort.value)
        st.cursor = page.nextCursor
        st.role = page.role
        if (space != null) {
            st.spaceName = DriveUi.spaceName(space.kind, space.name)
            st.spaceKind = space.kind
            st.spaceStatus = space.status
        }
        st.failed = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // For `ApiException` code 19001 the error is reported and `onBack` leaves the screen,
        // whether or not a node was already shown.
        if (e is ApiException && e.code == 19001) {
            driveFail(e, "folder")
            onBack()
        } else {
            // `failed` is set only when nothing has been loaded yet. With a node already on
            // screen, the error is reported and the old contents remain.
            st.failed = st.node == null
            if (st.node != null) driveFail(e, "folder")
        }
    }
    // Both flags are reset after success and after every non-cancellation failure.
    st.loading = false
    refreshing.value = false
}

private fun sorted(items: List<DriveNode>, sort: DriveSort): List<DriveNode> = when (sort) {
    // `!isFolder` is false for folders, and false sorts first, so folders lead; ties then sort by
    // name in plain string order. For example, file "a", folder "b", folder "a" become folder a,
    // folder b, file a.
    DriveSort.NAME -> items.sortedWith(compareBy<DriveNode>({ !it.isFolder }, { it.name }))
    // Negating `updatedAt` makes larger, newer timestamps come first within folders and within
    // files.
    DriveSort.TIME -> items.sortedWith(compareBy<DriveNode>({ !it.isFolder }, { -it.updatedAt }))
}

/** 列表尾：还有下一页时取下一页并接在后面。 */
@Composable
internal fun WorkStatusItem(
    state: FolderState,
    account: AccountSession,
    nodeId: Long,
    onBack: () -> Unit,
    sort: MutableState<DriveSort>,
    refreshing: MutableState<Boolean>,
) {
    // This spinner row sits at the list's tail while the next page is fetched.
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) { Spinner() }
    // The effect is keyed on the cursor, so each page that brings a new `nextCursor` changes the
    // key and starts the next fetch.
    LaunchedEffect(state.cursor) {
        try {
            val page = account.drive.api.children(nodeId, state.cursor)
            // Each appended page is sorted only within itself. Earlier rows are not re-sorted, so
            // across pages the order follows page boundaries.
            state.items = state.items + sorted(page.items, sort.value)
            state.cursor = page.nextCursor
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            driveFail(e, "folder more")
            // After reporting the failure, the cursor is set to an empty string.
            state.cursor = ""
        }
    }
}

/** 文件夹列表：每个节点一行，还有下一页时一个加载行，最后留白。 */
internal fun LazyListScope.driveFolderRows(
    state: FolderState,
    names: (Long) -> String,
    now: Long,
    selected: Set<Long>?,
    nav: DriveNav,
    openPreview: (DriveNode) -> Unit,
    menu: DriveItemMenu,
    selectedState: MutableState<Set<Long>?>,
    account: AccountSession,
    nodeId: Long,
    onBack: () -> Unit,
    sort: MutableState<DriveSort>,
    refreshing: MutableState<Boolean>,
) = DriveFolderContent(state, names, now, selected, nav, openPreview, menu, selectedState, account, nodeId, onBack, sort, refreshing).invoke(this)

/** 选中若干项后的底栏：按 [bulk] 显示下载、发送、移动、复制、删除。 */
@Composable
fun BulkBar(
    bulk: DriveUi.Bulk,
    onDownload: () -> Unit,
    onSend: () -> Unit,
    onMove: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxWidth().background(c.surface)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
            val entries = listOf(
                Triple("下载", bulk.download, onDownload),
                Triple("发送", bulk.send, onSend),
                Triple("移动", bulk.move, onMove),
                Triple("复制", bulk.copy, onCopy),
                Triple("删除", bulk.delete, onDelete),
            )
            // Hidden entries are skipped, and the remaining ones split the row evenly by weight.
            // If only copy is allowed, its button takes the full width.
            for ((label, shown, onClick) in entries) {
                if (!shown) continue
                Box(Modifier.weight(1f).heightIn(min = 52.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
                    // The danger colour is chosen by matching the label text, so renaming the
                    // delete label would also drop its colour.
                    Text(label, color = if (label == "删除") c.danger else c.text, style = ImType.menu)
                }
            }
        }
    }
}

/** 共享给我（kind = shared）或最近（其他）的文件列表。 */
@Composable
fun DriveListScreen(account: AccountSession, kind: String, onBack: () -> Unit) {
    val nav = LocalDriveNav.current ?: return
    val c = LocalImColors.current
    val preview = LocalFilePreview.current
    // Only the exact kind `"shared"` selects the shared list; any other value shows recent files.
    val shared = kind == "shared"
    // The cursor starts empty, the same value `loadDriveList` uses to fetch from the start.
    val cursor = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<DriveNode>?>(null) }
    val failed = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val menu = remember { DriveItemMenu() }
    val names = rememberNames(account)
    val now = rememberMinuteNow()
    val openPreview: (DriveNode) -> Unit = remember(preview) { { n -> if (preview != null) openDriveFile(preview, n) } }
    // Keyed on the reload counter, so the first composition and every retry or menu-triggered bump
    // refresh the list.
    LaunchedEffect(reload.intValue) { refreshDriveList(shared, account, cursor, items, failed, refreshing) }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar(if (shared) "共享给我" else "最近", onBack)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val list = items.value
            when {
                // The error screen is used only when no list was ever loaded; a later failure
                // keeps the existing rows.
                list == null && failed.value -> EmptyState(R.drawable.ic_cloud_off, "加载失败", actionLabel = "重试", onAction = { reload.intValue++ })
                list == null -> LoadingState()
                else -> DriveListBox(list, shared, names, now, nav, openPreview, account, menu, cursor, items, failed, refreshing)
            }
        }
    }
    // The item menu here is always given `true` for editability, unlike the folder screen which
    // passes its space-derived flag.
    DriveItemMenuHost(account, menu, true) { reload.intValue++ }
}

/** 取共享给我或最近的一页：[more] 时接着 [cursor] 往后取，否则从头取。 */
internal suspend fun loadDriveList(
    shared: Boolean,
    account: AccountSession,
    cursor: MutableState<String>,
    items: MutableState<List<DriveNode>?>,
    failed: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    more: Boolean,
) {
    try {
        // When `more` is false the request starts from the empty cursor, so a refresh refetches
        // from the beginning.
        val from = if (more) cursor.value else ""
        val page = if (shared) account.drive.api.shared(from) else account.drive.api.recent(from)
        // With `more`, the page is appended; otherwise it replaces the list. For example, rows [a,
        // b] plus a next page [c] give [a, b, c], while a fresh page [c] gives just [c].
        items.value = if (more) items.value.orEmpty() + page.items else page.items
        cursor.value = page.nextCursor
        failed.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // `failed` is set only when there is no list yet. Otherwise the error is reported and the
        // loaded rows stay.
        failed.value = items.value == null
        if (items.value != null) driveFail(e, "list")
    }
    // `refreshing` is reset after success and after every non-cancellation failure; a cancelled
    // call leaves it unchanged.
    refreshing.value = false
}

/** 点开一个节点：文件夹进入，文件预览。 */
internal fun openNode(node: DriveNode, nav: DriveNav, openPreview: (DriveNode) -> Unit) {
    if (node.isFolder) nav.openFolder(node) else openPreview(node)
}

/** 传输列表：上传 / 下载两栏，点一行暂停或继续，可取消单个、清除已完成。 */
@Composable
fun DriveTransfersScreen(account: AccountSession, onBack: () -> Unit) {
    val c = LocalImColors.current
    // The screen opens on tab 1; tab values are compared directly with each transfer's
    // `direction`.
    val tab = remember { mutableIntStateOf(1) }
    val tasks by account.drive.transfers.tasks.collectAsStateWithLifecycle(emptyList())
    val progress by account.drive.transfers.progress.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar("传输列表", onBack, actions = {
            TitleBarTextButton("清除已完成") { scope.launch { clearFinishedTransfers(account, tab) } }
        })
        Row(Modifier.fillMaxWidth()) {
            for ((direction, label) in listOf(1 to "上传", 2 to "下载")) {
                val on = tab.intValue == direction
                Column(
                    Modifier.weight(1f).clickable { tab.intValue = direction }.padding(top = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(label, color = if (on) c.text else c.text3, style = ImType.label)
                    Spacer(Modifier.height(8.dp))
                    Box(Modifier.width(28.dp).height(2.dp).background(if (on) c.accent else c.surface))
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
        // Only tasks of the current tab's direction are listed, newest `createdAt` first.
        val list = tasks.filter { it.direction == tab.intValue }.sortedByDescending { it.createdAt }
        if (list.isEmpty()) {
            EmptyState(R.drawable.ic_swap_vert, if (tab.intValue == 1) "没有上传任务" else "没有下载任务")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(list.size, key = { list[it].taskId }) { i ->
                    val t = list[i]
                    // A live progress entry overrides the stored byte count. For example, progress
                    // 0.25 on a 4,000,000-byte task shows 1,000,000 done; without an entry,
                    // `doneBytes` is used.
                    val p = progress[t.taskId]
                    val done = if (p != null) (p.progress * t.size).toLong() else t.doneBytes
                    TransferRow(
                        t, done,
                        { scope.launch { cancelTransfer(account, t) } },
                        { if (!t.finished) scope.launch { togglePauseTransfer(account, t) } },
                    )
                }
            }
        }
    }
}

/** 一条传输：类型图标、名字、状态（进度 / 等待 / 暂停 / 失败原因 / 完成），可带取消按钮。 */
@Composable
fun TransferRow(transfer: DriveTransfer, done: Long, onCancel: (() -> Unit)?, onClick: () -> Unit) {
    val c = LocalImColors.current
    // State 1 reads waiting, 2 shows done over total size, 3 paused, and 4 an error hint from
    // `errorCode`. Every other state is shown as uploaded or downloaded, depending on direction.
    val status = when (transfer.state) {
        1 -> "等待中"
        2 -> "${CardUi.format(done)} / ${CardUi.format(transfer.size)}"
        3 -> "已暂停"
        4 -> DriveUi.errorHint(transfer.errorCode, "")
        else -> if (transfer.direction == 1) "已上传" else "已下载"
    }
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = PAGE_GUTTER, top = 8.dp, end = if (onCancel != null) 4.dp else PAGE_GUTTER, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The type icon is chosen from an empty first argument plus the transfer's file name.
            FileTypeIcon("", transfer.name, 40.dp)
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(transfer.name, color = c.text, style = ImType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The bar is drawn only while state is 2 and size is positive, which also keeps
                // the division below from dividing by zero.
                if (transfer.state == 2 && transfer.size > 0) {
                    Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(2.dp).background(c.fillQuiet)) {
                        // `coerceIn` keeps the filled fraction between 0 and 1, even when `done`
                        // exceeds `size`.
                        Box(Modifier.fillMaxWidth((done.toFloat() / transfer.size).coerceIn(0f, 1f)).height(2.dp).background(c.accent))
                    }
                }
                // The status turns to the danger colour only in failed state 4.
                Text(status, Modifier.padding(top = 2.dp), color = if (transfer.state == 4) c.danger else c.text3, style = ImType.meta, maxLines = 1)
            }
            if (onCancel != null) IconButton48(R.drawable.ic_close, c.text4, 20.dp, onClick = onCancel)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
    }
}

/** 授权对象的显示名：全员、部门名或用户名。 */
fun subjectName(
    userNames: MutableState<Map<Long, String>>,
    groupNames: MutableState<Map<Long, String>>,
    subjectType: Int,
    subjectId: Long,
): String = when (subjectType) {
    -1 -> "全体成员"
    // A type-2 subject with no known group name falls back to the generic "部门" label. Any other
    // type is looked up as a user, falling back to the id itself, for example 42 becomes "42".
    2 -> groupNames.value[subjectId] ?: "部门"
    else -> userNames.value[subjectId] ?: subjectId.toString()
}

/** 把选中的本地文件读成名字和大小（读不到的跳过）。 */
internal suspend fun describe(context: Context, uris: List<Uri>): List<PickedFile> =
    withContext(Dispatchers.IO) { DescribeUrisLambda(uris, context).invoke(this) }
