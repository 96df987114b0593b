package im.core.presentation

import java.time.LocalDate
import java.time.LocalTime

/** Form state of an assistant task being edited. */
data class AssistantTaskDraft(
    val name: String,
    val kind: String,
    val date: LocalDate,
    val weekDays: Set<Int>,
    val monthDays: Set<Int>,
    val time: LocalTime,
    val prompt: String,
)
