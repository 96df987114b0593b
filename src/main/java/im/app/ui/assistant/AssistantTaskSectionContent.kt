/*
 * Provides the form sections of the assistant task editor, which all read and write one shared
 * draftState. Every edit replaces the whole AssistantTaskDraft with a copy that changes one field,
 * so recomposition picks up each change. The rule section shows one chip per
 * AssistantTaskEdit.KINDS entry. For the weekly and monthly kinds it adds a DayGrid whose taps
 * toggle membership in weekDays or monthDays. Nothing here validates the input; that happens when
 * AssistantTaskEdit.save runs on the draft.
 */
package im.app.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.ImTextField
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantTaskEdit
import im.core.presentation.CalendarTime

@Composable
internal fun ColumnScope.AssistantTaskNameContent(
    gutter: Modifier,
    draftState: MutableState<AssistantTaskDraft>,
) {
    // The change handler is remembered only on draftState, because it reads the current draft each
    // time it is called rather than capturing a snapshot.
    ImTextField(
        value = draftState.value.name,
        onValueChange = remember(draftState) {
            { name -> draftState.value = draftState.value.copy(name = name) }
        },
        modifier = gutter,
        placeholder = "请输入",
    )
}

@Composable
internal fun ColumnScope.AssistantTaskRuleContent(
    gutter: Modifier,
    draftState: MutableState<AssistantTaskDraft>,
) {
    Row(
        modifier = gutter.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is selected when the draft's kind equals that chip's kind. A draft kind not found
        // in KINDS leaves every chip unselected and shows no day grid.
        for ((kind, label) in AssistantTaskEdit.KINDS) {
            // Changing kind copies only the kind field, so weekDays and monthDays keep their
            // earlier picks when the user switches rules and comes back.
            AssistantChip(
                text = label,
                selected = draftState.value.kind == kind,
                onClick = remember(draftState, kind) {
                    { draftState.value = draftState.value.copy(kind = kind) }
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
    // 每周/每月规则需要再选具体日期
    if (draftState.value.kind == "weekly") {
        DayGrid(
            labels = CalendarTime.WEEK_HEADER,
            selected = draftState.value.weekDays,
            onToggle = remember(draftState) {
                { day ->
                    val days = draftState.value.weekDays
                    // Toggle rule: tapping a day already in weekDays removes it, and tapping any
                    // other day adds it. Tapping the same day twice therefore returns the set to
                    // where it started.
                    draftState.value = draftState.value.copy(weekDays = if (day in days) days - day else days + day)
                }
            },
        )
    } else if (draftState.value.kind == "monthly") {
        // The month grid always offers 31 labels, whatever the month length. Toggling works the
        // same way as the weekly grid, but on monthDays.
        DayGrid(
            labels = (1..31).map { it.toString() },
            selected = draftState.value.monthDays,
            onToggle = remember(draftState) {
                { day ->
                    val days = draftState.value.monthDays
                    draftState.value = draftState.value.copy(monthDays = if (day in days) days - day else days + day)
                }
            },
        )
    }
}

@Composable
internal fun ColumnScope.AssistantTaskPromptContent(
    gutter: Modifier,
    draftState: MutableState<AssistantTaskDraft>,
) {
    // Unlike the name field, the prompt is multi-line with a 120 dp minimum height, so longer
    // instructions stay visible while editing.
    ImTextField(
        value = draftState.value.prompt,
        onValueChange = remember(draftState) {
            { prompt -> draftState.value = draftState.value.copy(prompt = prompt) }
        },
        modifier = gutter,
        placeholder = "请输入",
        singleLine = false,
        minHeight = 120.dp,
    )
}
