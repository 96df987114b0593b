package im.app.ui.orgadmin

import im.core.model.OrgAddResult
import im.core.model.OrgMemberPatch
import im.core.model.OrgNewMember
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.FriendRepositoryAcceptLambda
import im.app.ui.components.AskDialog
import im.app.ui.components.Avatar
import im.app.ui.components.CheckCircle
import im.app.ui.components.EmptyState
import im.app.ui.components.FieldLabel
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ImTextField
import im.app.ui.components.InputSheet
import im.app.ui.components.LoadingState
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PrimaryButton
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.Section
import im.app.ui.components.SheetButton
import im.app.ui.components.SmallButton
import im.app.ui.components.TextLink
import im.app.ui.components.Toasts
import im.app.ui.components.TopBarButton
import im.app.ui.components.sectionPageColor
import im.app.ui.group.GroupScreensKtLambda26
import im.app.ui.org.OrgTreeScreenLambda7
import im.app.ui.org.rememberOrgIndex
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.OrgAdminDept
import im.core.model.OrgAdminMember
import im.core.model.OrgAdminRole
import im.core.model.OrgAdminUser
import im.core.model.OrgAdmins
import im.core.model.OrgDeptPatch
import im.core.model.OrgJoinInvite
import im.core.presentation.AdminRoleForm
import im.core.presentation.MemberForm
import im.core.presentation.OrgAdmin
import im.core.presentation.OrgIndex
import im.core.presentation.OrgManageScope
import im.core.presentation.OrgManageTexts
import im.core.presentation.OrgSelection
import im.core.presentation.OrgTree
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import im.app.ui.components.ImTag

/** Trailing row content marking the signed-in user's own entry. */
internal val SelfTag: @Composable RowScope.() -> Unit = { ImTag("\u6211") }

/** Loads into a [Loadable]: Loading first unless a value is shown, then Ready or Failed with the error's text. */
internal suspend fun <T> loadInto(current: Loadable<T>, set: (Loadable<T>) -> Unit, block: suspend () -> T) {
    if (current !is Loadable.Ready) set(Loadable.Loading)
    try {
        set(Loadable.Ready(block()))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        set(Loadable.Failed(OrgManageTexts.error(e)))
    }
}

/** One runner per session for the admin pages. */
@Composable
fun rememberAdminRunner(session: AccountSession): AdminRunner = remember(session) { AdminRunner(session) }

/** The signed-in admin's scope over the departments this device knows. */
@Composable
fun rememberOrgManageScope(session: AccountSession): OrgManageScope {
    val me by session.orgAdmin.me.collectAsStateWithLifecycle()
    val depts by remember(session) { session.db.org.observeDepartments() }.collectAsStateWithLifecycle(emptyList())
    LaunchedEffect(session) { ensureOrgAdmin(session) }
    return remember(me, depts) { OrgManageScope(me, depts) }
}

/** A single- or multi-choice line: the text, and a check when [checked]. */
@Composable
fun ChoiceRow(text: String, checked: Boolean, enabled: Boolean, divider: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).clickable(enabled = enabled, onClick = onClick).padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, Modifier.weight(1f), color = if (enabled) colors.text else colors.text4, style = ImType.panel)
            CheckCircle(checked, enabled)
        }
        if (divider) RowDivider()
    }
}

/** Sends a department change and shows the department as the server returns it. */
fun DeptSettingsUpdate(
    runner: AdminRunner,
    session: AccountSession,
    deptId: Long,
    state: MutableState<Any?>,
    patch: OrgDeptPatch,
    done: String,
) {
    runner.run {
        state.value = Loadable.Ready(session.orgAdmin.api.updateDept(deptId, patch))
        runCatching { session.org.refresh() }
        Toasts.show(done)
    }
}

/** Which editor the department page shows. */
sealed interface OrgDeptSheet {
    data object None : OrgDeptSheet
    data object EditName : OrgDeptSheet
    data object Delete : OrgDeptSheet
}

/** A pick the department page started: its new parent, or its leaders. */
sealed interface OrgPickFlow {
    data class MoveDept(val deptId: Long) : OrgPickFlow
    data class Leaders(val deptId: Long) : OrgPickFlow
}

@Composable
private fun AdminPage(title: String, onBack: () -> Unit, actions: (@Composable RowScope.() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar(title, onBack, actions = actions)
        content()
    }
}

