/*
 * Maps a video's MIME type or file name to a (mime, extension) pair using a fixed table, and
 * carries the options of a video pick request. typeOf reads knownTypes first by mime, then in
 * reverse by extension, so the table's insertion order decides ties: "avi" resolves to video/avi,
 * not video/x-msvideo.
 */
package im.core.jsapi

/**
 * 选择视频:格式识别、扩展名校验与选项值。
 */
object VideoChoice {
    /** 一次"选择视频"请求的选项:最大时长(秒)与来源(相机 / 相册)。 */
    class Options(val maxDurationSec: Int, val camera: Boolean, val album: Boolean) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Options) return false
            return camera == other.camera && album == other.album && maxDurationSec == other.maxDurationSec
        }

        override fun hashCode(): Int =
            (camera.hashCode() * 31 + album.hashCode()) * 31 + maxDurationSec.hashCode()

        override fun toString(): String =
            "Options(camera=$camera, album=$album, maxDurationSec=$maxDurationSec)"
    }

    val knownTypes: LinkedHashMap<String, String> = linkedMapOf(
        "video/mp4" to "mp4",
        "video/3gpp" to "3gp",
        "video/3gpp2" to "3g2",
        "video/quicktime" to "mov",
        "video/webm" to "webm",
        "video/x-matroska" to "mkv",
        "video/avi" to "avi",
        "video/x-msvideo" to "avi",
    )

    val extPattern = Regex("^[a-z0-9]{1,10}$")

    /**
     * 由 mime 或文件名推断 (mime, 扩展名)。已知 mime 命中映射直接用;
     * 否则用文件名扩展名反查已知映射;未知但为视频 mime 时配文件名扩展名;都不行回退 mp4。
     */
    fun typeOf(mime: String?, fileName: String?): Pair<String, String> {
        val m = mime?.substringBefore(';')?.trim()?.lowercase()
        // A null or unknown m finds no entry here, so the !! only runs after a real key match.
        knownTypes[m]?.let { return m!! to it }
        // A name with no dot yields "", which fails extPattern's 1–10 character rule, so byName
        // becomes null.
        val byName = fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { extPattern.matches(it) }
        knownTypes.entries.firstOrNull { it.value == byName }?.let { return it.toPair() }
        // An unlisted video mime keeps the name's extension, e.g. "video/ogg" with "clip.ogv"
        // gives ("video/ogg", "ogv").
        if (m != null && m.startsWith("video/") && byName != null) return m to byName
        return "video/mp4" to "mp4"
    }
}
