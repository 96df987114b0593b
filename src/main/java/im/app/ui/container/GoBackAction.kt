package im.app.ui.container

import androidx.compose.runtime.MutableState

/** Runs the WebView back navigation, closing the container when it cannot go back. */
fun GoBackAction(
    controller: ContainerController,
    onClose: () -> Unit,
    web: MutableState<ContainerWebView?>,
): () -> Unit = {
    goBack(controller, onClose, web)
}
