/*
 * Two callbacks edit the location on a CalendarEditViewModel. One applies the picker's result to
 * the draft. The other keeps the typed location text and the picked place consistent.
 */
package im.app.ui.calendar

import im.core.model.CalendarLocation
import im.core.presentation.GroupQr

internal class CalendarEditScreenLambda6(
    private val model: CalendarEditViewModel,
) : Function1<CalendarLocation?, Unit> {
  public override operator fun invoke(picked: CalendarLocation?) {
    // This runs before the KEEP check, so the location editor closes even when nothing changes.
    model.editingLocation = false
    // KEEP means the picker was closed without changing the location.
    if (picked !== KEEP) {
      // Any value other than KEEP replaces the location, and a null draft stays null.
      model.draft = model.draft?.copy(location = picked)
    }
  }
}

internal class CalendarEditLocationTextChange(
    private val model: CalendarEditViewModel,
) : Function1<String, Unit> {
  public override operator fun invoke(text: String) {
    // The typed text goes through GroupQr.clean with 100 before it is stored.
    model.locationText = GroupQr.clean(text, 100, true)
    // Editing the text drops a picked place whose name no longer matches.
    if (model.locationPicked?.name != model.locationText) {
      model.locationPicked = null
    }
  }
}
