/*
 * Defines a reusable lazy-list item that shows a fixed BandHeader title.
 */
package im.app.ui.drive

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import im.app.ui.components.BandHeader

internal val bandHeader: @Composable LazyItemScope.() -> Unit = {
  BandHeader("\u7ee7\u627f\u7684\u6743\u9650")
}
