/*
 * Runs the captured back action once from a coroutine. The given scope is not used.
 */
package im.app.ui.media

import kotlinx.coroutines.CoroutineScope

class PickPreviewBackLambda(val onBack: () -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onBack()
    }
}