@Composable
private fun <T> LoadableBox(state: Loadable<T>, retry: () -> Unit, content: @Composable (T) -> Unit) {
    when (state) {
        Loadable.Loading -> LoadingState()
        is Loadable.Failed -> EmptyState(R.drawable.ic_cloud_off, state.message, actionLabel = "重试", onAction = retry)
        is Loadable.Ready -> content(state.value)
    }
}

/** One member as an admin sees them: profile lines, departments, admin role, and the admin's actions. */
@Composable
fun MemberManageScreen(session: AccountSession, uid: Long, onBack: () -> Unit, nav: OrgAdminNav) {
    val runner = rememberAdminRunner(session)
    val index = rememberOrgIndex(session)
    val reload = remember { mutableIntStateOf(1) }
    val state = remember { mutableStateOf<Loadable<OrgAdminMember>>(Loadable.Loading) }
    LaunchedEffect(reload.intValue) { reloadMember(session, uid, reload, state) }
    AdminPage("成员详情", onBack) {
        LoadableBox(state.value, { reload.intValue++ }) { member ->
            val user = member.member.user
            val left = user.isDisabled
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Section(first = true) {
                    Row(Modifier.fillMaxWidth().padding(PAGE_GUTTER), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(user.name, user.userId, 56.dp)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(user.name, color = LocalImColors.current.text, style = ImType.name)
                            if (left) Text("已离职", color = LocalImColors.current.text4, style = ImType.caption)
                        }
                    }
                    MenuRow(null, "手机号", user.phone, true, false, null)
                    MenuRow(null, "部门", member.member.deptIds.map { index.pathName(it) }.filter { it.isNotEmpty() }.joinToString("、"), true, false, null)
                    MenuRow(null, "管理员身份", OrgManageTexts.roleLabel(member.admin), false, false,
                        if (member.manageable && uid != session.userId) MemberAdminNavAction(nav, uid, 1) else null)
                }
                if (member.manageable && uid != session.userId) {
                    Spacer(Modifier.height(24.dp))
                    Column(Modifier.padding(horizontal = PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (!left) PrimaryButton("编辑", MemberAdminNavAction(nav, uid, 0), Modifier.fillMaxWidth())
                        SecondaryButton(
                            if (left) "恢复在职" else "办理离职",
                            MemberAdminToggleAction(runner, session, uid, member, user, state, if (left) 1 else 0),
                            Modifier.fillMaxWidth(), enabled = !runner.busy,
                        )
                    }
                }
            }
        }
    }
}

/** Adds a member ([uid] 0, under department [dept]) or edits one. */
@Composable
fun MemberFormScreen(session: AccountSession, uid: Long, dept: Long, onBack: () -> Unit) {
    val runner = rememberAdminRunner(session)
    val index = rememberOrgIndex(session)
    val creating = uid == 0L
    val form = remember { mutableStateOf<Any?>(MemberForm(deptIds = listOfNotNull(dept.takeIf { it != 0L }), mainDeptId = dept)) }
    val loaded = remember { mutableStateOf<Any?>(if (creating) Loadable.Ready(null) else Loadable.Loading) }
    var reload by remember { mutableIntStateOf(0) }
    var picking by remember { mutableStateOf(false) }
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(uid, reload) {
        if (!creating) loadMemberForm(session, uid, form as MutableState<MemberForm>, loaded as MutableState<Loadable<OrgAdminUser>>)
    }
    val f = form.value as MemberForm
    AdminPage(if (creating) "添加成员" else "编辑成员", onBack, actions = {
        TopBarButton(if (runner.busy) "保存中…" else "保存", !runner.busy, Modifier.padding(end = 12.dp),
            GroupScreensKtLambda26(runner, form, creating, session, onBack, loaded, uid))
    }) {
        @Suppress("UNCHECKED_CAST")
        LoadableBox(loaded.value as Loadable<Any?>, { reload++ }) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FieldLabel("姓名")
                ImTextField(f.name, { form.value = f.copy(name = it) }, Modifier.fillMaxWidth(), placeholder = "请输入姓名")
                FieldLabel("手机号")
                ImTextField(f.phone, { form.value = f.copy(phone = it.filter { c -> c.isDigit() }.take(11)) }, Modifier.fillMaxWidth(), placeholder = "11 位手机号")
                if (creating) {
                    FieldLabel("初始密码（选填）")
                    ImTextField(f.password, { form.value = f.copy(password = it) }, Modifier.fillMaxWidth(), placeholder = "不填则由他用短信登录")
                }
                FieldLabel("部门")
                f.deptIds.forEach { id ->
                    ChoiceRow(index.pathName(id).ifEmpty { "部门$id" } + if (id == f.mainDeptId) "（主部门）" else "", id == f.mainDeptId, true, true,
                        MemberAdminFormAction(0, id, form))
                }
                TextLink("选择部门") { picking = true }
            }
        }
    }
    if (picking) {
        DeptPickSheet(index, f.deptIds, { picking = false }) { ids ->
            picking = false
            OrgTreeScreenLambda7(form, 11).invoke(OrgSelection(depts = ids.mapNotNull { index.byId[it] }))
        }
    }
}

