/*
 * Records where a quick single-finger tap lifted and counts taps in Compose state, leaving the
 * event to the view.
 */
package im.app.ui.media

import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

/** 单指短按抬起时记下点击位置并递增点击计数；不消费事件。 */
class TapOffsetTouchListener(
    private val offsetState: MutableState<Offset>,
    private val tapCount: MutableIntState,
) : View.OnTouchListener {
    
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        // Only the release is checked: a 250 ms press counts, a 300 ms press does not, and
        // releases with more than one finger are ignored.
        if (event.actionMasked == MotionEvent.ACTION_UP &&
            event.pointerCount == 1 &&
            event.eventTime - event.downTime < 300L
        ) {
            offsetState.value = Offset(event.x, event.y)
            tapCount.intValue++
        }
        return false
    }
}
