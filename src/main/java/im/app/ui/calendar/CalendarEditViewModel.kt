/*
 * Keeps the state of the calendar edit screen in a view model. It holds an untracked original
 * draft, the tracked current draft, a client event id fixed per instance, and state for the saving
 * flag and location editing.
 */
package im.app.ui.calendar

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import im.core.model.CalendarLocation
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import im.core.presentation.CalendarDraft

import java.util.UUID

class CalendarEditViewModel : ViewModel() {
    /**
     * This is a plain property, not Compose state, so assigning to it triggers no recomposition.
     */
    var original: CalendarDraft? = null

    /** Current draft; null initially. */
    var draft: CalendarDraft? by mutableStateOf(null, neverEqualPolicy())

    /** Random id generated once per view model instance. */
    val clientEventId: String = UUID.randomUUID().toString()

    /**
     * Each state here uses NeverEqualPolicy, so every assignment, even of an equal value, counts
     * as a change and recomposes the readers.
     */
    var saving: Boolean by mutableStateOf(false, neverEqualPolicy())
    var editingLocation: Boolean by mutableStateOf(false, neverEqualPolicy())
    var locationText: String by mutableStateOf("", neverEqualPolicy())
    var locationPicked: CalendarLocation? by mutableStateOf(null, neverEqualPolicy())
}
