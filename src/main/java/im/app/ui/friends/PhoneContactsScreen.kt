/*
 * The phone-book page: with the READ_CONTACTS permission the device's mobile numbers are matched
 * against registered users (matchPhoneContacts), and each match is listed with its state: already
 * a friend, waiting for their answer, or someone to add from their profile.
 */
package im.app.ui.friends

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.EmptyState
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Friend
import im.core.model.User
import im.core.presentation.PhoneContacts

/** The note under the matches: what the phone book is used for. */
@Composable
fun PrivacyNote() {
    // The note is drawn under the match list on every result, including when there are no matches.
    Text(
        "手机通讯录只用于查找已注册的联系人，不会上传保存。",
        Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 16.dp),
        color = LocalImColors.current.text4,
        style = ImType.caption,
    )
}

/** A found user's state: a friend already or not. */
@Composable
fun UserRowActions(user: User, colors: ImColors, friends: State<*>) {
    // friends holds a map of user id to Friend. Users who are not friends get no label at all.
    @Suppress("UNCHECKED_CAST")
    if ((friends.value as Map<Long, Friend>).containsKey(user.userId)) {
        Text("已是好友", color = colors.text4, style = ImType.caption)
    }
}

/** A phone-book match's state: added, waiting for their answer, or nothing yet. */
@Composable
fun PhoneContactActions(row: PhoneContacts.Row, colors: ImColors, selfTenant: State<Long>, friends: State<*>) {
    val text = when (row.state) {
        PhoneContacts.AddState.ADDED -> "已添加"
        PhoneContacts.AddState.PENDING -> "等待验证"
        // ADD returns before drawing anything, so a row that can still be added has no trailing
        // label.
        PhoneContacts.AddState.ADD -> return
    }
    Text(text, color = colors.text4, style = ImType.caption)
}

/**
 * Asks for the contacts permission once, reruns the match whenever the permission state changes,
 * and draws idle, loading, failed or done states from matching.
 */
@Composable
fun PhoneContactsScreen(session: AccountSession, onBack: () -> Unit, openProfile: (Long) -> Unit) {
    val colors = LocalImColors.current
    val context = LocalContext.current
    val users by session.users.collectAsStateWithLifecycle()
    // friends and selfTenant are kept as State objects instead of delegated values because they
    // are handed on to the row actions.
    val friends = session.friendMap.collectAsStateWithLifecycle()
    val selfTenant = session.selfTenantId.collectAsStateWithLifecycle()
    val requests by remember(session) { session.db.friends.observeRequests() }.collectAsStateWithLifecycle(emptyList())
    val granted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    }
    val matching = remember { mutableStateOf<Matching>(Matching.Idle) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted.value = it }
    LaunchedEffect(Unit) { requestContactsPermissionIfNeeded(permission, granted) }
    // Keyed on granted.value, so matching runs on entry and again as soon as the user grants
    // access.
    LaunchedEffect(granted.value) { matchPhoneContacts(session, granted, matching, context) }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("手机联系人", onBack)
        when (val m = matching.value) {
            // Idle with the permission granted draws nothing below the bar.
            Matching.Idle -> if (!granted.value) EmptyState(R.drawable.ic_contacts, "需要通讯录权限才能查找手机联系人")
            Matching.Loading -> LoadingState("正在查找…")
            is Matching.Failed -> EmptyState(R.drawable.ic_cloud_off, m.text)
            is Matching.Done -> {
                // The signed-in user is dropped from the matches. Being a friend takes precedence:
                // a user who is a friend and also has an open request from self shows ADDED.
                val rows = m.matches.keys.filter { it != session.userId }.map { uid ->
                    val state = when {
                        friends.value.containsKey(uid) -> PhoneContacts.AddState.ADDED
                        // Pending means a request from self to that user whose status is 0.
                        requests.any { it.fromUserId == session.userId && it.toUserId == uid && it.status == 0 } -> PhoneContacts.AddState.PENDING
                        else -> PhoneContacts.AddState.ADD
                    }
                    // The contact name and first number default to empty, and the user may be null
                    // when not yet known.
                    PhoneContacts.Row(m.names[uid].orEmpty(), m.matches[uid].orEmpty().firstOrNull().orEmpty(), uid, users[uid], state)
                }
                LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
                    // The empty message sits inside the list so the privacy note still follows it.
                    if (rows.isEmpty()) item("empty") { EmptyState(R.drawable.ic_contacts, "通讯录里还没有人注册") }
                    items(rows, key = { it.userId }) { row ->
                        val name = row.user?.name ?: "用户${row.userId}"
                        // 通讯录名与 IM 姓名不同时，标题显示通讯录名、副标题显示 IM 姓名。
                        val (title, subtitle) = if (row.contactName.isEmpty() || row.contactName == name) name to "" else row.contactName to "IM 姓名：$name"
                        PersonRow(row.user, row.userId, title, subtitle, { openProfile(row.userId) }) {
                            PhoneContactActions(row, colors, selfTenant, friends)
                        }
                    }
                    // The privacy note is always the last item.
                    item("privacy") { PrivacyNote() }
                }
            }
        }
    }
}
