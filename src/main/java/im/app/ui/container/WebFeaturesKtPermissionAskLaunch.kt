/*
 * Starts the system permission request for the permissions in a PermissionAsk.
 */
package im.app.ui.container

import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Launch a PermissionAsk; on launch failure complete it with no grants and dismiss.
 */
internal fun permissionAskLaunch(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ask: PermissionAsk,
    dismiss: () -> Unit,
) {
    // If launching throws, the pending result completes with an empty map and dismiss runs.
    runCatching { launcher.launch(ask.permissions.toTypedArray()) }.onFailure {
        ask.result.complete(emptyMap())
        dismiss()
    }
}
