/*
 * Declares the result types for unsent-message statistics and recovery outcomes.
 */
package im.data.room

object LocalDbFiles {

    /** 未发送消息统计。 */
    data class Unsent(val count: Int, val partial: Boolean)

    /** 恢复结果:未发送消息统计与备份时间。 */
    data class Recovered(val unsent: Unsent?, val backupAt: Long?)
}
