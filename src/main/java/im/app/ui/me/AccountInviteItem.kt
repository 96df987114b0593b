/*
 * Renders one account invite as a padded column with a headline, an optional meta line and a
 * reject/accept button row. The wording depends on whether kind is "join". Accept goes through
 * IdentityScreenLambda7 with classId 1. The shared busy state holds a kind-to-id pair while a
 * request runs, which disables accept and relabels the matching button.
 */
package im.app.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AppGraph
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryButton
import im.app.ui.media.FilePickerLambda6
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.AccountInvite
import im.core.model.InviteSummary
import im.core.presentation.CardUi
import im.core.presentation.TimeFormatter
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.AccountInviteItem(
    invite: AccountInvite,
    c: ImColors,
    formatter: TimeFormatter,
    now: Long,
    scope: CoroutineScope,
    graph: AppGraph,
    busy: MutableState<Any?>,
    rejecting: MutableState<Any?>,
    certFor: MutableState<Any?>,
    invites: MutableState<Any?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = PAGE_GUTTER, vertical = 18.dp)
    ) {
        // A tenant name that is blank after trimming falls back to a fixed label. That label is
        // used only by the join headline.
        val name = invite.tenantName.trim().ifEmpty { "企业" }
        // Non-join invites take their headline from CardUi.headline over an InviteSummary built
        // from the invite fields with a final false. Join invites name the inviter only when the
        // trimmed name is not blank.
        val headline = if (invite.kind != "join") CardUi.headline(
            InviteSummary(
                invite.id,
                invite.tenantName,
                invite.tenantKind,
                invite.name,
                invite.inviterName,
                invite.inviterAppName,
                invite.expireAt,
                false
            )
        )
        else invite.inviterName.trim().ifEmpty { null }
            ?.let { "$name 邀请你加入，邀请人 $it" } ?: "$name 邀请你加入"
        Text(headline, style = ImType.body, color = c.text)
        // Join shows the invitee name and other kinds show the inviter app name. A blank value
        // becomes an empty string through orEmpty.
        val detail = if (invite.kind == "join") {
            invite.name.trim().takeIf { it.isNotEmpty() }?.let { "姓名：$it" }
        } else {
            invite.inviterAppName.trim().takeIf { it.isNotEmpty() }?.let { "来自「$it」" }
        }.orEmpty()
        // An expireAt of zero or less shows no expiry. Otherwise formatter.until formats it
        // relative to now.
        val expiry = if (invite.expireAt > 0) "有效期至 ${formatter.until(invite.expireAt, now)}" else ""
        // Empty parts are dropped before joining, so an expiry alone yields just that text. When
        // both parts are empty, no meta Text is emitted.
        val meta = listOf(detail, expiry).filter { it.isNotEmpty() }.joinToString(" · ")
        if (meta.isNotEmpty()) {
            Text(
                meta, modifier = Modifier.padding(top = 6.dp), color = c.text3,
                style = ImType.caption,
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keyed on invite, the reject handler survives recomposition until the invite changes.
            val kt = remember(invite) {
                FilePickerLambda6(
                    invite,
                    busy,
                    rejecting,
                    19
                )
            }
            SecondaryButton(
                text = "拒绝",
                onClick = kt::invoke,
                enabled = true,
                modifier = Modifier.weight(1f)
            )
            PrimaryButton(
                text = if (busy.value == invite.kind to invite.id) "正在加入…" else "接受",
                onClick = remember(invite, scope, graph) {
                    IdentityScreenLambda7(
                        classId = 1,
                        invite = invite,
                        graph = graph,
                        busy = busy,
                        scope = scope,
                        certFor = certFor,
                        invites = invites
                    )
                },
                enabled = busy.value == null,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
