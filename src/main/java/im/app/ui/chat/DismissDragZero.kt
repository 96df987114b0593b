package im.app.ui.chat

import androidx.compose.ui.geometry.Offset

/** DismissDrag's first offset, boxed: Java cannot build an Offset itself. */
val zeroOffset: Any = Offset.Zero
