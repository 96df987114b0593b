package im.core.presentation

/** 发视频前怎么处理文件。 */
object VideoCompress {
    /** [FILE] 当普通文件发；[KEEP] 原样发；[TRANSCODE] 转码后发。 */
    enum class Plan { FILE, KEEP, TRANSCODE }
}
