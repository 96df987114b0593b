/*
 * Draws one invite card inside a column: a headline, an optional caption with the inviting app and
 * the expiry, then Reject and Accept buttons side by side. It has the Function3 shape of a
 * ColumnScope content lambda. It reads busy to choose the Accept label and to decide whether that
 * button is enabled. Reject is wired to a FilePickerLambda over invite, busy and rejecting, and
 * Accept to an InviteActionLambda. Both handlers are remembered, so each is rebuilt only when its
 * keys change.
 */
package im.app.ui.login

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AppGraph
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryButton
import im.app.ui.media.FilePickerLambda6
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.InvitePending
import im.core.model.InviteSummary
import im.core.presentation.CardUi
import im.core.presentation.TimeFormatter
import kotlinx.coroutines.CoroutineScope

internal class InviteSectionContent(
    private val invite: InviteSummary,
    private val colors: ImColors,
    private val formatter: TimeFormatter,
    private val now: Long,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val invites: MutableState<List<InviteSummary>>,
    private val onExit: (String?) -> Unit,
    private val pending: InvitePending,
    private val busy: MutableState<Long?>,
    private val rejecting: MutableState<InviteSummary?>,
    private val certFor: MutableState<InviteSummary?>
) {
    @Composable
    operator fun invoke(
        section: ColumnScope,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PAGE_GUTTER, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = CardUi.headline(invite), color = colors.text,
                style = ImType.body
            )

            // A blank or whitespace-only app name trims to empty, and the source part is then
            // dropped.
            val appName = invite.inviterAppName.trim()
            val from = if (appName.isEmpty()) "" else "来自「$appName」"

            // An expireAt of 0 or less counts as no expiry and is left out of the caption.
            val date = invite.expireAt

            // Source app and expiry, skipping whichever is empty
            val details = listOf(
                from,
                if (date > 0L) "有效期至 " + formatter.until(date, now) else ""
            ).filter { it.isNotEmpty() }
            // With an app name and no expiry, only the source part shows; with neither, the
            // caption row is not drawn at all.
            if (details.isNotEmpty()) {
                Text(
                    text = details.joinToString(" · "),
                    modifier = Modifier.padding(top = 6.dp),
                    color = colors.text3,
                    style = ImType.caption
                )
            }

            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reject is always enabled, even while an action is busy.
                SecondaryButton(
                    "拒绝",
                    remember(invite) {
                        FilePickerLambda6(
                            invite,
                            busy,
                            rejecting,
                            13
                        )
                    }::invoke,
                    Modifier.weight(1.0f),
                    enabled = true
                )
                // busy is compared with this card's inviteId, so only the matching card shows the
                // in-progress label. For example, busy = 42 gives "正在开通…" on invite 42 but still
                // "接受" on invite 7.
                val value: Long? = busy.value
                var s = if (value == null || value != invite.inviteId) "接受" else "正在开通…"

                // Any running action disables Accept on every card, not just on the busy one.
                val z: Boolean = busy.value == null

                PrimaryButton(
                    s,
                    remember(invite, scope, graph, invites, onExit, pending) {
                        InviteActionLambda(invite, busy, certFor, graph, pending, scope, invites, onExit)
                    },
                    Modifier.weight(1.0f),
                    enabled = z
                )
            }
        }
    }
}
