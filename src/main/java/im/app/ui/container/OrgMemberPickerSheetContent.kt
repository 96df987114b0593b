/*
 * A Compose sheet body for picking organization members, departments, or both, either one at a
 * time or several at once. The caller owns all state and passes it in as MutableState holders;
 * this composable only reads and writes them. The body switches between the review list, the
 * contacts tab, a search view and a breadcrumb-plus-level view. Taps go through tapUser and
 * tapDept, which either finish a single pick at once or build an OrgToggle for applyToggle. Every
 * finishing path sets done, calls request.complete and then dismiss inside the completion lambda
 * passed to sheet.close.
 */
package im.app.ui.container

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.components.ImSheetScope
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SearchField
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.jsapi.OrgMemberChoice
import im.core.model.Department
import im.core.model.User
import im.core.presentation.OrgPick
import im.core.presentation.OrgSelection
import im.core.presentation.OrgToggle

/**
 * 组织架构选人内容：标题行、可选的联系人 Tab、搜索 / 面包屑 + 本层列表 / 已选列表，多选时带底栏。
 * 单选时点中即通过 [sheet] 关闭并回传结果。
 */
@Composable
internal fun OrgMemberPickerSheetContent(
    sheet: ImSheetScope,
    pick: OrgPick,
    options: OrgMemberChoice.Options,
    deptsOnly: Boolean,
    sheetHeight: Dp,
    current: MutableState<Long>,
    reviewing: MutableState<Boolean>,
    query: MutableState<String>,
    friends: List<User>?,
    colors: ImColors,
    friendTab: MutableState<Boolean>,
    depts: List<Department>,
    selfTenant: Long,
    account: AccountSession,
    request: OrgMemberPickRequest,
    dismiss: () -> Unit,
    selection: MutableState<OrgSelection>,
    users: MutableState<Map<Long, User>>,
    friendMap: MutableState<Map<Long, FriendInfo>>,
    done: MutableState<Boolean>,
    deptEnabled: (Long) -> Boolean,
    tenantLabel: String,
) {
    // Taps go to the top-level tapDept / tapUser with this sheet's state.
    fun tapDept(deptId: Long) =
        im.app.ui.container.tapDept(deptEnabled, deptsOnly, options, sheet, request, dismiss, done, selection, deptId, pick.index.byId[deptId])

    fun tapUser(user: User) = im.app.ui.container.tapUser(options, sheet, request, dismiss, done, selection, user)

    // 返回键依次：退出已选 → 清空搜索 → 回到上一层部门
    val parent = pick.crumbs(current.value).dropLast(1).lastOrNull()
    // The handler is enabled only while one of the three states has something to undo, so an
    // unhandled back press falls through to the system. Each press undoes one state, in order. The
    // parent is the second-to-last breadcrumb: if crumbs returns [A, B, C], the parent is B. A
    // single crumb gives null, so back is not intercepted at the top level.
    BackHandler(enabled = reviewing.value || query.value.isNotEmpty() || parent != null) {
        when {
            reviewing.value -> reviewing.value = false
            query.value.isNotEmpty() -> query.value = ""
            parent != null -> current.value = parent
        }
    }
    // Department toggles appear on browse rows when department selection is allowed alongside
    // users, or when only departments can be chosen.
    val showToggles = options.selectDepts || deptsOnly
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(sheetHeight),
    ) {
        // 标题行（取消 · 标题 · 居中均等占位）
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel calls sheet.close with no completion lambda. It does not set done or call
            // request.complete.
            Box(
                Modifier.width(64.dp).heightIn(min = 48.dp).clickable {
                    sheet.close {}
                },
                contentAlignment = Alignment.Center,
            ) { Text("取消", color = colors.text2, style = ImType.panel) }
            Text(
                text = if (reviewing.value) "已选" else options.title,
                color = colors.text,
                style = ImType.head,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(64.dp))
        }
        Divider()

        // Whitespace-only input counts as no query, so the browse view stays visible while the
        // field still shows the raw text. The back handler, however, tests the untrimmed value and
        // will clear such input.
        val trimmedQ = query.value.trim()

        // 顶部 Tab（组织 / 联系人）
        if (friends != null && !reviewing.value) {
            // The tab row appears only when a friend list was supplied, and it is hidden in review
            // mode.
            PickerTabs(friendTab.value, { friendTab.value = it })
            Divider()
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                // Review mode wins over every other view. Its remove callbacks edit selection
                // directly rather than going through applyToggle, since removal can never hit a
                // limit.
                reviewing.value ->
                    SelectedList(
                        pick,
                        selection.value,
                        users.value,
                        depts,
                        { uid -> selection.value = selection.value.copy(users = selection.value.users.filter { it.userId != uid }) },
                        { did -> selection.value = selection.value.copy(depts = selection.value.depts.filter { it.deptId != did }) },
                    )
                // The contacts tab flag is honoured only while friends is non-null; otherwise the
                // organization view is shown even if the flag is set.
                friendTab.value && friends != null ->
                    FriendList(
                        friends,
                        friendMap.value,
                        selfTenant,
                        options,
                        selection.value,
                        account.userId,
                        query.value,
                        { query.value = it },
                        { u -> tapUser(u) },
                    )
                else ->
                    Column(modifier = Modifier.fillMaxHeight()) {
                        SearchField(
                            query.value,
                            { query.value = it },
                            if (deptsOnly) "搜索部门" else "搜索姓名、拼音、极客号",
                            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                        // Department-name search runs only in departments-only mode. Otherwise the
                        // query searches people in the branch below.
                        if (trimmedQ.isNotEmpty() && deptsOnly) {
                            // 部门名搜索（仅 scope 内部门，不区分大小写）
                            val found = remember(trimmedQ, pick) {
                                val needle = trimmedQ.trim().lowercase()
                                if (needle.isEmpty()) {
                                    emptyList()
                                } else {
                                    // Only departments inside pick.scope whose lowercase name
                                    // contains the needle are kept. They are sorted by breadcrumb
                                    // depth and then by name, so a department two crumbs deep is
                                    // listed before one three crumbs deep. Entries are built with
                                    // enterable = false because search results are selected, not
                                    // navigated into.
                                    pick.index.byId.values
                                        .filter { it.deptId in pick.scope && it.name.lowercase().contains(needle) }
                                        .sortedWith(compareBy<Department> { pick.crumbs(it.deptId).size }.thenBy { it.name })
                                        .map { OrgPick.DeptEntry(it, pick.index.activeCount(it.deptId), false) }
                                }
                            }
                            LazyColumn(Modifier.weight(1f)) {
                                // Department keys set bit 60 so they cannot collide with user keys
                                // in the browse list, as long as user ids leave that bit clear.
                                // For example, deptId 5 becomes 1152921504606846981.
                                items(
                                    count = found.size,
                                    key = { idx -> (1L shl 60) or found[idx].dept.deptId },
                                ) { idx ->
                                    val entry = found[idx]
                                    DeptPickRow(
                                        dept = entry,
                                        highlight = trimmedQ,
                                        selected = selection.value.hasDept(entry.dept.deptId),
                                        enabled = deptEnabled(entry.dept.deptId),
                                    ) { tapDept(entry.dept.deptId) }
                                }
                            }
                        } else if (trimmedQ.isNotEmpty()) {
                            // 本地索引搜索 + 不可选过滤
                            val found =
                                remember(trimmedQ, pick) {
                                    // Results come from the local index and are filtered by
                                    // pick.selectable. The filter is cached per trimmed query and
                                    // pick, so recomposition does not search again.
                                    pick.index.search(trimmedQ).filter(pick::selectable)
                                }
                            LazyColumn(Modifier.weight(1f)) {
                                items(
                                    count = found.size,
                                    key = { idx -> found[idx].userId },
                                ) { idx ->
                                    val user = found[idx]
                                    UserPickRow(
                                        user = user,
                                        highlight = trimmedQ,
                                        isSelf = user.userId == account.userId,
                                        selected = selection.value.hasUser(user.userId),
                                        disabled = user.userId in options.disabled,
                                    ) { tapUser(user) }
                                }
                            }
                        } else {
                            // 面包屑 + 本层
                            Crumbs(
                                pick.crumbs(current.value),
                                { id: Long -> pick.index.byId[id]?.name ?: tenantLabel },
                                { current.value = it },
                            )
                            Divider()
                            // The level is rebuilt only when the current department, pick or
                            // deptsOnly changes. Selection is not a key; the selected state is
                            // read per row instead, so toggling does not recompute the level.
                            val level = remember(current.value, pick, deptsOnly) {
                                val index = pick.index
                                // In departments-only mode a child counts as enterable only if it
                                // has a sub-department inside scope. No users are listed at this
                                // level.
                                if (deptsOnly) {
                                    val entries =
                                        index.children(current.value)
                                            .filter { it.deptId in pick.scope }
                                            .map { dept ->
                                                OrgPick.DeptEntry(
                                                    dept,
                                                    index.activeCount(dept.deptId),
                                                    index.children(dept.deptId).any { it.deptId in pick.scope },
                                                )
                                            }
                                    OrgPick.Level(ArrayList(entries), emptyList())
                                } else {
                                    val cur = current.value
                                    val entries =
                                        index.children(cur)
                                            .filter { it.deptId in pick.scope }
                                            .map { dept ->
                                                // 有子部门，或有可选成员时才可进入
                                                val enterable =
                                                    index.children(dept.deptId).isNotEmpty() ||
                                                        index.members(dept.deptId).any { pick.selectable(it) }
                                                // In user mode a department is enterable if it has
                                                // any children, or if any direct member passes
                                                // pick.selectable. Departments that would open onto
                                                // nothing pickable therefore cannot be entered.
                                                OrgPick.DeptEntry(dept, index.activeCount(dept.deptId), enterable)
                                            }
                                    val levelUsers: List<User> =
                                        if (pick.flat) {
                                            // 平铺：主部门不在架构内的在职成员
                                            index.people
                                                .filter { !it.isDisabled && !index.byId.containsKey(it.mainDeptId) }
                                                .filter { pick.selectable(it) }
                                        } else if (cur == 0L) {
                                            // At the root, id 0, only departments are listed,
                                            // unless flat mode applies. In flat mode, active
                                            // people whose main department is not in byId are
                                            // shown at every level.
                                            emptyList()
                                        } else {
                                            index.members(cur).filter { pick.selectable(it) }
                                        }
                                    OrgPick.Level(ArrayList(entries), levelUsers)
                                }
                            }
                            LazyColumn(Modifier.weight(1f)) {
                                // Departments and users share one LazyColumn. Departments come
                                // first, and distinct contentType values keep their row layouts
                                // apart for item reuse.
                                items(
                                    count = level.depts.size,
                                    key = { idx -> (1L shl 60) or level.depts[idx].dept.deptId },
                                    contentType = { 0 },
                                ) { idx ->
                                    val entry = level.depts[idx]
                                    DeptNavRow(
                                        dept = entry,
                                        showToggle = showToggles,
                                        selected = selection.value.hasDept(entry.dept.deptId),
                                        enabled = deptEnabled(entry.dept.deptId),
                                        onSelect = { tapDept(entry.dept.deptId) },
                                        onEnter = { current.value = entry.dept.deptId },
                                    )
                                }
                                // User rows here pass an empty highlight because no query is
                                // active in the browse view.
                                items(
                                    count = level.members.size,
                                    key = { idx -> level.members[idx].userId },
                                    contentType = { 1 },
                                ) { idx ->
                                    val user = level.members[idx]
                                    UserPickRow(
                                        user = user,
                                        highlight = "",
                                        isSelf = user.userId == account.userId,
                                        selected = selection.value.hasUser(user.userId),
                                        disabled = user.userId in options.disabled,
                                    ) { tapUser(user) }
                                }
                            }
                        }
                    }
            }
        }

        // 底栏（已选计数，可展开已选列表 · 确定）
        if (options.multiple) {
            Divider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A selection counts if it has at least one user or one department. The count
                // drives the text colour and whether the expand arrow appears.
                val hasSelection = selection.value.users.isNotEmpty() || selection.value.depts.isNotEmpty()
                // The row stays clickable while reviewing even when the selection is empty.
                // Removing the last item in review therefore still leaves a way back out.
                Row(
                    modifier =
                        Modifier
                            .weight(1f)
                            .heightIn(min = 40.dp)
                            .clickable(enabled = hasSelection || reviewing.value) { reviewing.value = !reviewing.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // For example, three users and two departments with selectDepts on gives "已选 3
                    // 人（2 个部门）". With selectDepts off it gives "已选 3 人". In departments-only mode
                    // only the department count is shown.
                    val label =
                        when {
                            deptsOnly -> "已选 ${selection.value.depts.size} 个部门"
                            else -> "已选 ${selection.value.users.size} 人" + if (options.selectDepts) "（${selection.value.depts.size} 个部门）" else ""
                        }
                    Text(
                        text = label,
                        color = if (hasSelection) colors.text else colors.text4,
                        style = ImType.panel,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (hasSelection || reviewing.value) {
                        Spacer(modifier = Modifier.width(4.dp))
                        // The arrow is rotated 180 degrees while collapsed and not rotated while
                        // the selected list is open, so its direction reflects the review state.
                        ImIcon(
                            R.drawable.ic_expand_more,
                            colors.text3,
                            18.dp,
                            Modifier.rotate(if (reviewing.value) 0f else 180f),
                        )
                    }
                }
                PrimaryButton(
                    "确定",
                    onClick = {
                        sheet.close {
                            // Confirm follows the same order as the single-pick paths: done is
                            // set, the current selection is completed, then dismiss runs. Confirm
                            // is allowed even with an empty selection.
                            done.value = true
                            request.complete(selection.value)
                            dismiss()
                        }
                    },
                    heightDp = 36.dp,
                )
            }
        }
    }
}

