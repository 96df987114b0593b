/*
 * Builds memory cache keys for Uri data, using a mode fixed when the keyer is constructed. The key
 * is the plain Uri text, the Uri with a night-mode suffix, or the Uri with the file's last
 * modified time. A null result means the mode does not apply to this Uri, so the caller gets no
 * key from this keyer.
 */
package coil3.key

import android.content.ContentResolver
import android.content.res.Configuration
import coil3.Uri
import coil3.filePath
import coil3.getExtra
import coil3.pathSegments
import coil3.request.Options
import coil3.request.addLastModifiedToFileCacheKeyKey
import okio.Path.Companion.toPath

/**
 * A [Keyer] for [Uri] data whose behaviour depends on [kind]:
 * `0` keys by the Uri string, `1` keys Android resource Uris with the night mode,
 * any other value keys file Uris with their last modified date.
 */
class UriKeyer(val kind: Int) : Keyer<Uri> {

    override fun key(data: Uri, options: Options): String? {
        when (kind) {
            0 -> return data.toString()
            1 -> {
                // Include the night mode if it's an Android resource Uri.
                if (data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
                    return buildString {
                        append(data)
                        append(':')
                        // The mask keeps only the night bits of uiMode, so the same resource Uri
                        // gets different keys in light and dark themes.
                        append(options.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
                    }
                }
                return null
            }
            else -> {
                // Include the last modified date if it's a file Uri.
                val scheme = data.scheme
                val path = data.path
                // A Uri with no scheme is treated as a bare path and passes this check; any scheme
                // other than file yields no key.
                if (scheme != null && scheme != ContentResolver.SCHEME_FILE) return null
                if (path == null) return null

                // Exclude android_asset Uri.
                if (data.scheme == ContentResolver.SCHEME_FILE &&
                    data.pathSegments.firstOrNull() == "android_asset"
                ) {
                    return null
                }

                // If enabled, include the file's last modified date to bust the memory cache whenever it changes.
                if (!options.getExtra(addLastModifiedToFileCacheKeyKey)) return null
                val filePath = data.filePath
                return if (filePath != null) {
                    // Metadata is read from the file system on every call. A null timestamp
                    // becomes the text "null" in the template.
                    val fileLastModified = options.fileSystem.metadata(filePath.toPath()).lastModifiedAtMillis
                    "$data-$fileLastModified"
                } else {
                    null
                }
            }
        }
    }
}
