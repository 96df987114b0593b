package im.core.presentation

/** 行动卡上的一个按钮。 */
data class CardButton(
    val text: String,
    val tap: CardTap,
    val url: String = "",
    val appId: Long = 0L,
    val path: String = "",
    val key: String = "",
    val nativePage: String = "",
    val nativeId: Long = 0L,
)
