package im.core.presentation

/**
 * 会话内查找。
 */
object LocalSearch {

    /** 一条查找命中的摘要。 */
    data class Hit(
        val cid: Long,
        val count: Int,
        val seq: Long,
        val ts: Long,
        val text: String,
    )
}
