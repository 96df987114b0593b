/*
 * Calls onClose only if off currently holds true; otherwise nothing happens.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState

suspend fun closeIfOff(onClose: () -> Unit, off: MutableState<Boolean>) { if (off.value) onClose() }
