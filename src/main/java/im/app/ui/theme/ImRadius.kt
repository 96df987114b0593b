package im.app.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii shared by cards, controls and badges. */
object ImRadius {
    val badge = 4.dp
    val small = 6.dp
    val box = 8.dp
    val ctrl = 10.dp
    val card = 12.dp
}
