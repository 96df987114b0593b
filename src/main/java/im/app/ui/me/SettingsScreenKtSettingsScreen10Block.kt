/*
 * Fills the caller's storage-size state from StorageSpace; SettingsSection4 shows no size while
 * the state is still null.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace

// Stores the total size of the local storage for the storage row.
suspend fun loadStorageBytes(space: StorageSpace, storageBytes: MutableState<Long?>) {
    storageBytes.value = space.totalBytes()
}
