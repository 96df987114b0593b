/*
 * Failure state holding the manifest, forced flag and an error message; toString prints it as
 * Failed(...).
 */
package im.app.update

import im.core.presentation.UpdateManifest

data class AppUpdaterStateFailed(
    override val manifest: UpdateManifest,
    override val forced: Boolean,
    val message: String,
) : AppUpdaterState {
    override fun toString(): String = "Failed(manifest=$manifest, forced=$forced, message=$message)"
}
