/*
 * Holds fixed lazy-list item contents as stored lambdas with a LazyItemScope receiver. Each one is
 * a single instance, so every caller reuses the same lambda, and the singleton files wrap them.
 */
package im.app.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.Spinner

/** Conteúdos de item das listas do assistente. */
object AssistantPagesLambda {
    /**
     * A full-width row with 16 dp padding on every side and the spinner centered horizontally.
     */
    val spinnerItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            Arrangement.Center, Alignment.Top, content = { Spinner() }
        )
    }
    /**
     * The Spacer has no size of its own, so its height is just the navigation bar inset, and zero
     * when there is none.
     */
    val navigationBarsSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.navigationBarsPadding())
    }
    /**
     * Bottom padding on an empty Spacer yields a gap of that height: 24 dp here and 12 dp below.
     */
    val spacer24: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.padding(bottom = 24.dp)) }
    val spacer12: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.padding(bottom = 12.dp)) }
}
