/*
 * Updater state holding a downloaded File with the manifest and forced flag; toString prints it as
 * Installing(...).
 */
package im.app.update

import im.core.presentation.UpdateManifest
import java.io.File

data class AppUpdaterStateInstalling(
    override val manifest: UpdateManifest,
    override val forced: Boolean,
    val file: File,
) : AppUpdaterState {
    override fun toString(): String = "Installing(manifest=$manifest, forced=$forced, file=$file)"
}
