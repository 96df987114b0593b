package im.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.core.presentation.Appearance

/** The user's font level ("im" prefs, key font_level), read once by ImTheme; changes recompose. */
object FontSizeSetting {
    var loaded = false
    var level by mutableIntStateOf(1)
}

/** The user's appearance mode ("im" prefs, key appearance), read once by ImTheme; changes recompose. */
object AppearanceSetting {
    var loaded = false
    var mode by mutableStateOf(Appearance.Mode.SYSTEM)
}