/** Picks departments from the tree; [picked] gets the ids in tree order. */
@Composable
private fun DeptPickSheet(index: OrgIndex, initial: List<Long>, onDismiss: () -> Unit, picked: (List<Long>) -> Unit) {
    var chosen by remember { mutableStateOf(initial.toSet()) }
    val all = remember(index) { OrgTree.rows(index, index.byId.keys).filterIsInstance<OrgTree.DeptRow>() }
    ImBottomSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            all.forEach { row ->
                val id = row.dept.deptId
                ChoiceRow("　".repeat(row.depth) + row.dept.name, id in chosen, true, false) {
                    chosen = if (id in chosen) chosen - id else chosen + id
                }
            }
        }
        SheetButton("确定") { picked(all.map { it.dept.deptId }.filter { it in chosen }) }
    }
}

/** One department: name, parent, leaders; move to top, delete. */
@Composable
fun DeptSettingsScreen(session: AccountSession, deptId: Long, onBack: () -> Unit) {
    val runner = rememberAdminRunner(session)
    val index = rememberOrgIndex(session)
    val scope = rememberOrgManageScope(session)
    val users = session.users.collectAsStateWithLifecycle()
    val state = remember { mutableStateOf<Loadable<OrgAdminDept>>(Loadable.Loading) }
    val sheet = remember { mutableStateOf<OrgDeptSheet>(OrgDeptSheet.None) }
    val pick = remember { mutableStateOf<OrgPickFlow?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(deptId, reload) { loadDeptSettings(state, session, deptId) }
    @Suppress("UNCHECKED_CAST")
    val anyState = remember(state) { state as MutableState<Any?> }
    AdminPage("部门设置", onBack) {
        LoadableBox(state.value, { reload++ }) { orgDept ->
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Section(first = true) {
                    DeptSettingsDetails(orgDept.dept, index, scope, deptId, runner, state, session, orgDept, users, sheet, pick)
                }
                Section {
                    if (scope.isMain && orgDept.dept.parentId != 0L) {
                        MenuRow(null, "移到最上层", null, true, false) {
                            DeptSettingsUpdate(runner, session, deptId, anyState, OrgDeptPatch(parentId = 0L), "已移动")
                        }
                    }
                    MenuRow(null, "删除部门", null, false, true) { sheet.value = OrgDeptSheet.Delete }
                }
            }
            when (sheet.value) {
                OrgDeptSheet.EditName -> InputSheet("部门名称", orgDept.dept.name, { sheet.value = OrgDeptSheet.None }, { name ->
                    sheet.value = OrgDeptSheet.None
                    DeptSettingsUpdate(runner, session, deptId, anyState, OrgDeptPatch(name = name.trim()), "已保存")
                }, error = { OrgManageTexts.deptNameError(it) })
                OrgDeptSheet.Delete -> AskDialog("删除部门", "部门里没有人、也没有下级部门时才能删除。", "删除", {
                    sheet.value = OrgDeptSheet.None
                    runner.run { FriendRepositoryAcceptLambda(4, deptId, onBack, session).invoke() }
                }, { sheet.value = OrgDeptSheet.None }, danger = true)
                OrgDeptSheet.None -> Unit
            }
        }
    }
    when (val p = pick.value) {
        is OrgPickFlow.MoveDept -> DeptPickSheet(index, emptyList(), { pick.value = null }) { ids ->
            pick.value = null
            ids.firstOrNull()?.let { OrgAdminScreensLambda37(0, runner, session, p.deptId, anyState).invoke(it) }
        }
        is OrgPickFlow.Leaders -> LeaderPickSheet(session, (state.value as? Loadable.Ready)?.value?.leaderIds.orEmpty(), { pick.value = null }) { ids ->
            pick.value = null
            DeptSettingsUpdate(runner, session, p.deptId, anyState, OrgDeptPatch(leaderIds = ids), "已保存")
        }
        null -> Unit
    }
}

