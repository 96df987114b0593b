/*
 * Updater state holding only the manifest and forced flag; toString prints it as Prompt(...).
 */
package im.app.update

import im.core.presentation.UpdateManifest

data class AppUpdaterStatePrompt(
    override val manifest: UpdateManifest,
    override val forced: Boolean,
) : AppUpdaterState {
    override fun toString(): String = "Prompt(manifest=$manifest, forced=$forced)"
}
