/*
 * Shows the organization directory as a searchable, collapsible tree of departments and members,
 * plus entry points for managing it. rememberOrgIndex builds an OrgIndex from the session's user
 * map and the department and member streams in the database. OrgTreeScreen keeps the expanded
 * department ids in a saveable LongArray and passes them with the index to OrgTree.rows, which
 * produces the DeptRow and MemberRow entries. Tapping a department toggles its id in that array.
 * Non-blank search text replaces the tree with a flat member list. The more buttons open an action
 * panel, limited by the manage scope, that leads to a new-department input sheet or to admin
 * navigation.
 */
package im.app.ui.org

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jk.im.R

import im.app.AccountSession
import im.app.ui.components.ActionGridCell
import im.app.ui.components.ActionGridPanel
import im.app.ui.components.Avatar
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTag
import im.app.ui.components.InputSheet
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.WorkStatusTag
import im.app.ui.components.stretchOverscroll
import im.app.ui.orgadmin.OrgAdminNav
import im.app.ui.orgadmin.rememberAdminRunner
import im.app.ui.orgadmin.rememberOrgManageScope
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.User
import im.core.presentation.OrgIndex
import im.core.presentation.OrgManageAction
import im.core.presentation.OrgTree

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Layout widths shared by both row types: INDENT is added once per depth level, and ARROW_SLOT is
 * the fixed width kept in front of every department name for its chevron.
 */
val INDENT = 18.dp
val ARROW_SLOT = 26.dp
val DEPT_ROW = 52.dp
val MEMBER_ROW = 56.dp
/**
 * Value shown before the first index arrives; its empty byId makes the screen show an empty state
 * and holds back the first expansion.
 */
val EMPTY_ORG_INDEX = OrgIndex(emptyList(), emptyList(), emptyMap())

/** The panel label of an org management action. */
private val OrgManageAction.label: String
    get() = when (this) {
        OrgManageAction.ADD_MEMBER -> "添加成员"
        OrgManageAction.NEW_TOP_DEPT -> "新建部门"
        OrgManageAction.NEW_SUB_DEPT -> "新建子部门"
        OrgManageAction.DEPT_SETTINGS -> "部门设置"
        OrgManageAction.LEFT_MEMBERS -> "离职成员"
        OrgManageAction.INVITES -> "加入邀请"
        OrgManageAction.ADMINS -> "管理员"
    }

/**
 * One department line, indented by INDENT for each depth level. The chevron appears only when
 * hasChildren is true, and the more button only when onMore is non-null.
 */
@Composable
fun DeptRow(
    name: String,
    memberCount: Int,
    depth: Int,
    isOpen: Boolean,
    hasChildren: Boolean,
    onMore: (() -> Unit)?,
    onClick: () -> Unit,
) {
    val colors = LocalImColors.current
    // Turns the right-pointing chevron 90 degrees over 180 ms, so it points down while the
    // department is open.
    val rotation by animateFloatAsState(if (isOpen) 90f else 0f, tween(180), label = "arrow")
    Row(
        Modifier.fillMaxWidth().heightIn(min = DEPT_ROW).clickable(onClick = onClick)
            .padding(start = INDENT * depth + PAGE_GUTTER, end = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot is laid out even when there is no chevron, so department names at the same
        // depth stay aligned.
        Box(Modifier.width(ARROW_SLOT), contentAlignment = Alignment.CenterStart) {
            if (hasChildren) ImIcon(R.drawable.ic_chevron_right, colors.text3, 18.dp, Modifier.rotate(rotation))
        }
        // 顶级部门加粗.
        Text(
            name, Modifier.weight(1f), color = colors.text, overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = ImType.rowTitle.copy(fontWeight = FontWeight(if (depth == 0) 600 else 500)),
        )
        Spacer(Modifier.width(8.dp))
        Text("$memberCount 人", color = colors.text4, style = ImType.caption)
        // The button has its own clickable, which takes the tap, so pressing it opens the panel
        // without toggling the row.
        if (onMore != null) {
            Box(
                Modifier.padding(start = 4.dp).heightIn(min = 40.dp).width(36.dp)
                    .clip(RoundedCornerShape(ImRadius.small)).clickable(onClick = onMore),
                contentAlignment = Alignment.Center,
            ) {
                ImIcon(R.drawable.ic_more_horiz, colors.text3, 18.dp)
            }
        }
    }
}

/**
 * One person line; underDept shifts it so it starts where a department name starts.
 */
@Composable
fun MemberRow(user: User, depth: Int, underDept: Boolean, deptPath: String, meId: Long, onTap: () -> Unit) {
    // Example of the start padding: at depth 2 under a department it is 2 × 18 + gutter + (26 −
    // 18) = 44 dp plus gutter, and in search results it is just the gutter.
    val colors = LocalImColors.current
    // 部门下的成员与部门名对齐 (跳过箭头位).
    Row(
        Modifier.fillMaxWidth().heightIn(min = MEMBER_ROW).clickable(onClick = onTap)
            .padding(
                start = INDENT * depth + PAGE_GUTTER + (if (underDept) ARROW_SLOT - INDENT else 0.dp),
                end = PAGE_GUTTER,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.name, user.userId, PERSON_AVATAR)
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    user.name, Modifier.weight(1f, fill = false), color = colors.text,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, style = ImType.rowTitle,
                )
                // Marks the row of the signed-in account.
                if (user.userId == meId) ImTag("我")
            }
            // Search results pass a department path; tree rows pass an empty string and get no
            // second line.
            if (deptPath.isNotEmpty()) {
                Text(deptPath, color = colors.text3, overflow = TextOverflow.Ellipsis, maxLines = 1, style = ImType.caption)
            }
        }
        WorkStatusTag(user.workStatus, null, 8.dp)
    }
}

