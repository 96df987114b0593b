/*
 * Shows a person's work status as a one-line caption after their name, reading a minute clock only
 * when the status carries an expiry, and drawing nothing unless WorkStatuses counts the status
 * active at that time.
 */
@file:JvmMultifileClass
@file:JvmName("StretchKt")

package im.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.WorkStatus
import im.core.presentation.WorkStatuses

/** A person's work status after their name, while it is active; [start] is the gap before it. */
@JvmName("WorkStatusTag_6a0pyJM")
@Composable
fun WorkStatusTag(status: WorkStatus?, modifier: Modifier?, start: Dp) {
    // A null status or an expireAt of 0 or less leaves now at 0L and reads no clock.
    val now = if ((status?.expireAt ?: 0L) > 0L) rememberMinuteNow() else 0L
    // Nothing is drawn when active gives null for this status and time.
    val active = WorkStatuses.active(status, now) ?: return
    // A null modifier falls back to a plain Modifier before the start gap is added.
    Text(
        active.text,
        (modifier ?: Modifier).padding(start = start),
        color = LocalImColors.current.text3,
        style = ImType.caption,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
