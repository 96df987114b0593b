package im.core.sync.migrate

/**
 * 迁移进度：会话数、消息数与字节数的已完成量/总量。
 */
data class MigrateProgress(
    val convDone: Int,
    val convTotal: Int,
    val msgsDone: Long,
    val msgsTotal: Long,
    val bytesDone: Long,
    val bytesTotal: Long,
)
