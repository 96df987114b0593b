/*
 * Another user's profile: avatar (tap to view large), name, IM id, organisation, work status and
 * contact fields, then the actions: send a message, add as a friend (with a greeting), and in the
 * more sheet delete the friend, block or unblock, report, and manage the member for org admins.
 * A user not in the local directory is first looked up (ProfileScreenLookupUser).
 */
package im.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.Avatar
import im.app.ui.components.BusyMask
import im.app.ui.components.EmptyState
import im.app.ui.components.IconButton48
import im.app.ui.components.InputSheet
import im.app.ui.components.LoadingState
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.Section
import im.app.ui.components.SheetAction
import im.app.ui.components.Toasts
import im.app.ui.components.sectionPageColor
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.OrgAdminRole
import im.core.model.ApiException
import im.core.presentation.ProfileRules
import im.core.presentation.WorkStatuses
import kotlinx.coroutines.launch

/** 用户查找的状态。 */
enum class UserLookup { LOADING, FOUND, NOT_FOUND, FAILED }

/** 跑一个资料页的操作：失败时 [errorText] 给出提示。 */
internal fun profileRun(
    scope: kotlinx.coroutines.CoroutineScope,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    errorText: (Exception) -> String = { e -> if (e is ApiException) "操作没有成功，请稍后再试（${e.code}）" else "网络不可用，请稍后再试" },
    block: suspend () -> Unit,
) {
    // Both states change before the coroutine starts, so the UI disables and any old error clears
    // in the same frame as the tap.
    busy.value = true
    error.value = null
    // The block, the two states and the error mapper go to ProfileScreenRun2; by default an
    // ApiException shows its code and any other exception shows the network message.
    scope.launch { ProfileScreenRun2(busy, error, errorText, block).run() }
}

/**
 * 用户资料页。[openChat] 发消息，[openAvatar] 看大图，[openReport] 举报，[openManage] 管理此人（管理员）。
 */
