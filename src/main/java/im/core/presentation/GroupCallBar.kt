/*
 * Namespace for the bar's Ui state, whose joined ids are a mutable ArrayList.
 */
package im.core.presentation

object GroupCallBar {
    /** 聊天页群通话条的展示状态。 */
    data class Ui(
        val callId: Long,
        val media: String,
        val joined: ArrayList<Long>,
        val text: String,
    )
}
