/*
 * Groups the text, link and press colors, selection color, typography, shared link-hit tracker,
 * and optional cursor key, color and blink state.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class MdStyles(
    val color: Color,
    val link: Color,
    val press: Color,
    val selection: Color?,
    val hit: MdLinkHit,
    val type: MdTypography,
    val cursorKey: String?,
    val cursorColor: Color?,
    val blink: MutableState<Boolean>?,
)
