/*
 * Bundles one release's update fields into an immutable value with generated equality, hashing and
 * copy.
 */
package im.core.presentation

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val minVersionCode: Long,
    val url: String,
    val size: Long,
    val sha256: String,
    val releasedAt: Long,
    val notes: List<*>,
)
