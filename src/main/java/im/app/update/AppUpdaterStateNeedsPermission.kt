/*
 * Updater state holding a File with the manifest and forced flag; toString prints it as
 * NeedsPermission(...).
 */
package im.app.update

import im.core.presentation.UpdateManifest
import java.io.File

data class AppUpdaterStateNeedsPermission(
    override val manifest: UpdateManifest,
    override val forced: Boolean,
    val file: File,
) : AppUpdaterState {
    override fun toString(): String = "NeedsPermission(manifest=$manifest, forced=$forced, file=$file)"
}