@Composable
fun ProfileScreen(
    session: AccountSession,
    userId: Long,
    onBack: () -> Unit,
    openChat: (Long) -> Unit,
    openAvatar: (String) -> Unit,
    openReport: (Long) -> Unit,
    openManage: (Long) -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    val users by session.users.collectAsState()
    val friends by session.friendMap.collectAsState()
    val blocked by session.blocks.list.collectAsState()
    // Null when the user is not in the local directory.
    val user = users[userId]
    // Remembered once: FOUND if the user was already known at first composition, LOADING
    // otherwise.
    val lookup = remember { mutableStateOf(if (user != null) UserLookup.FOUND else UserLookup.LOADING) }
    // Runs once per userId and is told whether the user was already known.
    LaunchedEffect(userId) { ProfileScreenLookupUser(user != null, session, userId, lookup).run() }
    val adminMe by session.orgAdmin.me.collectAsState()
    // Any role other than NONE counts as admin for the manage row.
    val isAdmin = adminMe.role != OrgAdminRole.NONE
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { ProfileScreenEnsureAdmin(session).run() }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val more = remember { mutableStateOf(false) }
    // Null keeps the greeting sheet closed; the add-friend button sets it to an empty string to
    // open it.
    val greeting = remember { mutableStateOf<Any?>(null) }
    // A request from this user still waiting: accepting it takes a remark (variant 1).
    val requests by remember(session) { session.db.friends.observeRequests() }.collectAsState(emptyList())
    // True if some request from this user has status 0.
    val pending = requests.any { it.fromUserId == userId && it.status == 0 }
    val remark = remember { mutableStateOf<Any?>(null) }
    // Toasts each new message; because profileRun clears error to null first, the same message
    // failing twice still shows twice.
    LaunchedEffect(error.value) { error.value?.let { Toasts.show(it) } }
    val isFriend = userId in friends
    // The block list may still be null, and null counts as not blocked.
    val isBlocked = blocked.orEmpty().any { it.user.userId == userId }
    val isMe = userId == session.userId
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        // The more button is hidden on your own profile and while the user is unknown.
        SecondaryAppBar("", onBack, actions = {
            if (!isMe && user != null) IconButton48(R.drawable.ic_more_horiz, onClick = { more.value = true })
        })
        // Cases are checked in order; once the user appears in users, the profile shows whatever
        // the lookup state is.
        when {
            user == null && lookup.value == UserLookup.LOADING -> LoadingState()
            user == null && lookup.value == UserLookup.FAILED -> EmptyState(R.drawable.ic_cloud_off, "加载失败", "网络不可用，请稍后再试")
            user == null -> EmptyState(R.drawable.ic_person, "用户不存在")
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).padding(PAGE_GUTTER),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A tap opens the avatar by the user's avatar value.
                    Avatar(user.name, user.userId, 64.dp, modifier = Modifier.clickable { openAvatar(user.avatar) })
                    Column(Modifier.padding(start = 14.dp)) {
                        Text(user.name, color = colors.text, style = ImType.name)
                        val imId = ProfileRules.imIdLabel(user)
                        if (imId.isNotEmpty()) Text(imId, color = colors.text3, style = ImType.caption)
                        if (user.tenantName.isNotEmpty()) Text(user.tenantName, color = colors.text3, style = ImType.caption)
                        // Shown only when there is a work status and WorkStatuses.active returns
                        // one for the current time.
                        user.workStatus?.let { WorkStatuses.active(it, System.currentTimeMillis()) }?.let {
                            Text(WorkStatuses.displayText(it, System.currentTimeMillis()), color = colors.text3, style = ImType.caption)
                        }
                    }
                }
                Section {
                    // Each contact row appears only when its field is non-empty.
                    if (user.phone.isNotEmpty()) MenuRow(null, "手机", user.phone, true, false, null)
                    if (user.email.isNotEmpty()) MenuRow(null, "邮箱", user.email, true, false, null)
                    if (user.tel.isNotEmpty()) MenuRow(null, "座机", user.tel, true, false, null)
                    if (user.signature.isNotEmpty()) MenuRow(null, "个性签名", user.signature, false, false, null)
                }
                if (isAdmin && !isMe) {
                    // The manage row for admins viewing someone else, given openManage and userId.
                    Section { ProfileScreenKtProfileScreen6334(openManage, userId, 0).invoke(this, currentComposer, 0) }
                }
                Spacer(Modifier.height(24.dp))
                if (!isMe) {
                    Column(Modifier.padding(horizontal = PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        PrimaryButton("发消息", { openChat(userId) }, Modifier.fillMaxWidth(), enabled = !busy.value)
                        // A pending request wins: accept is offered even to a bot, while add
                        // friend is never offered to a bot.
                        if (!isFriend && pending) {
                            SecondaryButton("通过验证", { remark.value = "" }, Modifier.fillMaxWidth(), enabled = !busy.value)
                        } else if (!isFriend && !user.isBot) {
                            SecondaryButton("加为好友", { greeting.value = "" }, Modifier.fillMaxWidth(), enabled = !busy.value)
                        }
                    }
                }
            }
        }
    }
    // Confirming goes to the same handler as the remark sheet, which is told apart only by its
    // last argument, 0 here and 1 there.
    if (greeting.value != null) {
        InputSheet(
            "发送好友申请",
            "",
            { greeting.value = null },
            ProfileScreenKtExternalSyntheticLambda3(greeting, session, userId, scope, error, busy, 0),
            placeholder = "打个招呼（选填）",
            canConfirm = { true },
        )
    }
    if (remark.value != null) {
        InputSheet(
            "设置备注",
            "",
            { remark.value = null },
            ProfileScreenKtExternalSyntheticLambda3(remark, session, userId, scope, error, busy, 1),
            placeholder = "备注名（选填）",
            canConfirm = { true },
        )
    }
    if (more.value) {
        ActionSheet(
            { more.value = false },
            listOfNotNull(
                SheetAction("删除好友", danger = true, onClick = ProfileScreenKtExternalSyntheticLambda11(session, userId, scope, error, busy, 0)).takeIf { isFriend },
                SheetAction(if (isBlocked) "移出黑名单" else "加入黑名单", onClick = ProfileScreenKtExternalSyntheticLambda11(session, userId, scope, error, busy, if (isBlocked) 2 else 1)),
                SheetAction("举报") { openReport(userId) },
            ),
        )
    }
    // Covers the page while any profileRun call is in flight.
    if (busy.value) BusyMask()
}
