package im.core.presentation

/** 下载记录的一组：标题与其中的记录。 */
data class DownloadGroup(val title: String, val items: List<DownloadRecord>)
