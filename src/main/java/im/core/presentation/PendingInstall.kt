/*
 * Update waiting to install: manifest, forced flag, file path, permission wait.
 */
package im.core.presentation

data class PendingInstall(
    val manifest: UpdateManifest,
    val forced: Boolean,
    val filePath: String,
    val awaitingPermission: Boolean)
