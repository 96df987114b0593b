/*
 * Installs tap handling on the avatar viewer. A double tap goes to `PickPreviewLambda1` with the
 * scale and offset states, a long press goes to `ChatInputBarLambda1` with the url and menu state,
 * and a single tap goes to `MeDrawerLambda2` holding `onBack`.
 */
package im.app.ui.avatar

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import im.app.ui.media.PickPreviewKtExternalSyntheticLambda1
import im.app.ui.me.MeDrawerSyntheticLambda2

internal class AvatarViewerTapLambda(
    private val scaleState: androidx.compose.runtime.MutableFloatState,
    private val offsetState: MutableState<Any?>,
    private val url: String,
    private val menuForState: MutableState<Any?>,
    private val onBack: () -> kotlin.Unit,
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> kotlin.Unit {
    /**
     * `detectTapGestures` keeps suspending while the pointer input is active, so this call returns
     * only when that input scope ends.
     */
    override suspend fun invoke(
        p1: androidx.compose.ui.input.pointer.PointerInputScope,
    ) =
        p1.detectTapGestures(
            onDoubleTap = PickPreviewKtExternalSyntheticLambda1(scaleState, offsetState, 1),
            onLongPress = { menuForState.value = url },
            onTap = { MeDrawerSyntheticLambda2(3, onBack).invoke(it) },
        )
}
