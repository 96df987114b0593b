package im.core.presentation

/** 页面配置里能隐藏、能开放的入口。 */
object PageEntries {
    /** 可以开放的入口。 */
    val ALLOW_KNOWN: Set<String> = setOf("assistant", "drive")

    /** 可以隐藏的入口。 */
    val KNOWN: Set<String> = ALLOW_KNOWN
}
