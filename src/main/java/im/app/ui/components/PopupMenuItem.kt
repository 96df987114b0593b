package im.app.ui.components

import androidx.annotation.DrawableRes

/**
 * One popup menu entry; icon is an optional drawable resource id.
 */
data class PopupMenuItem(
    val text: String,
    @DrawableRes val icon: Int? = null,
    val danger: Boolean = false,
    val dot: Boolean = false,
    val onClick: () -> Unit,
)
