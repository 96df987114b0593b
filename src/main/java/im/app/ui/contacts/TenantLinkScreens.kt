/*
 * Partner organisations linked to mine ("点对点互通") and the members each link shares with us.
 */
package im.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.EmptyState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.TenantLink

/** The linked organisations; a tap opens the members the link shares. */
@Composable
fun TenantLinksScreen(account: AccountSession, onBack: () -> Unit, openLink: (TenantLink) -> Unit) {
    val colors = LocalImColors.current
    // Collected with the lifecycle, so a new list recomposes the screen only while it is at least
    // started.
    val links by account.tenantLinks.collectAsStateWithLifecycle()
    // Keyed on account, so refreshAccountTenantLinks runs once when the screen appears and again
    // only for another account. The list shows whatever tenantLinks holds meanwhile, so the empty
    // state can appear first.
    LaunchedEffect(account) { refreshAccountTenantLinks(account) }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("点对点互通", onBack)
        // An empty list shows the placeholder instead of the LazyColumn.
        if (links.isEmpty()) EmptyState(R.drawable.ic_handshake, "还没有互通的企业")
        else LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
            // Rows are keyed by linkId, so each linkId may appear only once in the list, because
            // LazyColumn rejects repeated keys.
            items(links, key = { it.linkId }) { link ->
                Column(Modifier.fillMaxWidth().clickable { openLink(link) }) {
                    // This repeats LinkRow's layout inline, but every row here gets a divider, the
                    // last one included.
                    Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = PAGE_GUTTER, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(link.tenantName, Modifier.weight(1f), color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${link.memberIds.size}人", color = colors.text4, style = ImType.caption)
                    }
                    RowDivider()
                }
            }
        }
    }
}

/** The members link [linkId] shares with my organisation, by name. */
@Composable
fun TenantLinkMembersScreen(account: AccountSession, linkId: Long, onBack: () -> Unit, onOpenUser: (Long) -> Unit) {
    val colors = LocalImColors.current
    val links by account.tenantLinks.collectAsStateWithLifecycle()
    val users by account.users.collectAsStateWithLifecycle()
    // The link is looked up again on each recomposition. An unknown linkId gives null, which gives
    // the fallback title "互通企业" and an empty member list.
    val link = links.firstOrNull { it.linkId == linkId }
    // Keyed on the found link, so ensureTenantLinkMembers runs again whenever that link object
    // changes, including the change from null to found.
    LaunchedEffect(link) { ensureTenantLinkMembers(link, account) }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar(link?.tenantName ?: "互通企业", onBack)
        // Each member id is paired with its user from users, or null when users does not hold it
        // yet. The pairs are then sorted with TenantLinkMemberPinyinComparator. Ids without a user
        // stay in the list.
        val members = link?.memberIds.orEmpty().map { it to users[it] }.sortedWith(TenantLinkMemberPinyinComparator())
        if (members.isEmpty()) EmptyState(R.drawable.ic_person, "没有可见的成员")
        else LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
            // Keyed by member id, so a repeated id in memberIds would repeat a key.
            items(members, key = { it.first }) { (id, user) ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable { onOpenUser(id) }.padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A member whose user is not loaded gets an avatar built from an empty name
                    // and the id.
                    Avatar(user?.name ?: "", id, PERSON_AVATAR)
                    // An unknown user is labelled with the id, so id 42 reads "用户42".
                    Text(user?.name ?: "用户$id", Modifier.padding(start = 12.dp), color = colors.text, style = ImType.rowTitle)
                }
            }
        }
    }
}
