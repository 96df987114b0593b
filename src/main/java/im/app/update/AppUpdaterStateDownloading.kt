/*
 * Updater state while the APK downloads, with the progress from 0 to 1.
 */
package im.app.update

import im.core.presentation.UpdateManifest

data class AppUpdaterStateDownloading(
    override val manifest: UpdateManifest,
    override val forced: Boolean,
    val progress: Float,
) : AppUpdaterState {
    override fun toString(): String = "Downloading(manifest=$manifest, forced=$forced, progress=$progress)"
}
