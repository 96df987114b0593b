package im.core.sync

import java.io.File

// SHA-256 hex digest of the file, computed for instant().
internal suspend inline fun instantSha256(file: File): String = FileHash.sha256Hex(file)
