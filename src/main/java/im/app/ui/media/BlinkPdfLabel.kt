/*
 * Shows a label, then hides it after 1.5 seconds unless the list is scrolling, in which case it
 * stays shown.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun blinkPdfLabel(list: LazyListState, visible: MutableState<Boolean>) {
	visible.value = true
	if (!list.isScrollInProgress) {
		delay(1500)
		visible.value = false
	}
}
