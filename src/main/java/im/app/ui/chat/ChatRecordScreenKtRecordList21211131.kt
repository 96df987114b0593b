/*
 * Click action that looks up this item's index in the viewer map and asks navigation to open the
 * media viewer at that position.
 */
package im.app.ui.chat

class ChatRecordScreenKtRecordList21211131(
    val viewer: Map<Int, Int>,
    val index: Int,
    val nav: ChatRecordNav?,
    val ref: ChatRecordRef,
) : () -> Unit {

    // Opens the media viewer at this item's position, if it has one.
    override fun invoke() {
        val position = viewer[index]
        if (position != null) {
            nav?.viewer?.invoke(ref, position)
        }
    }
}
