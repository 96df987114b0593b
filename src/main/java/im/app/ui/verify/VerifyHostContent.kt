/*
 * Composable entry point that renders VerifyHost, driven by the given VerifyFlow.
 */
package im.app.ui.verify

import androidx.compose.runtime.Composable
import im.core.presentation.VerifyFlow

@Composable
internal fun VerifyHostContent(flow: VerifyFlow) {
    VerifyHost(flow = flow)
}
