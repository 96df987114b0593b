package im.core.presentation

/**
 * 下载历史的一行。loc / url 是文件落在哪里（路径或地址），url 可以是空串。
 */
data class DownloadRecord(
  val id: String,
  val name: String,
  val size: Long,
  val mime: String,
  val at: Long,
  val source: String?,
  val from: String,
  val loc: String,
  val url: String,
)
