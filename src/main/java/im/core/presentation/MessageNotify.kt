package im.core.presentation

/** 消息通知的规则。 */
object MessageNotify {
    /** 不单独提醒的消息类型。 */
    val SILENT_TYPES: Set<String> = setOf("void", "revoke", "card_update", "system")
}
