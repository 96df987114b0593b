package im.app.media

/** A prepared image with its dimensions, size and whether it was downgraded. */
internal data class PreparedImage(
    val path: String,
    val width: Int,
    val height: Int,
    val size: Long,
    val downgraded: Boolean,
)
