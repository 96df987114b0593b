/*
 * Lets a caller suspend on the panel state until this panel is replaced or cleared. A null result
 * means no panel is shown.
 */
package im.core.presentation

import kotlinx.coroutines.flow.first

internal class ProveWait(
    private val flow: VerifyFlow,
    private val id: Int,
) {
    // Suspends until the panel with this id is gone, returning the panel shown instead.
    suspend fun run(): VerifyPanel? {
        return flow._panel.first { it == null || it.id != id }
    }
}
