/*
 * Each variant nulls exactly one of the menu's dialog fields, `target`, `renaming`, `deleting`,
 * `sharing` or `forwarding`, which closes that dialog.
 */
package im.app.ui.drive

/** Clears one of the menu's dialog states, chosen by [variant]. */
class DriveCommonKtExternalSyntheticLambda13(
    val menu: DriveItemMenu,
    val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> menu.target = null
            1 -> menu.renaming = null
            2 -> menu.deleting = null
            3 -> menu.sharing = null
            else -> menu.forwarding = null
        }
    }
}
