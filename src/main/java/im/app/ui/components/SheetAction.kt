package im.app.ui.components

/**
 * One sheet action: its label, danger flag and click handler.
 */
data class SheetAction(
    val label: String,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
