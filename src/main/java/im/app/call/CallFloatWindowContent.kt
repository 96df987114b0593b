/*
 * Draws the current call card in the floating window.
 */
package im.app.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState


/** 供悬浮窗口在独立 ComposeView 中渲染当前活跃通话卡片 */
@Composable
internal fun CallFloatWindowContent(window: FloatWindow) {
    val manager = window.manager as CallManager
    // A null state returns early, so nothing is drawn.
    val ui = manager.state.collectAsState().value ?: return
    CallFloatCard(manager, ui)
}
