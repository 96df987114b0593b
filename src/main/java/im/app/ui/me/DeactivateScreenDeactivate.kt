/*
 * Forwards the current code text, extra and reason to graph.deactivate and returns its result
 * unchanged.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AppGraph

suspend fun deactivateScreenDeactivate(
    graph: AppGraph,
    code: MutableState<String>,
    extra: String,
    reason: String,
): Any? = graph.deactivate(code.value, extra, reason)
