/*
 * Measures the sub-app storage size and stores the byte count in Compose state.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace

internal suspend fun loadSubAppBytes(space: StorageSpace, subApps: MutableState<Long?>) {
    subApps.value = space.subAppBytes()
}
