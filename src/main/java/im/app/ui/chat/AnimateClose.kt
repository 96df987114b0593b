/*
 * The suspend form fades appear to 0 over 200 ms and only then calls onBack. The launcher sets
 * closing first and then runs that fade in the caller's scope without suspending.
 */
package im.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 返回关闭：先淡出背景，再回调导航。 */
internal suspend fun animateClose(appear: Animatable<Float, *>, onBack: () -> Unit) {
    appear.animateTo(0f, tween(200))
    onBack()
}

/** 标记正在关闭，并在给定作用域中启动关闭动画。 */
internal fun animateClose(scope: CoroutineScope, closing: MutableState<Boolean>, appear: Animatable<Float, *>, onBack: () -> Unit) {
    closing.value = true
    scope.launch { animateClose(appear, onBack) }
}
