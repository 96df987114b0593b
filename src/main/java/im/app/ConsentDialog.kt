/*
 * A two-button prompt over a scrim, and the clickable-link builder the consent texts use.
 */
package im.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.chat.ForwardCard
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ScrimDialog
import im.app.ui.group.Fetch
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.InviteCert
import im.core.model.LoginSession
import im.core.presentation.CardUi
import im.core.protocol.ServerGroup
import im.core.sync.GroupResult
import im.data.network.AppApi
import java.io.InputStream
import java.io.OutputStream
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner

@Composable
fun ConsentDialog(
    title: String,
    body: AnnotatedString,
    allowText: String,
    onAllow: () -> Unit,
    denyText: String,
    onDeny: () -> Unit,
) {
    // The palette is read here and passed explicitly to ForwardCard rather than left for the card
    // to read.
    val colors = LocalImColors.current
    // These prompts must be answered — dismiss only via a button.
    ScrimDialog(onDismiss = {}, dismissOnClickOutside = false, dismissOnBackPress = false) {
        // The card serves only as a plain prompt: chips are empty and the destination picker is
        // hidden, so onSelectDest is never needed. allowText goes on the right button, wired
        // through onSend to onAllow. denyText goes on the left, wired through onDismiss to onDeny.
        // Because the dialog's own onDismiss does nothing, onDeny is reached only through the
        // card.
        ForwardCard(
            title = title,
            body = body,
            chips = emptyList(),
            leftText = denyText,
            rightText = allowText,
            showDestPicker = false,
            colors = colors,
            onSelectDest = {},
            onSend = onAllow,
            onDismiss = onDeny,
        )
    }
}

internal fun AnnotatedString.Builder.link(text: String, url: String, style: TextLinkStyles, action: (String) -> Unit) {
    // pop runs in finally so the link scope closes even if append throws.
    val piece = pushLink(LinkAnnotation.Clickable(url, style) { action(url) })
    try { append(text) } finally { pop(piece) }
}
