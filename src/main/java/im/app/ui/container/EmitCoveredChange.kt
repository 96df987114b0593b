/*
 * Emits pageHide or pageShow only when the hidden flag differs from lastHidden[0], which keeps the
 * previous value between calls.
 */
package im.app.ui.container

/** Emits covered changes through the supplied AppContainer controller. */
fun emitCoveredChange(
    currentHidden: Boolean,
    lastHidden: BooleanArray,
    controller: ContainerController,
) {
    if (currentHidden != lastHidden[0]) {
        lastHidden[0] = currentHidden
        controller.emit(if (currentHidden) "pageHide" else "pageShow")
    }
}
