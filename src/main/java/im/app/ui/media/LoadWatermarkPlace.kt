/*
 * Sets locating while the suspending PhotoStamp.place lookup runs, then stores the result in
 * state.place; once a non-null place is stored, later calls do nothing.
 */
package im.app.ui.media

import android.content.Context

import androidx.compose.runtime.MutableState

// Looks up the place name once, while the watermark is on and the permission is granted.
public suspend fun loadWatermarkPlace(
    state: WatermarkState,
    context: Context,
    granted: MutableState<Boolean>
): Unit {
  if (state.on && granted.value && state.place == null) {
    state.locating = true
    val mutableValue = PhotoStamp.place(context)
    state.place = mutableValue
    state.locating = false
  }
}
