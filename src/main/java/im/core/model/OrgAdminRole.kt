package im.core.model

/** 组织管理员身份；[wire] 是协议里的字符串。 */
enum class OrgAdminRole(val wire: String) {
    MAIN("main"),
    SUB("sub"),
    NONE("none");

    companion object {
        /** Exact, case-sensitive match on [wire]; an unknown or empty string falls back to NONE. */
        fun of(wire: String): OrgAdminRole = entries.firstOrNull { it.wire == wire } ?: NONE
    }
}
