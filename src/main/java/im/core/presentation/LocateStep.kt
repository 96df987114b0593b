package im.core.presentation

/** 定位到某条消息时下一步要做什么，见 [GroupQr.next]。 */
sealed interface LocateStep {
    /** 消息应在本地。 */
    data object Local : LocateStep

    /** 这条消息不在可见范围内。 */
    data object NotHere : LocateStep

    /** 等同步把它拉下来。 */
    data object AwaitPull : LocateStep

    /** 补上从 [fromSeq] 起的缺口。 */
    data class FillGap(val fromSeq: Long) : LocateStep

    /** 再往前翻一页。 */
    data object PageOlder : LocateStep
}
