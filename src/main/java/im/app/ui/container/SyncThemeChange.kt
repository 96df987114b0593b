/*
 * Emits themeChange with theme dark or light only when the dark flag differs from lastDark[0]. It
 * stores the new value there first, so repeated calls with the same flag stay silent.
 */
package im.app.ui.container

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Emits theme changes through the supplied AppContainer controller. */
fun syncThemeChange(
    dark: MutableState<Boolean>,
    lastDark: BooleanArray,
    controller: ContainerController,
) {
    if (dark.value != lastDark[0]) {
        lastDark[0] = dark.value
        controller.emit(
            "themeChange",
            buildJsonObject {
                put("theme", if (dark.value) "dark" else "light")
            },
        )
    }
}