/** Picks up to 5 leaders among the organisation's people. */
@Composable
private fun LeaderPickSheet(session: AccountSession, initial: List<Long>, onDismiss: () -> Unit, picked: (List<Long>) -> Unit) {
    val users by session.users.collectAsStateWithLifecycle()
    val me = users[session.userId]
    var chosen by remember { mutableStateOf(initial) }
    val people = remember(users) { users.values.filter { it.tenantId == me?.tenantId && !it.isBot && !it.isDisabled }.sortedWith(OrgAdmin.userOrder) }
    ImBottomSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            people.forEach { u ->
                ChoiceRow(u.name, u.userId in chosen, u.userId in chosen || chosen.size < 5, false) {
                    chosen = if (u.userId in chosen) chosen - u.userId else chosen + u.userId
                }
            }
        }
        SheetButton("确定") { picked(chosen) }
    }
}

/** People who left: a tap opens one (to restore them). */
@Composable
fun LeftMembersScreen(session: AccountSession, onBack: () -> Unit, nav: OrgAdminNav) {
    val reload = remember { mutableIntStateOf(1) }
    val state = remember { mutableStateOf<Loadable<List<OrgAdminUser>>>(Loadable.Loading) }
    LaunchedEffect(reload.intValue) { loadLeftMembers(reload, state, session) }
    AdminPage("离职成员", onBack) {
        LoadableBox(state.value, { reload.intValue++ }) { list ->
            if (list.isEmpty()) EmptyState(R.drawable.ic_history, "没有离职成员")
            else LazyColumn(Modifier.fillMaxSize().background(LocalImColors.current.surface)) {
                items(list, key = { it.user.userId }) { m ->
                    AdminPersonRow(m.user.name, m.user.userId, m.user.phone) { nav.member(m.user.userId) }
                }
            }
        }
    }
}

@Composable
private fun AdminPersonRow(name: String, userId: Long, subtitle: String, trailing: (@Composable RowScope.() -> Unit)? = null, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name, userId, PERSON_AVATAR)
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(name, color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotEmpty()) Text(subtitle, color = colors.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing?.invoke(this)
    }
}

/** Join invites sent to people not yet in the organisation: cancel or send again. */
@Composable
fun JoinInvitesScreen(session: AccountSession, onBack: () -> Unit) {
    val runner = rememberAdminRunner(session)
    val state = remember { mutableStateOf<Loadable<List<OrgJoinInvite>>>(Loadable.Loading) }
    var reload by remember { mutableIntStateOf(0) }
    var cancelling by remember { mutableStateOf<OrgJoinInvite?>(null) }
    LaunchedEffect(reload) { loadJoinInvites(state, session) }
    AdminPage("加入邀请", onBack) {
        LoadableBox(state.value, { reload++ }) { list ->
            if (list.isEmpty()) EmptyState(R.drawable.ic_schedule, "没有加入邀请")
            else LazyColumn(Modifier.fillMaxSize().background(LocalImColors.current.surface)) {
                items(list, key = { it.inviteId }) { inv ->
                    val pending = inv.status == 1
                    AdminPersonRow(inv.name, 0L, inv.phone + if (pending) "" else "（${if (inv.status == 2) "已加入" else "已失效"}）", trailing = {
                        if (pending) {
                            SmallButton("再发一次") { runner.run { resendJoinInvite(state, session, inv) } }
                            Spacer(Modifier.width(8.dp))
                            SmallButton("撤回") { cancelling = inv }
                        }
                    }) {}
                }
            }
        }
    }
    cancelling?.let { inv ->
        AskDialog("撤回邀请", "撤回后，${inv.name}将不能再用这条邀请加入。", "撤回", {
            cancelling = null
            runner.run { cancelJoinInvite(state, session, inv) }
        }, { cancelling = null })
    }
}

