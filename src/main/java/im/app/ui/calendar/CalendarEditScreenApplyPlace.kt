/*
 * Turns staged place strings ordered as latitude, longitude, name and address into the model's
 * picked location, then reopens location editing.
 */
package im.app.ui.calendar

import androidx.compose.runtime.MutableState
import im.core.model.CalendarLocation
import im.core.presentation.GroupQr

internal fun applyPickedPlace(
    model: CalendarEditViewModel,
    consumePlace: () -> Unit,
    picked: MutableState<List<String>?>,
) {
  // If nothing is staged, nothing changes and consumePlace is not called.
  val stagedInts = picked.value ?: return
  val stagedValue =
      CalendarLocation(
          lat = stagedInts.getOrNull(0)?.toDoubleOrNull() ?: 0.0,
          lng = stagedInts.getOrNull(1)?.toDoubleOrNull() ?: 0.0,
          name = GroupQr.clean(stagedInts.getOrNull(2).orEmpty(), 100, true),
          address = GroupQr.clean(stagedInts.getOrNull(3).orEmpty(), 200, true))
  model.locationPicked = stagedValue
  model.locationText = stagedValue.name
  model.editingLocation = true
  // The place is consumed only after the model has been updated.
  consumePlace()
}