// Handles a tap on a department row in both the search and browse views. A department that
// fails deptEnabled is ignored before anything else runs.
internal fun tapDept(
deptEnabled: (Long) -> Boolean,
deptsOnly: Boolean,
options: OrgMemberChoice.Options,
sheet: ImSheetScope,
request: OrgMemberPickRequest,
dismiss: () -> Unit,
done: MutableState<Boolean>,
selection: MutableState<OrgSelection>,
deptId: Long,
dept: Department?,
) {
    if (!deptEnabled(deptId)) return
    // A single-choice, departments-only picker needs no selection state, so it finishes at
    // once with exactly one department and no users.
    if (deptsOnly && !options.multiple) {
        sheet.close {
            done.value = true
            request.complete(OrgSelection(users = emptyList(), depts = listOfNotNull(dept)))
            dismiss()
        }
        return
    }
    val sel = selection.value
    // Picks one of three outcomes. A selected department is removed. If it is not selected and
    // the limit is reached, a Full message is sent instead. Otherwise the department is added.
    // For example, with maxDepts = 3 and three departments already selected, a fourth tap
    // yields Full("最多选择 3 个部门").
    val toggle =
        if (sel.hasDept(deptId)) {
            OrgToggle.Changed(sel.copy(depts = sel.depts.filter { it.deptId != deptId }))
        } else if (sel.depts.size >= options.maxDepts) {
            OrgToggle.Full("最多选择 ${options.maxDepts} 个部门")
        } else {
            OrgToggle.Changed(sel.copy(depts = sel.depts + listOfNotNull(dept)))
        }
    applyToggle(selection, toggle)
}

