package im.core.sync.migrate

/** What the device showing a migration code does; [wire] is its form inside the code. */
enum class MigrateRole(val wire: String) {
    /** The showing device receives, so the scanning one sends. */
    RECV("recv"),

    /** The showing device sends, so the scanning one receives. */
    SEND("send"),
}
