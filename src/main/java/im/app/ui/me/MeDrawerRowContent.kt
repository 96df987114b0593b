/*
 * Chooses the trailing element of a drawer row from an integer variant, drawing one of two icons,
 * a coloured square, a folder tile or a fixed caption.
 */
package im.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.ui.components.ImIcon
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType

@Composable
fun MeDrawerRowContent(variant: Int, colors: ImColors) {
    // Variants above 3 or below 0 fall through to the fixed caption string.
    when (variant) {
        0 -> ImIcon(R.drawable.ic_chevron_right, colors.text5, 18.dp)

        1 -> ImIcon(R.drawable.ic_add_circle, colors.text2, 24.dp)

        // A 10 dp square with 2 dp rounded corners, filled with the onInk colour.
        2 -> Box(
            Modifier
                .size(10.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.onInk),
        )

        3 -> {
            // The corner radius is a tenth of PERSON_AVATAR, so the tile keeps its proportions,
            // e.g. a 40 dp size gives 4 dp corners.
            val f = PERSON_AVATAR
            Box(
                modifier = Modifier
                    .size(f)
                    .clip(RoundedCornerShape(f / 10))
                    .background(colors.surfaceSoft),
                contentAlignment = Alignment.Center,
            ) {
                ImIcon(R.drawable.ic_folder, colors.text3, 22.dp)
            }
        }

        else -> Text(
            "等待加入",
            color = colors.text4,
            style = ImType.caption,
        )
    }
}
