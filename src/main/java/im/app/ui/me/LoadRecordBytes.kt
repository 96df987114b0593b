/*
 * Measures the chat record size and stores the byte count in Compose state.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace

internal suspend fun loadRecordBytes(space: StorageSpace, records: MutableState<Long?>) {
    records.value = space.chatRecordBytes()
}
