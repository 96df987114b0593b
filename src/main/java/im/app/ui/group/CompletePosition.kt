/*
 * Completes position with whatever context.locateGcj02() returns, so every coroutine awaiting it
 * resumes.
 */
package im.app.ui.group

import android.content.Context
import kotlinx.coroutines.CompletableDeferred

/**
 * 定位当前位置，把结果（失败为 null）交给 position
 */
internal suspend fun completePosition(
    position: CompletableDeferred<Pair<Double, Double>?>,
    context: Context
) {
    position.complete(context.locateGcj02())
}
