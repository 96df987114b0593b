/*
 * Draws a material3 Text through a composer handed over by hand, for the recovered composer-level
 * bodies of this package, which cannot call the composable Text directly. The changed word is 0
 * (every argument compared), since the recovered flag words describe Text's own parameter list.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

internal fun hubText(text: String, modifier: Modifier, color: Color, style: TextStyle, composer: Composer, align: TextAlign? = null) {
    (HubTextBody as (String, Modifier, Color, TextStyle, TextAlign?, Composer, Int) -> Unit)(text, modifier, color, style, align, composer, 0)
}

private val HubTextBody: @Composable (String, Modifier, Color, TextStyle, TextAlign?) -> Unit =
    { text, modifier, color, style, align -> Text(text, modifier, color, textAlign = align, style = style) }
