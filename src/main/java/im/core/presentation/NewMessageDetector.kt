package im.core.presentation

/** 按各会话上次所见的最大序号判出新消息；首个快照只做基线。 */
class NewMessageDetector {
    /** cid → 上次所见序号。 */
    val lastSeq = HashMap<Long, Long>()

    /** 已记下基线后为真。 */
    var primed = false

    /** 一个要提醒的会话：序号在 ([afterSeq], [upToSeq]] 之间；[mentionSeq] > 0 时只提醒那一条 @。 */
    data class Candidate(val cid: Long, val afterSeq: Long, val upToSeq: Long, val mentionSeq: Long)
}