/**
 * Connects the index, the expansion state, the sync status and the management panels into one
 * screen.
 */
@Composable
fun OrgTreeScreen(session: AccountSession, onBack: () -> Unit, openProfile: (User) -> Unit, admin: OrgAdminNav) {
    val colors = LocalImColors.current
    val idx = rememberOrgIndex(session)
    // Refreshes the admin scope once for each session; new data reaches the screen through the
    // index flow.
    LaunchedEffect(session) { refreshOrgAdmin(session)(this) }
    val manageScope = rememberOrgManageScope(session)
    // 管理面板所对应的部门 id (0 = 根), null = 未打开.
    var deptSheet by remember { mutableStateOf<Long?>(null) }
    // 新建部门的父部门 id (0 = 顶级), null = 未打开.
    var newDeptParent by remember { mutableStateOf<Long?>(null) }
    val runner = rememberAdminRunner(session)
    val usersMap by session.users.collectAsStateWithLifecycle()
    // me is null until the signed-in user appears in the map, and then only top-level departments
    // get expanded.
    val me = usersMap[session.userId]
    var search by rememberSaveable { mutableStateOf("") }
    // null = 尚未初始化; 首次有数据时展开顶级部门及我所在部门的路径.
    var expandedIds by rememberSaveable { mutableStateOf<LongArray?>(null) }
    // Runs during composition, once: when the index is first non-empty and no saved state was
    // restored. For example, top-level departments {1, 2} and a path [1, 4, 7] for my main
    // department give {1, 2, 4, 7}, because toSet drops the duplicate 1.
    if (expandedIds == null && idx.byId.isNotEmpty()) {
        expandedIds = (idx.children(0L).map { it.deptId } + (me?.let { idx.pathIds(it.mainDeptId) } ?: emptyList()))
            .toSet().toLongArray()
    }
    // The LongArray can be saved across recreation, and the Set is rebuilt from it for lookups.
    // Every toggle assigns a new array, so this recomputes.
    val expanded = remember(expandedIds) { expandedIds?.toSet() ?: emptySet() }
    val loadFailed = remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    // Each increment of retry relaunches the org sync, and any thrown failure sets loadFailed. The
    // failure view appears only while the index is still empty.
    LaunchedEffect(retry) { revalidateOrg(loadFailed, session) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("组织架构", onBack) {
            if (manageScope.canManageOrg) {
                // Opens the management panel for the root, which is encoded as 0.
                ImIcon(R.drawable.ic_more_horiz, LocalImColors.current.text, 18.dp, Modifier.clickable { deptSheet = 0L })
            }
        }
        Box(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 8.dp)) {
            SearchField(search, { search = it }, "搜索姓名、拼音")
        }
        if (search.isNotBlank()) {
            // Recomputed only when the query or the index changes; disabled users are left out of
            // search results.
            val results = remember(search, idx) { idx.search(search).filterNot { it.isDisabled } }
            if (results.isEmpty()) EmptyState(R.drawable.ic_search_off, "没有找到「${search.trim()}」")
            else LazyColumn(Modifier.fillMaxSize().stretchOverscroll(), contentPadding = PaddingValues(bottom = 24.dp)) {
                items(results) { user ->
                    val path = idx.pathIds(user.mainDeptId).mapNotNull { idx.byId[it]?.name }.joinToString(" / ")
                    MemberRow(user, depth = 0, underDept = false, deptPath = path, meId = session.userId, onTap = { openProfile(user) })
                }
            }
        } else if (idx.byId.isEmpty()) {
            if (loadFailed.value)
                EmptyState(R.drawable.ic_cloud_off, "组织架构加载失败", "网络不可用，请稍后再试", "重试", { retry++ })
            else EmptyState(R.drawable.ic_account_tree, "暂无组织架构")
        } else {
            // The flattened visible rows change only when the index or the expanded set changes.
            val rows = remember(idx, expanded) { OrgTree.rows(idx, expanded) }
            LazyColumn(Modifier.fillMaxSize().stretchOverscroll(), contentPadding = PaddingValues(bottom = 24.dp)) {
                items(rows) { row ->
                    when (row) {
                        is OrgTree.DeptRow -> {
                            val deptId = row.dept.deptId
                            DeptRow(
                                row.dept.name, row.count, row.depth, isOpen = deptId in expanded,
                                hasChildren = row.hasContent,
                                onMore = if (manageScope.canManageOrg && manageScope.inScope(deptId)) {
                                    { deptSheet = deptId }
                                } else null,
                            ) {
                                // Toggles this department's id and stores a fresh array, which
                                // triggers the recomputation of expanded and rows.
                                expandedIds = (if (deptId in expanded) expanded - deptId else expanded + deptId).toLongArray()
                            }
                        }
                        is OrgTree.MemberRow -> MemberRow(
                            row.user, row.depth, underDept = true, deptPath = "", meId = session.userId,
                            onTap = { openProfile(row.user) },
                        )
                        else -> Unit
                    }
                }
            }
        }
    }

    // The panel is open while deptSheet is non-null.
    deptSheet?.let { sheetId ->
        val deptId = sheetId.takeIf { it != 0L }
        // 根: 仅主管理员; 部门: 需在管理范围内.
        val allowed = if (deptId == null) manageScope.isMain else manageScope.canManageOrg && manageScope.inScope(deptId)
        // When not allowed, the list is empty and the panel closes right away below.
        val actions = if (!allowed) emptyList() else buildList {
            add(OrgManageAction.ADD_MEMBER)
            add(if (deptId == null) OrgManageAction.NEW_TOP_DEPT else OrgManageAction.NEW_SUB_DEPT)
            // 非主管理员不能设置自己的管理根部门.
            if (deptId != null && (manageScope.isMain || manageScope.roots.none { it.deptId == deptId })) {
                add(OrgManageAction.DEPT_SETTINGS)
            }
            add(OrgManageAction.LEFT_MEMBERS)
            add(OrgManageAction.INVITES)
            if (manageScope.isMain) add(OrgManageAction.ADMINS)
        }
        if (actions.isEmpty()) {
            // 无可用操作: 直接关闭面板.
            LaunchedEffect(sheetId) { deptSheet = null }
        } else {
            val sheetMe = session.users.collectAsStateWithLifecycle().value[session.userId]
            val tenantName = sheetMe?.tenantName?.takeIf { it.isNotBlank() }
            // Title fallback: the department name, then the non-blank tenant name of the signed-in
            // user, then a fixed label.
            val title = deptId?.let { idx.byId[it]?.name } ?: tenantName ?: "组织架构"
            val cells = actions.map { action ->
                val icon = when (action) {
                    OrgManageAction.ADD_MEMBER -> R.drawable.ic_person_add
                    OrgManageAction.NEW_TOP_DEPT, OrgManageAction.NEW_SUB_DEPT -> R.drawable.ic_account_tree
                    OrgManageAction.DEPT_SETTINGS -> R.drawable.ic_settings
                    OrgManageAction.LEFT_MEMBERS -> R.drawable.ic_history
                    OrgManageAction.INVITES -> R.drawable.ic_schedule
                    OrgManageAction.ADMINS -> R.drawable.ic_how_to_reg
                }
                ActionGridCell(icon, action.label, {
                    // New-department actions open the input sheet, with 0 as the parent for the
                    // root; every other action goes to admin navigation with the department id, or
                    // null for the root.
                    if (action == OrgManageAction.NEW_TOP_DEPT || action == OrgManageAction.NEW_SUB_DEPT) {
                        newDeptParent = deptId ?: 0L
                    } else {
                        admin.open(action, deptId)
                    }
                }, false)
            }
            // Dismissing the panel clears deptSheet; tapping an action does not.
            ActionGridPanel(title, "管理", { deptSheet = null }, cells) {}
        }
    }

    // The input sheet trims the name and accepts it only when it is non-blank, then creates the
    // department through the runner. For a subdepartment, the parent's whole path is added to the
    // expanded set so the new child is visible; for a top-level department nothing is added.
    newDeptParent?.let { parentId ->
        InputSheet(
            title = if (parentId == 0L) "新建部门" else "新建子部门",
            initial = "",
            onDismiss = { newDeptParent = null },
            onConfirm = { name ->
                runner.createDept(session, name.trim(), parentId)
                // 新部门所在路径保持展开.
                if (parentId != 0L) expandedIds = (expanded + idx.pathIds(parentId)).toLongArray()
            },
            placeholder = "请输入部门名称",
            canConfirm = { it.isNotBlank() },
        )
    }
}

// 组织索引: 在 Default 线程合并用户与组织数据, 订阅按 session 建一次.
@Composable
fun rememberOrgIndex(session: AccountSession): OrgIndex {
    // Built once per session, so recomposition does not resubscribe. combine emits after all three
    // sources have emitted and then on every change, and flowOn runs the merge and buildOrgIndex
    // on the Default dispatcher.
    val flow = remember(session) {
        val db = session.db
        val departments = db.org.observeDepartments()
        // The memberships are read again whenever the org's users change.
        val memberships = db.org.observeUsers().map { db.org.memberships() }
        combine(session.users, departments, memberships) { users, depts, members ->
            buildOrgIndex(users, depts, members)
        }.flowOn(Dispatchers.Default)
    }
    // Gives EMPTY_ORG_INDEX until the first build arrives, and collects only while the lifecycle
    // is at least STARTED.
    return flow.collectAsStateWithLifecycle(EMPTY_ORG_INDEX).value
}
