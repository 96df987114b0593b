package im.app.ui.container

import java.io.File

/**
 * A downloaded attachment: the local [file] (may be null), the file [name] when known, and its
 * [mime] type.
 */
class Downloaded(
    val file: File?,
    val name: String?,
    val mime: String,
)
