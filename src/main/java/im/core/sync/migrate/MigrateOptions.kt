package im.core.sync.migrate

/** 迁移选项 */
data class MigrateOptions(
    val cids: Set<Long>?,
    val sinceTs: Long?,
    val withFiles: Boolean,
)