// Handles a tap on a user row from the friend list, the search results or a department level.
// Users in options.disabled return early, so the later branches only see users that can be
// picked.
internal fun tapUser(
options: OrgMemberChoice.Options,
sheet: ImSheetScope,
request: OrgMemberPickRequest,
dismiss: () -> Unit,
done: MutableState<Boolean>,
selection: MutableState<OrgSelection>,
user: User,
) {
    if (user.userId in options.disabled) return
    // In single-choice mode the first tap finishes the pick with that one user and no
    // departments.
    if (!options.multiple) {
        sheet.close {
            done.value = true
            request.complete(OrgSelection(users = listOf(user), depts = emptyList()))
            dismiss()
        }
        return
    }
    val sel = selection.value
    val userId = user.userId
    // Deselecting is always allowed. Adding is capped by options.max; with max = 2 and two
    // users chosen, a third tap gives Full("最多选择 2 人").
    val toggle =
        if (sel.hasUser(userId)) {
            OrgToggle.Changed(sel.copy(users = sel.users.filter { it.userId != userId }))
        } else if (userId in options.disabled) {
            OrgToggle.Changed(sel)
        } else if (sel.users.size >= options.max) {
            OrgToggle.Full("最多选择 ${options.max} 人")
        } else {
            OrgToggle.Changed(sel.copy(users = sel.users + user))
        }
    applyToggle(selection, toggle)
}
