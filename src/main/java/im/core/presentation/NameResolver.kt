package im.core.presentation

/** 用户 id → 显示名。 */
fun interface NameResolver {
    fun name(id: Long): String
}
