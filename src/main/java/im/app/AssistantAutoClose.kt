/*
 * Closes the assistant only when its on-flag reads false.
 */
package im.app

import androidx.compose.runtime.MutableState

suspend fun closeAssistantWhenOff(assistantOn: MutableState<Boolean>, closeAssistant: () -> Unit) {
    if (!assistantOn.value) closeAssistant()
}
