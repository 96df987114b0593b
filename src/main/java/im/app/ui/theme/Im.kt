package im.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Accessors for the current theme values. */
object Im {
    val colors: ImColors
        @Composable @ReadOnlyComposable get() = LocalImColors.current
}
