/*
 * Renders rows and prompts for a signed-in sessions screen, and adds two polymorphic serializer
 * lookups that end in an exception. The two findPolymorphicSerializer extensions read the
 * serializers module from the decoder or encoder and then throw. ConsentDialog places a
 * ForwardCard inside a ScrimDialog as a two-button prompt. DeviceRow turns one LoginSession into
 * an icon, a title with an optional tag, up to three caption lines and an optional trailing
 * marker. Both composables take their palette from LocalImColors.
 */
package kotlin.text

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.chat.ForwardCard
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ScrimDialog
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.LoginSession
import im.core.presentation.CardUi
import java.time.ZoneId
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.Platform_commonKt

// Always throws: the subtype is reported as not registered.
fun PolymorphicSerializer<*>.findPolymorphicSerializer(decoder: CompositeDecoder, className: String?) {
    decoder.serializersModule
    // className may be null and is passed on unchanged, with null as the base-class argument.
    Platform_commonKt.throwSubtypeNotRegistered(className, null)
}

// Always throws.
fun PolymorphicSerializer<*>.findPolymorphicSerializer(encoder: Encoder, value: Any) {
    encoder.serializersModule
    throw NullPointerException()
}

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

/** One signed-in device/session; the current one is tagged "本机". When [onLogout] is non-null
 *  the row is clickable and calls it. */
@Composable
fun DeviceRow(
    session: LoginSession,
    nowMs: Long,
    zone: ZoneId,
    onLogout: (() -> Unit)?,
) {
    val colors = LocalImColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .then(if (onLogout != null) Modifier.clickable(onClickLabel = "下线", onClick = onLogout) else Modifier)
            .padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val deviceType = session.deviceType
        // The match is exact and case-sensitive. Only "android", "ios" and "harmony" get the
        // smartphone icon; any other value, including an empty or capitalised one, shows the
        // computer icon.
        ImIcon(
            if (deviceType == "android" || deviceType == "ios" || deviceType == "harmony") R.drawable.ic_smartphone else R.drawable.ic_computer,
            tint = colors.text2,
            size = 24.dp,
        )
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank model falls back to CardUi.typeLabel of the device type. The weight with
                // fill = false lets the title shrink and ellipsize, which keeps the tag beside it
                // visible.
                Text(
                    session.deviceModel.trim().ifEmpty { CardUi.typeLabel(deviceType) },
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ImType.rowTitle,
                )
                if (session.current) {
                    ImTag("本机", modifier = Modifier.padding(start = 6.dp))
                }
            }
            // Entries are trimmed, blanks are dropped and duplicates are removed, keeping
            // first-seen order. For example, ["a ", " ", "a", "b"] becomes "a、b", and a list with
            // only blanks hides the line.
            val identities = session.identities
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString("、")
            if (identities.isNotEmpty()) {
                Text(
                    identities,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.text3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = ImType.caption,
                )
            }
            val osVersion = session.osVersion.trim().ifEmpty { null }
            val appVersion = session.appVersion.trim().ifEmpty { null }
            // Each version counts only when non-blank after trimming, and the app version gets a
            // fixed prefix. With only an OS version of "14", the line is just "14". With both,
            // they are joined by " · ". With neither, the line is omitted.
            val versions = listOfNotNull(osVersion, appVersion?.let { "西克兔 $it" }).joinToString(" · ")
            if (versions.isNotEmpty()) {
                Text(
                    versions,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.text3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ImType.caption,
                )
            }
            val lastLogin = "最近登录 " + CardUi.time(session.loginAt, nowMs, zone)
            // The last-login line is always shown. The IP is appended, trimmed, only when it is
            // not blank.
            val loginLine = if (session.loginIp.isNotBlank()) "$lastLogin · IP ${session.loginIp.trim()}" else lastLogin
            Text(
                loginLine,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.text4,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = ImType.caption,
            )
        }
        // Without a callback, neither the online marker nor the chevron is drawn, even when
        // session.online is true.
        if (onLogout != null) {
            if (session.online) {
                Text(
                    "在线",
                    color = colors.text3,
                    style = ImType.caption,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            ImIcon(
                R.drawable.ic_chevron_right,
                tint = colors.text5,
                size = 18.dp,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}
