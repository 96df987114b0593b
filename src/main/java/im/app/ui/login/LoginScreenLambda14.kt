/*
 * Runs one of three actions chosen by classId, each with a captured target and one boolean flag.
 * Branch 0 builds the initial phone state, taking the saved last number from the graph's
 * preferences. Branch 1 sends through the assistant view model only when the flag is set. The
 * remaining branch adjusts the window of the dialog that hosts a view.
 */
package im.app.ui.login

import android.os.Build
import android.view.View
import android.view.ViewParent
import android.view.Window

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowInsetsControllerCompat

import im.app.AppGraph
import im.app.ui.assistant.AssistantViewModel

/** Parameterless handlers that carry one flag; [classId] selects which one runs. */
class LoginScreenLambda14(
    val classId: Int,
    val target: Any?,
    val flag: Boolean,
) : () -> Any? {

    /**
     * Any classId other than 0 or 1 reaches the dialog-window branch; this constructor uses 2 for
     * that.
     */
    constructor(view: View, flag: Boolean) : this(2, view, flag)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // Starts with the last used phone number unless the field should stay empty
                var phone = ""
                if (!flag) {
                    val saved = (target as AppGraph).prefs.getString("last_login_phone", null)
                    if (saved != null) {
                        phone = saved
                    }
                }
                // The returned state holds the phone text. It is "" when the flag is set or
                // nothing was saved under "last_login_phone".
                return mutableStateOf(phone, neverEqualPolicy())
            }
            1 -> {
                if (flag) {
                    (target as AssistantViewModel).send(null)
                }
                return Unit
            }
            else -> {
                // Removes the dialog dim and matches the system bar icons to the theme
                val parent: ViewParent? = (target as View).parent
                // A view whose parent is not a DialogWindowProvider is left untouched, as is a
                // dialog with no window yet.
                val provider = parent as? DialogWindowProvider
                if (provider != null) {
                    val window: Window? = provider.window
                    if (window != null) {
                        window.setDimAmount(0.0f)
                        // From API 30 the Impl30 controller is used, and Impl26 below that.
                        val process = WindowInsetsControllerCompat(window, window.decorView)
                        // The flag is inverted: true gives light false, so both the status bar and
                        // the navigation bar use light icons meant for dark backgrounds.
                        val light = !flag
                        process.setAppearanceLightStatusBars(light)
                        process.setAppearanceLightNavigationBars(light)
                    }
                }
                return Unit
            }
        }
    }
}
