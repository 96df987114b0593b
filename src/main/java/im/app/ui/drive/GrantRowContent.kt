/*
 * Draws the leading element of a grant row, choosing by subjectType between a rounded icon tile
 * and the subject's avatar. Both branches fill the same 40dp square, so rows line up whatever the
 * subject type is.
 */
package im.app.ui.drive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.Avatar
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImColors

/** Leading visual of a grant: an icon tile for subject types 2 and -1, otherwise the avatar. */
@Composable
fun GrantRowContent(subjectType: Int, subjectName: String, subjectId: Long, colors: ImColors) {
    if (subjectType == 2 || subjectType == -1) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)).background(colors.fillQuiet),
            contentAlignment = Alignment.Center,
        ) {
            // Type -1 shows ic_groups and type 2 shows ic_account_tree, drawn at 22dp in text2
            // over the fillQuiet tile. subjectName and subjectId are unused here.
            ImIcon(if (subjectType == -1) R.drawable.ic_groups else R.drawable.ic_account_tree, colors.text2, 22.dp)
        }
    } else {
        // Every other subjectType, such as 0 or 1, falls through to the avatar.
        Avatar(subjectName, subjectId, 40.dp)
    }
}