/** The organisation's admins: main admins first, then the sub-admins with their scope. */
@Composable
fun AdminsScreen(session: AccountSession, onBack: () -> Unit, nav: OrgAdminNav) {
    val index = rememberOrgIndex(session)
    val users by session.users.collectAsStateWithLifecycle()
    val reload = remember { mutableIntStateOf(1) }
    val state = remember { mutableStateOf<Loadable<OrgAdmins>>(Loadable.Loading) }
    LaunchedEffect(reload.intValue) { loadAdmins(reload, state, session) }
    LaunchedEffect(state.value) { (state.value as? Loadable.Ready)?.value?.let { a -> runCatching { session.org.ensure(a.mainIds + a.subs.map { it.userId }) } } }
    AdminPage("管理员", onBack) {
        LoadableBox(state.value, { reload.intValue++ }) { admins ->
            LazyColumn(Modifier.fillMaxSize().background(LocalImColors.current.surface)) {
                items(admins.mainIds, key = { "m$it" }) { id ->
                    AdminPersonRow(users[id]?.name ?: "用户$id", id, OrgManageTexts.roleLabel(OrgAdminRole.MAIN),
                        trailing = { if (id == session.userId) SelfTag() }) { nav.role(id) }
                }
                items(admins.subs, key = { "s${it.userId}" }) { sub ->
                    val scopeText = sub.deptIds.mapNotNull { index.byId[it]?.name }.joinToString("、").ifEmpty { "没有管理范围" }
                    AdminPersonRow(users[sub.userId]?.name ?: "用户${sub.userId}", sub.userId, OrgManageTexts.roleLabel(OrgAdminRole.SUB) + " · " + scopeText,
                        trailing = { if (sub.userId == session.userId) SelfTag() }) { nav.role(sub.userId) }
                }
            }
        }
    }
}

/** One person's admin role: main, sub (with permissions and departments) or none. */
@Composable
fun AdminRoleScreen(session: AccountSession, uid: Long, onBack: () -> Unit) {
    val runner = rememberAdminRunner(session)
    val index = rememberOrgIndex(session)
    val users by session.users.collectAsStateWithLifecycle()
    val state = remember { mutableStateOf<Loadable<AdminRoleForm>>(Loadable.Loading) }
    val formState = remember { mutableStateOf<AdminRoleForm?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var picking by remember { mutableStateOf(false) }
    val self = uid == session.userId
    LaunchedEffect(uid, reload) { loadAdminRole(state, session, uid, formState) }
    AdminPage(users[uid]?.name ?: "管理员身份", onBack, actions = {
        AdminRoleSaveButton(self, runner, state, formState, session, onBack, uid)
    }) {
        LoadableBox(state.value, { reload++ }) { _ ->
            val form = formState.value ?: return@LoadableBox
            @Suppress("UNCHECKED_CAST")
            val set = OrgTreeScreenLambda7(formState as MutableState<Any?>, 12) as (AdminRoleForm) -> Unit
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Section(title = "身份", first = true) { AdminRoleBodyContent(0, form, !self, set).run { invoke() } }
                if (form.role == OrgAdminRole.SUB) {
                    Section(title = "权限") { AdminRoleBodyContent(1, form, !self, set).run { invoke() } }
                    Section(title = "管理范围") {
                        MenuRow(null, "部门", form.deptIds.mapNotNull { index.byId[it]?.name }.joinToString("、").ifEmpty { "没有管理范围" }, false, false,
                            if (self) null else ({ picking = true }))
                    }
                }
            }
        }
    }
    if (picking) {
        DeptPickSheet(index, formState.value?.deptIds.orEmpty(), { picking = false }) { ids ->
            picking = false
            @Suppress("UNCHECKED_CAST")
            OrgTreeScreenLambda7(formState as MutableState<Any?>, 13).invoke(OrgSelection(depts = ids.mapNotNull { index.byId[it] }))
        }
    }
}

/** Adds the member the form describes; someone registered elsewhere gets a join invite instead. */
internal suspend fun createMember(session: AccountSession, form: MutableState<Any?>, onDone: () -> Unit) {
    val f = form.value as MemberForm
    val result = session.orgAdmin.api.addMember(
        OrgNewMember(f.name.trim(), f.phone.trim(), f.mainDeptId, f.deptIds, f.password.ifEmpty { null }),
    )
    Toasts.show(if (result is OrgAddResult.Invited) "已发出加入邀请" else "已添加")
    runCatching { session.org.refresh() }
    onDone()
}

/** Sends the changed fields of a member (PATCH /org-admin/users/{uid}). */
internal suspend fun patchMember(session: AccountSession, uid: Long, patch: OrgMemberPatch, onDone: () -> Unit) {
    session.orgAdmin.api.http.patch(
        "/org-admin/users/$uid",
        buildJsonObject {
            patch.name?.let { put("name", it) }
            patch.phone?.let { put("phone", it) }
            patch.mainDeptId?.let { put("main_dept_id", it) }
            patch.deptIds?.let { ids -> put("dept_ids", JsonArray(ids.map { JsonPrimitive(it) })) }
        },
        JsonElement.serializer(),
    )
    Toasts.show("已保存")
    runCatching { session.org.refresh() }
    onDone()
}
