package im.app.ui.container

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

/** 面包屑横向滚动到最末端。 */
        internal suspend fun ScrollState.scrollCrumbsToEnd() {
            // 把 offset 滚到 maxValue, 一次到位
            scrollBy((maxValue - value).toFloat())
        }
