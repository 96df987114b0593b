package im.core.model

/** 会话类型；[value] 是库表与协议里的数字码。 */
enum class ConvType(val value: Int) {
    SINGLE(1),
    GROUP(2);

    companion object {
        /** An unknown numeric value falls back to SINGLE, read as a one-to-one conversation. */
        fun of(value: Int): ConvType = entries.firstOrNull { it.value == value } ?: SINGLE
    }
}
