/*
 * One row of the signed-in devices list: icon, model with the current-device tag, identities,
 * versions, last login, and an online marker with a chevron when it can be signed out.
 */
package im.app.ui.me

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
                .map { it.toString().trim() }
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
