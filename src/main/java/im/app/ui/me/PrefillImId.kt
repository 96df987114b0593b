/*
 * Copies the current ID into the field only while the field is empty.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState

internal suspend fun prefillImId(current: String, text: MutableState<String>) {
    if (text.value.isEmpty()) text.value = current
}
