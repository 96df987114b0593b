/*
 * Registers navigation destinations that paint the theme ground colour behind their content. When
 * a restore callback is supplied, a destination shows its content only the first time its
 * back-stack entry is opened. A OneShotEntry view model, scoped to the entry, keeps that
 * first-open flag in the entry's saved state, so the flag outlasts recreation. On later openings
 * onRestored runs instead of the content. The two sheet builders return content lambdas that get a
 * SheetScope, and every close or confirm action dismisses through that scope.
 */
package im.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import im.app.ui.calendar.SheetBar
import im.app.ui.components.Divider
import im.app.ui.components.SheetScope
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

fun NavGraphBuilder.page(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    onRestored: ((NavBackStackEntry) -> Unit)? = null,
    content: @Composable (NavBackStackEntry) -> Unit,
) {
    composable(route, arguments) { entry ->
        val colors = LocalImColors.current
        Box(Modifier.fillMaxSize().background(colors.ground)) {
            // An entry that was already opened once goes to onRestored instead of showing its content again.
            val restored = onRestored != null &&
                viewModel<OneShotEntry>(viewModelStoreOwner = entry) { OneShotEntry(createSavedStateHandle()) }.restored
            // The && short-circuits, so with a null onRestored no OneShotEntry is created and
            // content always composes; otherwise the flag is read and then set on the first call
            // for this entry.
            if (restored) {
                // Keyed on entry.id, the callback runs once when this branch enters composition,
                // not on every recomposition.
                LaunchedEffect(entry.id) { onRestored?.invoke(entry) }
            } else {
                content(entry)
            }
        }
    }
}

/** Bottom sheet content that lets the user type a time and hands the picker state to [onPick]. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun timeSheet(
    onPick: (TimePickerState) -> Unit,
    state: TimePickerState,
): @Composable ColumnScope.(SheetScope) -> Unit = { sheet ->
    SheetBar(
        "\u65f6\u523b",
        { sheet.dismiss() },
        {
            // onPick gets the same state object that TimeInput edits, so it sees the hour and
            // minute typed so far; the sheet closes only after the callback returns.
            onPick(state)
            sheet.dismiss()
        },
    )
    Box(
        Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Edits are written into the caller-owned state, so cancelling with the first bar action
        // leaves the typed values in that state too.
        TimeInput(state = state)
    }
}

/** Bottom sheet content that shows a selectable, scrollable log text with a close button below it. */
internal fun crashLogSheet(
    colors: ImColors,
    log: String,
): @Composable ColumnScope.(SheetScope) -> Unit = { sheet ->
    Text(
        "\u5f02\u5e38\u9000\u51fa\u8bb0\u5f55",
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        color = colors.text,
        textAlign = TextAlign.Center,
        style = ImType.head,
    )
    Divider()
    Box(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        // The surrounding box caps the log at 420dp and scrolls it, and SelectionContainer lets
        // the user select and copy the text.
        SelectionContainer {
            Text(log, color = colors.text)
        }
    }
    Box(Modifier.fillMaxWidth().heightIn(min = 8.dp).background(colors.surfaceSunk))
    Box(
        Modifier.fillMaxWidth().heightIn(min = 54.dp).clickable { sheet.dismiss() },
        contentAlignment = Alignment.Center,
    ) {
        Text("\u5173\u95ed", color = colors.text, style = ImType.panel)
    }
}
