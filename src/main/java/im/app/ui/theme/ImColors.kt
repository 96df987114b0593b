package im.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app palette. LightImColors and DarkImColors in ThemeKt fill it positionally; [dark] tells
 * ImTheme which Material color scheme to build.
 */
@Immutable
class ImColors(
    val ground: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val surfaceSunk: Color,
    val fillQuiet: Color,
    val fillMute: Color,
    val border: Color,
    val border2: Color,
    val borderStrong: Color,
    val borderCtrl: Color,
    val divider: Color,
    val text: Color,
    val textStrong: Color,
    val textBody: Color,
    val text2: Color,
    @get:JvmName("getText3") val text3: Color,
    val text4: Color,
    val text5: Color,
    val onInk: Color,
    val surfaceGlass: Color,
    val surfaceVeil: Color,
    val scrim: Color,
    val scrimModal: Color,
    val ink: Color,
    val wm: Color,
    val danger: Color,
    val dangerSoft: Color,
    val accent: Color,
    val accentPressed: Color,
    val link: Color,
    val linkOnAccent: Color,
    val onAccent: Color,
    val onAccent2: Color,
    val dark: Boolean,
)
