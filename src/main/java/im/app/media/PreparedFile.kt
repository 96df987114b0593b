package im.app.media

/** A prepared file attachment. */
internal data class PreparedFile(val path: String, val name: String, val size: Long, val mime: String)
