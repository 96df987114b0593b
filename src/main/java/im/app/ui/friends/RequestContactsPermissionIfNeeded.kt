/*
 * Starts the system READ_CONTACTS permission prompt through the given launcher, and skips it when
 * the granted state already reports the permission.
 */
package im.app.ui.friends

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Requests contacts permission only if the user has not granted it yet.
 */
fun requestContactsPermissionIfNeeded(
    permission: ManagedActivityResultLauncher<String, Boolean>,
    granted: MutableState<Boolean>,
) {
    if (!granted.value) permission.launch(Manifest.permission.READ_CONTACTS)
}
