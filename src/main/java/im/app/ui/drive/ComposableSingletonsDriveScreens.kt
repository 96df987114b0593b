package im.app.ui.drive

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List item that only leaves 88dp of empty space.
internal val spacer: @Composable LazyItemScope.() -> Unit = {
  Spacer(Modifier.height(88.dp))
}
