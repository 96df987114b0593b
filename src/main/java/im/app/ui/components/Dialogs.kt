@file:JvmMultifileClass
@file:JvmName("ComponentsKt")

package im.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import im.app.ui.theme.ImType
import im.core.presentation.Badge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import im.app.ui.theme.LocalImColors

/**
 * A dialog whose whole window is the scrim: the content is centred on it (ScrimDialogContent) and
 * a tap outside calls [onDismiss] when [dismissOnClickOutside], and Back does when [dismissOnBackPress].
 */
@Composable
fun ScrimDialog(
    onDismiss: () -> Unit,
    dismissOnClickOutside: Boolean = true,
    dismissOnBackPress: Boolean = true,
    content: @Composable () -> Unit,
) {
    val currentOnDismiss = remember { mutableStateOf(onDismiss) }
    currentOnDismiss.value = onDismiss
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = dismissOnBackPress, usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        ScrimDialogContent(dismissOnClickOutside, currentOnDismiss, content)
    }
}

/**
 * A confirm dialog: optional title and body (or custom [content]), then the confirm button and,
 * when [cancel] is not null, the dismiss button; [stacked] puts the buttons one under the other.
 */
@Composable
fun AskDialog(
    title: String?,
    body: String?,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancel: String? = "取消",
    danger: Boolean = false,
    confirmEnabled: Boolean = true,
    stacked: Boolean = false,
    content: (@Composable () -> Unit)? = null,
) {
    val c = LocalImColors.current
    ScrimDialog(onDismiss) {
        BoxWithConstraints {
            val card = ComponentsKtAskDialog1(
                maxHeight * 0.8f, c, confirmEnabled, danger, stacked, onConfirm, onDismiss,
                title, body, content, confirm,
                ImType.panel.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                cancel,
            )
            card()
        }
    }
}

/**
 * The app-wide toast: shown by the most recently composed host (a dialog's host covers the page's)
 * and cleared after a timeout unless replaced.
 */
@Composable
fun ToastHost() {
    val hold = remember { Any() }
    androidx.compose.runtime.DisposableEffect(hold) {
        Toasts.hosts.add(hold)
        onDispose { Toasts.hosts.remove(hold) }
    }
    val toast by Toasts.current.collectAsState()
    val current = toast ?: return
    if (Toasts.hosts.lastOrNull() !== hold) return
    LaunchedEffect(current.first) { toastTimeout(current.first) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        ImToast(current.second)
    }
}

/** One toast pill (ImToastContent kind 0); [onAction] is kept for callers that pass one. */
@Composable
fun ImToast(text: String, onAction: () -> Unit = {}) {
    val c = LocalImColors.current
    remember(c, text, onAction) { ImToastContent(c, text, onAction) }()
}

/** The unread count of an entry row ([Badge.Count]); [muted] shows it grey instead of red. */
@Composable
fun UnreadBadge(badge: Badge, muted: Boolean = false) {
    if (badge !is Badge.Count) return
    val c = LocalImColors.current
    Text(
        badge.text,
        Modifier.heightIn(min = 18.dp).widthIn(min = 18.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (muted) c.fillMute else c.danger)
            .padding(horizontal = 5.dp),
        color = if (muted) c.text3 else Color.White,
        style = ImType.badge,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}
