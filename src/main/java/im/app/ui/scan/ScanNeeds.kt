/*
 * Members the scan part's merged lambda classes call on other parts' classes, written from their
 * callers (the certificate tile after the one on the invite certificate page).
 */
package im.app.ui.scan

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import im.app.ui.components.Spinner
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.jsapi.OrgMemberChoice
import im.core.jsapi.UrlGuard
import im.core.presentation.CertPhoto
import im.core.presentation.CertPhotoStatus
import im.core.presentation.CertSlot

/** 只选部门的选择参数：最多 [maxDepts] 个，[preselected] 预选。 */
fun UrlGuard.deptChoice(maxDepts: Int, title: String, preselected: List<Long>, multiple: Boolean): OrgMemberChoice.Options =
    OrgMemberChoice.Options(title, multiple, 0, true, maxDepts, emptyList(), preselected, emptySet(), 0L)

/** 证照的一格：未上传时提示上传，上传中转圈，完成或失败时写出结果；点按 [onClick]，长按 [onRemove]。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoTile(slot: CertSlot, photo: CertPhoto, modifier: Modifier, onClick: () -> Unit, onRemove: () -> Unit) {
    val colors = LocalImColors.current
    // As an expression, the when must cover every CertSlot, so a new slot needs a label here.
    val label = when (slot) {
        CertSlot.LICENSE -> "营业执照"
        CertSlot.ID_FRONT -> "身份证人像面"
        CertSlot.ID_BACK -> "身份证国徽面"
    }
    Box(
        modifier.clip(RoundedCornerShape(ImRadius.card)).background(colors.fillQuiet)
            .combinedClickable(onClick = onClick, onLongClick = onRemove),
        contentAlignment = Alignment.Center,
    ) {
        // Binding status lets the Failed branch read its message through a smart cast.
        when (val status = photo.status) {
            CertPhotoStatus.Uploading -> Spinner()
            is CertPhotoStatus.Ready -> Text("$label 已上传", color = colors.text, style = ImType.caption)
            is CertPhotoStatus.Failed -> Text(status.message, color = colors.danger, style = ImType.caption)
        }
    }
}
