/*
 * Global-layout listener that sets a Boolean Compose state to false once imeOverlapPx for the view
 * reaches threshold.
 */
package im.app.ui.chat

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.MutableState

class ChatInputBarLambda2(
    val view: View,
    val threshold: Int,
    val state: MutableState<Boolean>
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // This runs on every layout pass and only ever writes false, so setting the state back to
        // true must happen elsewhere.
        if (imeOverlapPx(view) >= threshold) state.value = false
    }
}
