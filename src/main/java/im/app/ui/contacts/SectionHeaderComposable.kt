/*
 * Wraps one section letter so its header can be called as a composable.
 */
package im.app.ui.contacts

import androidx.compose.runtime.Composable

private class SectionHeaderComposable(
    private val letter: Char,
) {
    @Composable
    operator fun invoke() {
        SectionHeader(letter)
    }
}
